/*
 * Exercises the default database-backed ID strategy, where each ID is the prefix, an underscore
 * and a zero-padded counter. IdSequenceManager reports and deletes only database sequences here,
 * and its Redis methods throw BizException. Each test builds its prefix from the current time so
 * repeated runs against the same database don't collide. assertGeneratesFromOne is shared with the
 * Redis test, so both strategies must count from 1 with the same padding.
 */
package top.alvitix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import top.alvitix.framework.common.exception.BizException;
import top.alvitix.framework.id.DefaultIdGenerator;
import top.alvitix.framework.id.IdSequenceManager;

/**
 * 默认（DB）策略：MariaDB 上的 ID 生成与序列管理
 */
@SpringBootTest
class DbIdGeneratorTest {

    @Autowired
    private DefaultIdGenerator generator;
    @Autowired
    private IdSequenceManager manager;

    @Test
    void generatesIdsFromMariaDb() {
        String prefix = "DB" + System.currentTimeMillis();
        assertGeneratesFromOne(generator, prefix);
        // Under this strategy setInitialValue returns false for an existing prefix and leaves the
        // counter alone, so the next ID is 6 after the five drawn by the shared check.
        assertFalse(generator.setInitialValue(prefix, 100));
        assertEquals(prefix + "_0006", generator.nextId(prefix));
    }

    @Test
    void managesDbSequencesOnly() {
        String prefix = "DM" + System.currentTimeMillis();
        // Drawing one ID creates the sequence, so the manager lists it with value 1.
        generator.nextId(prefix);
        assertTrue(manager.getAllDbSequences().contains(prefix));
        assertEquals(1L, manager.getDbSequenceValue(prefix));

        IdSequenceManager.SequenceHealthInfo health = manager.checkHealth();
        assertTrue(health.isHealthy());
        // The health info counts the same sequences the manager lists.
        assertEquals(manager.getAllDbSequences().size(), health.getSequenceCount());

        // Deleting succeeds once; a second delete finds nothing and returns false, and the
        // generator no longer knows the prefix.
        assertTrue(manager.safeDeleteDbSequence(prefix));
        assertFalse(manager.safeDeleteDbSequence(prefix));
        assertFalse(generator.existsPrefix(prefix));

        assertThrows(BizException.class, manager::getAllRedisSequences);
        assertThrows(BizException.class, () -> manager.getRedisSequenceValue(prefix));
        assertThrows(BizException.class, () -> manager.setRedisSequenceIfAbsent(prefix, 1));
        assertThrows(BizException.class, () -> manager.safeDeleteRedisSequence(prefix));
    }

    @Test
    void managerIsOffWhenGeneratorDisabled() {
        // With the generator switched off by property, loading IdSequenceManager alone must
        // neither fail nor register the bean.
        new ApplicationContextRunner()
                .withPropertyValues("alvitix.id.generator.enabled=false")
                .withUserConfiguration(IdSequenceManager.class)
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(IdSequenceManager.class));
    }

    @Test
    void rejectsInvalidPrefixWidthAndCount() {
        // Each check compares the exact message. The rejected cases sit just past the limits: a
        // blank prefix, 33 characters, widths 0 and 21, counts 0 and 1001, and a negative initial
        // value.
        assertBizException("业务前缀不能为空", () -> generator.nextId(" "));
        assertBizException("业务前缀长度不能超过32个字符", () -> generator.nextId("P".repeat(33)));
        assertBizException("数字位宽必须大于0", () -> generator.nextId("P", 0));
        assertBizException("数字位宽不能超过20", () -> generator.nextId("P", 21));
        assertBizException("生成数量必须大于0", () -> generator.nextIds("P", 0));
        assertBizException("单次生成数量不能超过1000", () -> generator.nextIds("P", 1001));
        assertBizException("初始值不能小于0", () -> generator.setInitialValue("P", -1));
    }

    /**
     * 新前缀从 1 开始递增（两种策略共用）
     */
    static void assertGeneratesFromOne(DefaultIdGenerator generator, String prefix) {
        // A new prefix has no sequence yet, so getCurrentCounter returns null rather than 0.
        assertFalse(generator.existsPrefix(prefix));
        assertNull(generator.getCurrentCounter(prefix));

        // The default width is 4, so counter 1 gives prefix_0001; nextIds(prefix, 2) then takes 3
        // and 4 in one call.
        assertEquals(prefix + "_0001", generator.nextId(prefix));
        assertEquals(prefix + "_0002", generator.nextId(prefix));
        assertArrayEquals(new String[] {prefix + "_0003", prefix + "_0004"}, generator.nextIds(prefix, 2));
        // Passing width 6 pads counter 5 to 000005, and getCurrentCounter then reports 5, the last
        // value handed out.
        assertEquals(prefix + "_000005", generator.nextId(prefix, 6));
        assertEquals(5L, generator.getCurrentCounter(prefix));
        assertTrue(generator.existsPrefix(prefix));
    }

    /**
     * Checks both the exception type and its message text.
     */
    private static void assertBizException(String message, Executable executable) {
        assertEquals(message, assertThrows(BizException.class, executable).getMessage());
    }
}
