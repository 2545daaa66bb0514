/*
 * Hands out increasing numbers per prefix from a database table through IdSequenceMapper; the
 * counter lives only in the database. nextNumber first increments the existing row and reads the
 * new value back with selectLastInsertId. If no row matched, it inserts a starting row and returns
 * 1. When two callers race to create the same prefix, the loser catches DuplicateKeyException and
 * falls back to one more increment. @Transactional keeps the update and the read-back in one
 * transaction on one connection, which a session-scoped value like LAST_INSERT_ID needs.
 */
package top.alvitix.framework.id;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import top.alvitix.framework.common.exception.BizException;

/**
 * 支持按前缀维度的自增序列号生成器
 */
@Component
@Slf4j
public class DbSequenceIdGenerator {

    private final IdSequenceMapper mapper;

    public DbSequenceIdGenerator(IdSequenceMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * 获取指定前缀的序列号
     *
     * @param prefix 业务前缀，如 "USER"、"ORDER" 等
     * @return 序列号
     */
    @Transactional(rollbackFor = Exception.class)
    public long nextNumber(String prefix) {
        // Whitespace-only prefixes are rejected, but the prefix is not trimmed before use, so " A"
        // and "A" are separate counters.
        if (prefix == null || prefix.trim().isEmpty()) {
            throw new BizException("前缀不能为空");
        }

        try {
            // 尝试更新现有记录
            int updated = mapper.updateAndReturnWithLastInsertId(prefix);

            // A count of zero means no row exists yet for this prefix.
            if (updated > 0) {
                // 更新成功，获取LAST_INSERT_ID()
                Long next = mapper.selectLastInsertId();
                if (next == null) {
                    throw new BizException("获取LAST_INSERT_ID失败");
                }

                log.debug("成功获取序列号: prefix={}, number={}", prefix, next);
                return next;
            } else {
                // updated == 0 意味着该prefix不存在，需要初始化
                return initializePrefix(prefix);
            }

        } catch (Exception e) {
            // 如果是DuplicateKeyException，让上层处理重试
            if (e instanceof DuplicateKeyException) {
                // A key conflict is rethrown unwrapped so callers can tell it apart from other
                // failures, which are wrapped in BizException.
                throw e; // 让上层重试机制处理
            }

            // 其他异常
            log.error("获取序列号失败: prefix={}", prefix, e);
            // The BizException from the null check above is also caught here, so it surfaces with
            // "获取序列号失败: " prepended to its message.
            throw new BizException("获取序列号失败: " + e.getMessage());
        }
    }

    /**
     * 初始化前缀（处理并发初始化情况）
     */
    private long initializePrefix(String prefix) {
        try {
            // 尝试插入初始记录
            mapper.insertInit(prefix);
            log.info("成功初始化序列: prefix={}", prefix);
            // No value is read back after the insert, so the first number of a new prefix is
            // always 1.
            return 1L;
        } catch (DuplicateKeyException e) {
            // 另一个事务已经初始化了，重试获取序列号
            log.debug("并发初始化冲突，重试获取序列号: prefix={}", prefix);
            // Another transaction created the row first, so one increment is tried; if that also
            // matches nothing, the call fails rather than looping.
            int updated = mapper.updateAndReturnWithLastInsertId(prefix);
            if (updated > 0) {
                Long next = mapper.selectLastInsertId();
                if (next == null) {
                    throw new BizException("重试后获取LAST_INSERT_ID失败");
                }
                return next;
            } else {
                throw new BizException("重试获取序列号失败");
            }
        }
    }

    /**
     * 生成带前缀的业务ID
     *
     * @param prefix 业务前缀
     * @param number 序列号
     * @param width  数字位宽（补零长度）
     * @return 格式化后的ID字符串
     */
    public String formatId(String prefix, long number, int width) {
        if (width <= 0) {
            throw new BizException("位宽必须大于0");
        }

        // Zero-pads without truncating: width 4 turns 7 into "0007" but leaves 12345 as "12345".
        String numberStr = String.format("%0" + width + "d", number);
        // The separator is fixed as "_" here, while DefaultIdGenerator uses the configured
        // separator.
        return prefix + "_" + numberStr;
    }

    /**
     * 获取当前计数器值
     */
    @Transactional(readOnly = true)
    public Long getCurrentCounter(String prefix) {
        return mapper.selectCounter(prefix);
    }

    /**
     * 检查前缀是否存在
     */
    @Transactional(readOnly = true)
    public boolean existsPrefix(String prefix) {
        return mapper.existsByPrefix(prefix);
    }
}
