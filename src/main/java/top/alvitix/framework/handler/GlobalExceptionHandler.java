/*
 * Turns exceptions thrown by web controllers into ApiResponse failure bodies, so clients get a
 * ResponseCode and message instead of a default error page. Each specific handler is pinned to
 * HTTP 200 through @ResponseStatus, so callers must read the code inside the body to detect the
 * failure. Spring chooses the closest-matching handler by exception type, so the Exception handler
 * at the end only receives exceptions that no earlier handler matches.
 */
package top.alvitix.framework.handler;

import cn.dev33.satoken.exception.NotLoginException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import top.alvitix.framework.common.api.ApiResponse;
import top.alvitix.framework.common.api.ResponseCode;
import top.alvitix.framework.common.exception.BizException;

@RestControllerAdvice
@Slf4j
public class GlobalExceptionHandler {

    /**
     * MethodArgumentNotValidException extends BindException, and Spring picks the closest type
     * match, so invalid request bodies land here with UNPROCESSABLE_ENTITY rather than in the
     * BAD_REQUEST handler below.
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ApiResponse<Map<String, String>> handleValidationException(MethodArgumentNotValidException ex) {
        BindingResult bindingResult = ex.getBindingResult();
        // Only the first field error's default message is returned; any further errors are
        // dropped, and requireNonNull needs at least one field-level error to be present.
        return ApiResponse.failed(ResponseCode.UNPROCESSABLE_ENTITY,
                Objects.requireNonNull(bindingResult.getFieldError()).getDefaultMessage());
    }

    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(BindException.class)
    public ApiResponse<Map<String, String>> handleBindException(BindException ex) {
        BindingResult bindingResult = ex.getBindingResult();
        // Covers binding failures such as form or query parameters that reach BindException
        // directly, reporting only the first field error as BAD_REQUEST.
        return ApiResponse.failed(ResponseCode.BAD_REQUEST,
                Objects.requireNonNull(bindingResult.getFieldError()).getDefaultMessage());
    }

    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(ConstraintViolationException.class)
    public ApiResponse<List<String>> handleConstraintViolationException(ConstraintViolationException ex) {
        // Gathers every violation message in the set's iteration order, so two failed constraints
        // produce a message such as "[must not be blank, must be positive]".
        List<String> errors = ex.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .toList();
        return ApiResponse.failed(ResponseCode.UNPROCESSABLE_ENTITY, errors.toString());
    }

    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(NoResourceFoundException.class)
    public ApiResponse<Void> handleNoResourceFoundException(NoResourceFoundException ex) {
        // Unmatched paths and static resources answer with the NOT_FOUND code inside a 200
        // response.
        return ApiResponse.failed(ResponseCode.NOT_FOUND);
    }

    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(NotLoginException.class)
    public ApiResponse<Void> handleNotLoginException(NotLoginException ex) {
        // Every NotLoginException gets the same fixed message, whatever login failure caused it.
        return ApiResponse.failed(ResponseCode.UNAUTHORIZED, "未登录");
    }

    // 请求方法不支持异常处理
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ApiResponse<Void> handleMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        return ApiResponse.failed(ResponseCode.METHOD_NOT_ALLOWED, "请求方法 " + ex.getMethod() + " 不支持");
    }

    // 请求体类型不支持异常处理
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ApiResponse<Void> handleMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException ex) {
        return ApiResponse.failed(ResponseCode.BAD_REQUEST, "媒体类型 " + ex.getContentType() + " 不支持");
    }

    // 缺少请求参数异常处理
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ApiResponse<Void> handleMissingParameterException(MissingServletRequestParameterException ex) {
        return ApiResponse.failed(ResponseCode.BAD_REQUEST, "缺少必需的请求参数: " + ex.getParameterName());
    }


    @ExceptionHandler(Exception.class)
    public ApiResponse<Void> handleGenericException(Exception ex) {
        // The stack trace is printed to standard error for every exception that reaches this
        // handler, business errors included.
        ex.printStackTrace();
        if (ex instanceof BizException) {
            // A BizException's own message is passed to the client under the FAILED code;
            // requireNonNull requires that message to be non-null.
            return ApiResponse.failed(ResponseCode.FAILED, Objects.requireNonNull(ex.getMessage()));
        }
        // All other exceptions report a generic INTERNAL_SERVER_ERROR and do not expose the
        // exception text.
        return ApiResponse.failed(ResponseCode.INTERNAL_SERVER_ERROR);
    }
}
