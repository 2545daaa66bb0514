/*
 * Binds alvitix.id.generator.* settings and supplies defaults, so the ID generator works without
 * configuration; Lombok @Data provides the accessors used by binding and by DefaultIdGenerator.
 * DefaultIdGenerator calls isValid at startup and uses getSummary in its log and error messages.
 */
package top.alvitix.framework.id;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * ID生成器配置属性
 * 约定优于配置：提供合理的默认值，最小化必需配置
 */
@Component
@ConfigurationProperties(prefix = "alvitix.id.generator")
@Data
public class IdGeneratorProperties {

    /**
     * 生成策略：REDIS | DB
     * 默认：DB
     */
    private Strategy strategy = Strategy.DB;

    /**
     * 数字位宽
     * 默认：4位，支持0001-9999
     */
    private int width = 4;

    /**
     * Redis键前缀
     * 默认：seq:
     */
    private String redisKeyPrefix = "seq:";

    /**
     * 是否启用ID生成器
     * 默认：true
     */
    private boolean enabled = true;

    /**
     * 分隔符
     * 默认：_
     */
    private String separator = "_";

    /**
     * 重试次数
     * 默认：3次
     */
    private int maxRetryTimes = 3;

    /**
     * 重试间隔（毫秒）
     * 默认：10ms
     */
    private long retryIntervalMs = 10;

    /**
     * 策略枚举
     */
    public enum Strategy {
        REDIS,    // Redis策略
        DB;       // 数据库策略
    }

    /**
     * 获取完整的Redis键
     */
    public String getRedisKey(String prefix) {
        // Concatenates the key prefix and the business prefix, so the default gives "seq:ORDER"
        // for "ORDER".
        return redisKeyPrefix + prefix;
    }

    /**
     * 验证配置合理性
     */
    public boolean isValid() {
        // Any disabled configuration counts as valid, whatever its other values.
        if (!enabled) {
            return true; // 未启用时认为有效
        }

        if (width <= 0) {
            return false;
        }

        // A non-blank key prefix is required only under the REDIS strategy.
        if (strategy == Strategy.REDIS && (redisKeyPrefix == null || redisKeyPrefix.trim().isEmpty())) {
            return false;
        }

        // Only a null separator is rejected; an empty separator is allowed.
        if (separator == null) {
            return false;
        }

        // A maxRetryTimes of zero is valid and means a single attempt.
        return maxRetryTimes >= 0 && retryIntervalMs >= 0;
    }

    /**
     * 获取配置摘要
     */
    public String getSummary() {
        // The summary leaves out the Redis key prefix and the retry settings.
        return String.format("IdGenerator[strategy=%s, width=%d, separator='%s', enabled=%s]",
                strategy, width, separator, enabled);
    }
}
