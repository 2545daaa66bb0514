package top.alvitix.framework.enums;

/**
 * 防刷类型
 */
public enum LimitType {
    /** 默认限流（接口级别） */
    DEFAULT,

    /** IP限流（基于客户端IP） */
    IP,

    /** 用户ID限流（基于登录用户） */
    USER
}
