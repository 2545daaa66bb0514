/*
 * Generates and maintains numeric counters in Redis, one string key per sequence, formed by
 * joining a key prefix and a sequence prefix. nextNumber increments the key atomically with INCR,
 * so the first call on a missing key returns 1, and formatId turns that number into a zero-padded
 * ID string. The other methods read, seed, delete or test a counter. Unlike nextNumber, they log
 * failures and return null or false instead of throwing.
 */
package top.alvitix.framework.id;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import top.alvitix.framework.common.exception.BizException;

/**
 * Redis序列ID生成器
 * 基于Redis的INCR命令实现原子序列号生成
 */
@Slf4j
@Component
public class RedisSequenceIdGenerator {

    /**
     * Counter values are stored and read as decimal strings through this template.
     */
    private final StringRedisTemplate redis;

    public RedisSequenceIdGenerator(final StringRedisTemplate redis) {
        this.redis = redis;
    }

    /**
     * 获取下一个序列号
     * 使用Redis INCR原子操作确保唯一性
     *
     * @param prefix 序列前缀
     * @param keyPrefix Redis键前缀
     * @return 下一个序列号
     */
    public long nextNumber(final String prefix, final String keyPrefix) {
        // Only the sequence prefix is validated; a prefix made only of whitespace is rejected as
        // well.
        if (prefix == null || prefix.trim().isEmpty()) {
            throw new BizException("前缀不能为空");
        }

        // For example, keyPrefix "seq:" and prefix "ORDER" give the key "seq:ORDER". Every method
        // builds the key with this same concatenation, so all of them address the same counter.
        final String redisKey = keyPrefix + prefix;
        try {
            final Long value = redis.opsForValue().increment(redisKey);
            // This BizException is raised inside the try, so the catch below logs it and wraps it
            // again with the failure message prefix.
            if (value == null) {
                throw new BizException("Redis INCR操作返回null");
            }
            
            log.debug("成功获取Redis序列号: key={}, number={}", redisKey, value);
            return value;
        } catch (final Exception e) {
            log.error("Redis获取序列号失败: key={}", redisKey, e);
            throw new BizException("Redis获取序列号失败: " + e.getMessage());
        }
    }

    /**
     * 格式化ID字符串
     *
     * @param prefix 前缀
     * @param number 序列号
     * @param width 位宽
     * @return 格式化后的ID字符串
     */
    public String formatId(final String prefix, final long number, final int width) {
        if (width <= 0) {
            throw new BizException("位宽必须大于0");
        }
        
        // width sets the zero padding. Prefix "ORD", number 42 and width 6 use "%06d" and give
        // "ORD_000042". A number longer than width is not cut, so 1234567 gives "ORD_1234567".
        final String numberStr = String.format("%0" + width + "d", number);
        return prefix + "_" + numberStr;
    }

    /**
     * 获取当前序列计数器值
     *
     * @param prefix 序列前缀
     * @param keyPrefix Redis键前缀
     * @return 当前计数器值，如果不存在返回null
     */
    public Long getCurrentCounter(final String prefix, final String keyPrefix) {
        final String redisKey = keyPrefix + prefix;
        try {
            final String value = redis.opsForValue().get(redisKey);
            // A missing key gives null. A Redis error or a non-numeric value is logged below and
            // also gives null, so callers cannot tell absence from failure.
            return value != null ? Long.valueOf(value) : null;
        } catch (final Exception e) {
            log.error("获取Redis计数器值失败: key={}", redisKey, e);
            return null;
        }
    }

    /**
     * 设置序列初始值
     *
     * @param prefix 序列前缀
     * @param keyPrefix Redis键前缀
     * @param initialValue 初始值
     * @return 是否设置成功
     */
    public boolean setInitialValue(final String prefix, final String keyPrefix, final long initialValue) {
        final String redisKey = keyPrefix + prefix;
        try {
            // 使用SETNX确保只有在键不存在时才设置
            final Boolean success = redis.opsForValue().setIfAbsent(redisKey, String.valueOf(initialValue));
            // After seeding with initialValue, the next nextNumber returns initialValue + 1. False
            // covers both an existing key and a caught Redis error.
            if (Boolean.TRUE.equals(success)) {
                log.info("成功设置Redis序列初始值: key={}, value={}", redisKey, initialValue);
                return true;
            } else {
                log.debug("Redis序列已存在，跳过初始化: key={}", redisKey);
                return false;
            }
        } catch (final Exception e) {
            log.error("设置Redis序列初始值失败: key={}", redisKey, e);
            return false;
        }
    }

    /**
     * 删除序列计数器
     *
     * @param prefix 序列前缀
     * @param keyPrefix Redis键前缀
     * @return 是否删除成功
     */
    public boolean deleteCounter(final String prefix, final String keyPrefix) {
        final String redisKey = keyPrefix + prefix;
        try {
            final Boolean success = redis.delete(redisKey);
            // False is returned both when the key did not exist and when the call failed.
            if (Boolean.TRUE.equals(success)) {
                log.info("成功删除Redis序列: key={}", redisKey);
                return true;
            } else {
                log.debug("Redis序列不存在或删除失败: key={}", redisKey);
                return false;
            }
        } catch (final Exception e) {
            log.error("删除Redis序列失败: key={}", redisKey, e);
            return false;
        }
    }

    /**
     * 检查序列是否存在
     *
     * @param prefix 序列前缀
     * @param keyPrefix Redis键前缀
     * @return 是否存在
     */
    public boolean existsCounter(final String prefix, final String keyPrefix) {
        final String redisKey = keyPrefix + prefix;
        try {
            final Boolean exists = redis.hasKey(redisKey);
            // A null reply from hasKey counts as absent.
            return Boolean.TRUE.equals(exists);
        } catch (final Exception e) {
            log.error("检查Redis序列是否存在失败: key={}", redisKey, e);
            return false;
        }
    }
}
