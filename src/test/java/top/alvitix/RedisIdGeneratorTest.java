/*
 * Repeats the ID checks with the strategy property set to REDIS, where each counter lives under
 * the key seq: plus the prefix. Under this strategy IdSequenceManager serves only its Redis
 * methods, and the database ones throw BizException. Each test removes the keys it creates so the
 * shared Redis is left as it was.
 */
package top.alvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import top.alvitix.framework.common.exception.BizException;
import top.alvitix.framework.id.DefaultIdGenerator;
import top.alvitix.framework.id.IdSequenceManager;

/**
 * REDIS 策略：Redis 上的 ID 生成与序列管理
 */
@SpringBootTest(properties = "alvitix.id.generator.strategy=REDIS")
class RedisIdGeneratorTest {

    @Autowired
    private DefaultIdGenerator generator;
    @Autowired
    private IdSequenceManager manager;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void generatesIdsFromRedis() {
        String prefix = "RD" + System.currentTimeMillis();
        DbIdGeneratorTest.assertGeneratesFromOne(generator, prefix);
        // The raw key holds the last issued counter as a decimal string, which is 5 after the
        // shared sequence.
        assertEquals("5", redis.opsForValue().get("seq:" + prefix));

        String started = prefix + "S";
        // Unlike the database strategy, setInitialValue works on a new prefix here: it seeds 100
        // and returns true. A later call returns false without changing the counter, so the next
        // ID is 101.
        assertTrue(generator.setInitialValue(started, 100));
        assertFalse(generator.setInitialValue(started, 5));
        assertEquals(started + "_0101", generator.nextId(started));
        redis.delete(List.of("seq:" + prefix, "seq:" + started));
    }

    @Test
    void managesRedisSequencesOnly() {
        String prefix = "RM" + System.currentTimeMillis();
        // Seeding happens only if the key is absent: 7 is stored, 9 is refused, and the stored
        // value stays 7.
        assertTrue(manager.setRedisSequenceIfAbsent(prefix, 7));
        assertFalse(manager.setRedisSequenceIfAbsent(prefix, 9));
        assertTrue(manager.getAllRedisSequences().contains(prefix));
        assertEquals(7L, manager.getRedisSequenceValue(prefix));

        IdSequenceManager.SequenceHealthInfo health = manager.checkHealth();
        assertTrue(health.isHealthy());
        // The health info counts the same Redis sequences the manager lists.
        assertEquals(manager.getAllRedisSequences().size(), health.getSequenceCount());

        // After deletion the key is gone, so a second delete returns false and the value reads as
        // null.
        assertTrue(manager.safeDeleteRedisSequence(prefix));
        assertFalse(manager.safeDeleteRedisSequence(prefix));
        assertNull(manager.getRedisSequenceValue(prefix));

        assertThrows(BizException.class, manager::getAllDbSequences);
        assertThrows(BizException.class, () -> manager.getDbSequenceValue(prefix));
        assertThrows(BizException.class, () -> manager.safeDeleteDbSequence(prefix));
    }
}
