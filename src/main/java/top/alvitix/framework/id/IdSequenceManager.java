/*
 * Offers admin operations on ID sequences in two groups, Redis and database. Each method except
 * checkHealth first checks the strategy configured in props and throws BizException if it does not
 * match, so only the group for the active strategy works. Redis methods act on string keys through
 * StringRedisTemplate. Database methods go through IdSequenceMapper on the id_sequence table.
 * checkHealth picks the listing method that matches the strategy and reports a failure as an
 * unhealthy result rather than throwing. The bean is registered when alvitix.id.generator.enabled
 * is missing or equals true.
 */
package top.alvitix.framework.id;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import top.alvitix.framework.common.exception.BizException;

/**
 * 序列管理工具类
 */
@Slf4j
@Component
@ConditionalOnProperty(
    prefix = "alvitix.id.generator",
    name = "enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class IdSequenceManager {

    /**
     * Supplies the strategy and the Redis key naming; the strategy is read again on every call,
     * not cached in this class.
     */
    private final IdGeneratorProperties props;
    private final StringRedisTemplate redisTemplate;
    private final IdSequenceMapper idSequenceMapper;

    public IdSequenceManager(IdGeneratorProperties props, 
                           StringRedisTemplate redisTemplate,
                           IdSequenceMapper idSequenceMapper) {
        this.props = props;
        this.redisTemplate = redisTemplate;
        this.idSequenceMapper = idSequenceMapper;
    }

    // ==================== Redis相关方法 ====================

    /**
     * 获取所有Redis序列
     */
    public Set<String> getAllRedisSequences() {
        // Under any other strategy this method fails fast before touching Redis.
        if (props.getStrategy() != IdGeneratorProperties.Strategy.REDIS) {
            throw new BizException("当前策略不是Redis，无法获取Redis序列");
        }
        
        // With a key prefix of "id:seq:", the pattern is "id:seq:*" and a key "id:seq:ORDER" is
        // returned as "ORDER". The result therefore holds bare sequence prefixes, de-duplicated by
        // the set.
        String pattern = props.getRedisKeyPrefix() + "*";
        Set<String> keys = redisTemplate.keys(pattern);
        return keys.stream()
                .map(key -> key.substring(props.getRedisKeyPrefix().length()))
                .collect(Collectors.toSet());
    }

    /**
     * 安全删除Redis序列
     */
    public boolean safeDeleteRedisSequence(String prefix) {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.REDIS) {
            throw new BizException("当前策略不是Redis，无法删除Redis序列");
        }
        
        // The key name comes from props for the bare prefix, the same mapping the other Redis
        // methods here use.
        String redisKey = props.getRedisKey(prefix);
        try {
            Boolean deleted = redisTemplate.delete(redisKey);
            // Comparing with Boolean.TRUE treats a null reply as not deleted. Once the key is
            // gone, an INCR on it starts again at 1, as the warning notes.
            if (Boolean.TRUE.equals(deleted)) {
                log.warn("已删除Redis序列: key={}, 注意：下次生成将从1开始", redisKey);
                return true;
            }
            log.info("Redis序列不存在或删除失败: key={}", redisKey);
            return false;
        } catch (Exception e) {
            log.error("删除Redis序列失败: key={}", redisKey, e);
            // The cause is logged with its stack trace, and only its message is carried into the
            // rethrown BizException.
            throw new BizException("删除Redis序列失败: " + e.getMessage());
        }
    }

    /**
     * 获取Redis序列当前值
     */
    public Long getRedisSequenceValue(String prefix) {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.REDIS) {
            throw new BizException("当前策略不是Redis，无法获取Redis序列值");
        }
        
        String redisKey = props.getRedisKey(prefix);
        String value = redisTemplate.opsForValue().get(redisKey);
        // A missing key gives null, not 0. A value that is not a decimal long makes Long.valueOf
        // throw NumberFormatException, which is not caught here.
        return value != null ? Long.valueOf(value) : null;
    }

    /**
     * 设置Redis序列初始值
     */
    public boolean setRedisSequenceIfAbsent(String prefix, long value) {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.REDIS) {
            throw new BizException("当前策略不是Redis，无法设置Redis序列值");
        }
        
        // Zero is allowed. If INCR later runs on this key, the first number it returns is value +
        // 1; for example, 100 gives 101.
        if (value < 0) {
            throw new BizException("序列值不能小于0");
        }
        
        String redisKey = props.getRedisKey(prefix);
        try {
            // SET-if-absent never overwrites, so an existing counter keeps its value and false is
            // returned.
            Boolean success = redisTemplate.opsForValue().setIfAbsent(redisKey, String.valueOf(value));
            if (Boolean.TRUE.equals(success)) {
                log.info("成功设置Redis序列: key={}, value={}", redisKey, value);
                return true;
            }
            log.info("Redis序列已存在，跳过设置: key={}", redisKey);
            return false;
        } catch (Exception e) {
            log.error("设置Redis序列失败: key={}, value={}", redisKey, value, e);
            throw new BizException("设置Redis序列失败: " + e.getMessage());
        }
    }

    // ==================== 数据库相关方法 ====================

    /**
     * 获取数据库序列列表
     */
    public Set<String> getAllDbSequences() {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.DB) {
            throw new BizException("当前策略不是DB，无法获取DB序列");
        }
        
        try {
            // Reads every row of id_sequence and keeps only the prefixes; counters are dropped.
            List<IdSequence> sequences = idSequenceMapper.selectList();
            return sequences.stream()
                    .map(IdSequence::getPrefix)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            log.error("获取DB序列列表失败", e);
            throw new BizException("获取DB序列列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取数据库序列当前值
     */
    public Long getDbSequenceValue(String prefix) {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.DB) {
            throw new BizException("当前策略不是DB，无法获取DB序列值");
        }
        
        // There is no try here, so mapper errors propagate unwrapped, and a prefix with no row
        // yields null.
        return idSequenceMapper.selectCounter(prefix);
    }

    /**
     * 安全删除数据库序列
     */
    public boolean safeDeleteDbSequence(String prefix) {
        if (props.getStrategy() != IdGeneratorProperties.Strategy.DB) {
            throw new BizException("当前策略不是DB，无法删除DB序列");
        }
        
        try {
            // The prefix is passed as the primary key; a row count of 0 means there was no such
            // sequence.
            int deleted = idSequenceMapper.deleteById(prefix);
            if (deleted > 0) {
                log.warn("已删除DB序列: prefix={}, 注意：下次生成将从1开始", prefix);
                return true;
            }
            log.info("DB序列不存在: prefix={}", prefix);
            return false;
        } catch (Exception e) {
            log.error("删除DB序列失败: prefix={}", prefix, e);
            throw new BizException("删除DB序列失败: " + e.getMessage());
        }
    }

    /**
     * 检查序列健康状态
     */
    public SequenceHealthInfo checkHealth() {
        SequenceHealthInfo healthInfo = new SequenceHealthInfo();
        // The strategy is recorded before the try, so it appears in the report even when the check
        // fails.
        healthInfo.setStrategy(props.getStrategy().toString());
        
        try {
            switch (props.getStrategy()) {
                // Each case calls the listing method for the same strategy, so that method's guard
                // passes. Healthy only means the listing succeeded, and the count is the number of
                // prefixes it found.
                case REDIS:
                    Set<String> redisSequences = getAllRedisSequences();
                    healthInfo.setSequenceCount(redisSequences.size());
                    healthInfo.setHealthy(true);
                    healthInfo.setMessage("Redis序列正常，共" + redisSequences.size() + "个序列");
                    break;
                case DB:
                    Set<String> dbSequences = getAllDbSequences();
                    healthInfo.setSequenceCount(dbSequences.size());
                    healthInfo.setHealthy(true);
                    healthInfo.setMessage("DB序列正常，共" + dbSequences.size() + "个序列");
                    break;
                default:
                    // Reached only for a strategy value other than REDIS or DB.
                    healthInfo.setHealthy(false);
                    healthInfo.setMessage("未知的策略类型");
                    break;
            }
        } catch (Exception e) {
            // Errors from either listing, such as a Redis or database failure, become an unhealthy
            // result, so callers get a report instead of an exception.
            healthInfo.setHealthy(false);
            healthInfo.setMessage("健康检查失败: " + e.getMessage());
        }
        
        return healthInfo;
    }

    /**
     * 序列健康信息
     */
    @Setter
    @Getter
    public static class SequenceHealthInfo {
        /**
         * Unless a listing succeeds, sequenceCount keeps its default 0 and healthy keeps false.
         */
        private String strategy;
        private int sequenceCount;
        private boolean healthy;
        private String message;

    }
}
