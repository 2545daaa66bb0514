/*
 * Immutable response envelope holding a status code, a message and a payload. The constructor is
 * private, so the failed factories are the only way to build one, and they always leave data null.
 */
package top.alvitix.framework.common.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 统一响应结果
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApiResponse<T> {

    private final int code;
    private final String message;
    private final T data;

    /**
     * 失败响应，使用响应码的默认消息
     */
    public static <T> ApiResponse<T> failed(ResponseCode responseCode) {
        // Passes the code's own default text on, so both overloads build the response in one
        // place.
        return failed(responseCode, responseCode.getMessage());
    }

    /**
     * 失败响应，使用自定义消息
     */
    public static <T> ApiResponse<T> failed(ResponseCode responseCode, String message) {
        return new ApiResponse<>(responseCode.getCode(), message, null);
    }
}
