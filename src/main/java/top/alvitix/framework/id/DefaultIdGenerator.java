/*
 * Serves as the single entry point for prefixed business IDs, sending each call to the Redis or DB
 * counter according to the strategy in IdGeneratorProperties. The bean exists unless
 * alvitix.id.generator.enabled is set to a value other than true, and init checks the
 * configuration at startup. nextId and nextIds validate the prefix and width, draw each number
 * through getNextNumber, which retries failed draws, and then pad the number and join it to the
 * prefix with the configured separator. The counter queries and setInitialValue are routed by the
 * same strategy switch.
 */
package top.alvitix.framework.id;

import cn.hutool.core.util.ObjectUtil;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.alvitix.framework.common.exception.BizException;

/**
 * 默认ID生成器 - 统一入口
 * 配置驱动的ID生成器，支持约定优于配置
 */
@Service
@Slf4j
@ConditionalOnProperty(prefix = "alvitix.id.generator", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DefaultIdGenerator {

    private final RedisSequenceIdGenerator redisGen;
    private final DbSequenceIdGenerator dbGen;
    private final IdGeneratorProperties props;

    public DefaultIdGenerator(RedisSequenceIdGenerator redisGen,
                              DbSequenceIdGenerator dbGen,
                              IdGeneratorProperties props) {
        this.redisGen = redisGen;
        this.dbGen = dbGen;
        this.props = props;
    }

    /**
     * 初始化
     */
    @PostConstruct
    public void init() {
        // Throwing here fails bean creation and so stops application startup when the
        // configuration is invalid.
        if (!props.isValid()) {
            throw new BizException("ID生成器配置无效: " + props.getSummary());
        }
        log.info("ID生成器初始化完成: {}", props.getSummary());
    }

    /**
     * 生成ID - 使用约定配置
     *
     * @param prefix 业务前缀
     * @return 格式化的ID
     */
    @Transactional(rollbackFor = Exception.class)
    public String nextId(String prefix) {
        // Width comes from configuration, which is 4 unless overridden.
        return nextId(prefix, props.getWidth());
    }

    /**
     * 生成ID - 自定义位宽
     *
     * @param prefix 业务前缀
     * @param width  数字位宽
     * @return 格式化的ID
     */
    @Transactional(rollbackFor = Exception.class)
    public String nextId(String prefix, int width) {
        validatePrefix(prefix);
        validateWidth(width);

        // With prefix "ORDER", number 42, width 4 and separator "_", the result is "ORDER_0042".
        long number = getNextNumber(prefix);
        return formatId(prefix, number, width);
    }

    /**
     * 批量生成ID
     *
     * @param prefix 业务前缀
     * @param count  生成数量
     * @return ID数组
     */
    @Transactional(rollbackFor = Exception.class)
    public String[] nextIds(String prefix, int count) {
        return nextIds(prefix, count, props.getWidth());
    }

    /**
     * 批量生成ID
     *
     * @param prefix 业务前缀
     * @param count  生成数量
     * @param width  数字位宽
     * @return ID数组
     */
    @Transactional(rollbackFor = Exception.class)
    public String[] nextIds(String prefix, int count, int width) {
        validatePrefix(prefix);
        validateWidth(width);

        // Accepted batch sizes are 1 to 1000 inclusive.
        if (count <= 0) {
            throw new BizException("生成数量必须大于0");
        }
        if (count > 1000) {
            throw new BizException("单次生成数量不能超过1000");
        }

        String[] ids = new String[count];
        // Each ID draws its own number, so a batch of n makes n counter calls. Under the DB
        // strategy, those calls join this method's transaction with the default propagation, so a
        // failure partway rolls back the earlier increments; Redis increments are outside that
        // transaction.
        for (int i = 0; i < count; i++) {
            long number = getNextNumber(prefix);
            ids[i] = formatId(prefix, number, width);
        }

        log.debug("批量生成ID完成: prefix={}, count={}, width={}", prefix, count, width);
        return ids;
    }

    /**
     * 获取当前计数器值
     *
     * @param prefix 业务前缀
     * @return 当前计数器值，如果不存在返回null
     */
    @Transactional(readOnly = true)
    public Long getCurrentCounter(String prefix) {
        validatePrefix(prefix);

        return switch (props.getStrategy()) {
            case REDIS -> redisGen.getCurrentCounter(prefix, props.getRedisKeyPrefix());
            case DB -> dbGen.getCurrentCounter(prefix);
            default -> throw new BizException("未知的ID生成策略: " + props.getStrategy());
        };
    }

    /**
     * 检查前缀是否存在
     *
     * @param prefix 业务前缀
     * @return 是否存在
     */
    @Transactional(readOnly = true)
    public boolean existsPrefix(String prefix) {
        validatePrefix(prefix);

        return switch (props.getStrategy()) {
            case REDIS -> redisGen.existsCounter(prefix, props.getRedisKeyPrefix());
            case DB -> dbGen.existsPrefix(prefix);
            default -> throw new BizException("未知的ID生成策略: " + props.getStrategy());
        };
    }

    /**
     * 设置初始值
     *
     * @param prefix       业务前缀
     * @param initialValue 初始值
     * @return 是否设置成功
     */
    public boolean setInitialValue(String prefix, long initialValue) {
        validatePrefix(prefix);

        // Zero is accepted; only negative values are rejected.
        if (initialValue < 0) {
            throw new BizException("初始值不能小于0");
        }

        return switch (props.getStrategy()) {
            case REDIS -> redisGen.setInitialValue(prefix, props.getRedisKeyPrefix(), initialValue);
            // The DB strategy leaves the counter untouched and reports failure with false instead
            // of throwing.
            case DB -> {
                log.warn("DB策略不支持设置初始值，请直接修改数据库记录");
                yield false;
            }
            default -> throw new BizException("未知的ID生成策略: " + props.getStrategy());
        };
    }

    /**
     * 获取下一个序号（内部方法，含重试机制）
     */
    private long getNextNumber(String prefix) {
        int retryCount = 0;
        Exception lastException = null;

        // Allows at most maxRetryTimes + 1 attempts: with the default of 3, there are four tries
        // and three sleeps of retryIntervalMs each (10 ms by default).
        while (retryCount <= props.getMaxRetryTimes()) {
            try {
                return switch (props.getStrategy()) {
                    case REDIS -> redisGen.nextNumber(prefix, props.getRedisKeyPrefix());
                    case DB -> dbGen.nextNumber(prefix);
                    default -> throw new BizException("未知的ID生成策略: " + props.getStrategy());
                };
            } catch (Exception e) {
                // Every exception type is retried, including BizException and
                // DuplicateKeyException from the DB generator.
                lastException = e;
                retryCount++;

                if (retryCount <= props.getMaxRetryTimes()) {
                    log.warn("获取序列号失败，进行第{}次重试: prefix={}, error={}",
                            retryCount, prefix, e.getMessage());

                    try {
                        Thread.sleep(props.getRetryIntervalMs());
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before aborting, so code further up can
                        // still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new BizException("重试过程中被中断");
                    }
                } else {
                    log.error("获取序列号失败，已达到最大重试次数: prefix={}, retryCount={}", prefix, retryCount, e);
                }
            }
        }

        // This line is reached only after every attempt has failed, and it carries the last
        // failure's message.
        throw new BizException("获取序列号失败，已达到最大重试次数: " +
                (ObjectUtil.isNotNull(lastException) ? lastException.getMessage() : null));
    }

    /**
     * 格式化ID
     */
    private String formatId(String prefix, long number, int width) {
        String numberStr = String.format("%0" + width + "d", number);
        // Unlike DbSequenceIdGenerator.formatId, this uses the configured separator; an empty
        // separator gives "ORDER0042".
        return prefix + props.getSeparator() + numberStr;
    }

    /**
     * 验证前缀
     */
    private void validatePrefix(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) {
            throw new BizException("业务前缀不能为空");
        }
        // The 32-character limit counts the untrimmed prefix, surrounding spaces included.
        if (prefix.length() > 32) {
            throw new BizException("业务前缀长度不能超过32个字符");
        }
    }

    /**
     * 验证位宽
     */
    private void validateWidth(int width) {
        if (width <= 0) {
            throw new BizException("数字位宽必须大于0");
        }
        // Together with the check above, this limits width to the range 1 to 20.
        if (width > 20) {
            throw new BizException("数字位宽不能超过20");
        }
    }

    /**
     * 获取配置信息
     */
    public String getConfigInfo() {
        return props.getSummary();
    }
}
