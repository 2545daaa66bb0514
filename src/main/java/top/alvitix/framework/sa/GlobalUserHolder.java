/*
 * Reads the current request's Sa-Token login ID. It checks isLogin first, so it returns null
 * instead of throwing when nobody is logged in.
 */
package top.alvitix.framework.sa;

import cn.dev33.satoken.stp.StpUtil;

/**
 * 当前登录用户（基于 Sa-Token）
 */
public final class GlobalUserHolder {

    private GlobalUserHolder() {
    }

    /**
     * 获取当前请求登录用户的登录 ID，未登录时返回 null
     */
    public static String getUsername() {
        return StpUtil.isLogin() ? StpUtil.getLoginIdAsString() : null;
    }
}
