/*
 * Fixed set of numeric codes, each with a default message. ApiResponse.failed copies the number,
 * and also the message unless the caller supplies another. FAILED uses 1000, outside the
 * HTTP-style range.
 */
package top.alvitix.framework.common.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 响应码
 */
@Getter
@AllArgsConstructor
public enum ResponseCode {
    /** 业务处理失败 */
    FAILED(1000, "操作失败"),
    BAD_REQUEST(400, "请求参数错误"),
    UNAUTHORIZED(401, "未登录或登录已过期"),
    NOT_FOUND(404, "请求的资源不存在"),
    METHOD_NOT_ALLOWED(405, "请求方法不支持"),
    UNPROCESSABLE_ENTITY(422, "参数校验失败"),
    INTERNAL_SERVER_ERROR(500, "服务器内部错误");

    private final int code;
    private final String message;
}
