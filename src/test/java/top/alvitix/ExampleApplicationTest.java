/*
 * Boots the whole sample application with MockMvc to check several things: the /ids endpoint, the
 * local Caffeine cache bean, that MinIO beans are absent, how GlobalExceptionHandler maps errors,
 * and the generated OpenAPI document. Request-level errors are driven through MockMvc so the
 * handler sees real framework exceptions. Exceptions that are awkward to trigger by request are
 * built by hand and passed straight to the handler methods. Every handled error comes back as an
 * ApiResponse with a numeric code and a message.
 */
package top.alvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.dev33.satoken.exception.NotLoginException;

import com.github.benmanes.caffeine.cache.Cache;

import io.minio.MinioClient;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;

import top.alvitix.framework.common.api.ApiResponse;
import top.alvitix.framework.handler.GlobalExceptionHandler;
import top.alvitix.framework.minio.MinioTemplate;

/**
 * 示例应用：启动、ID 接口、本地缓存、全局异常处理与 OpenAPI 文档
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ApplicationContext context;
    /**
     * The application's local cache bean; the hit and miss assertions require statistics recording
     * to be on.
     */
    @Autowired
    private Cache<String, Object> localCache;
    @Autowired
    private GlobalExceptionHandler handler;
    @Autowired
    private Validator validator;

    /**
     * Minimal form whose blank title breaks NotBlank, used to build binding and constraint errors.
     */
    record Form(@NotBlank(message = "标题不能为空") String title) {
    }

    @Test
    void startsWithIdEndpointAndLocalCache() throws Exception {
        String prefix = "EX" + System.currentTimeMillis();
        // A fresh time-based prefix makes the endpoint return counters 1 and 2 with the default
        // four-digit padding.
        mvc.perform(get("/ids").param("prefix", prefix).param("count", "2"))
                .andExpect(jsonPath("$[0]").value(prefix + "_0001"))
                .andExpect(jsonPath("$[1]").value(prefix + "_0002"));

        localCache.put("key", "value");
        assertEquals("value", localCache.getIfPresent("key"));
        // The exact counts of one hit and one miss assume nothing else has read this cache bean in
        // the shared context before these calls.
        localCache.getIfPresent("missing");
        assertEquals(1, localCache.stats().hitCount());
        assertEquals(1, localCache.stats().missCount());

        // This context sets no minio settings and must contain no MinIO beans; MinioTemplateTest
        // registers an endpoint and credentials to get them.
        assertTrue(context.getBeansOfType(MinioClient.class).isEmpty());
        assertTrue(context.getBeansOfType(MinioTemplate.class).isEmpty());
    }

    @Test
    void requestErrorsComeBackAsApiResponse() throws Exception {
        // Each error comes back as a JSON code and message rather than an error page. An unknown
        // path gives 404, a missing count gives 400, POST on a GET-only mapping gives 405, and a
        // BizException from the generator gives 1000.
        mvc.perform(get("/no-such-path"))
                .andExpect(jsonPath("$.code").value(404))
                .andExpect(jsonPath("$.message").value("请求的资源不存在"));
        mvc.perform(get("/ids").param("prefix", "P"))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("缺少必需的请求参数: count"));
        mvc.perform(post("/ids").param("prefix", "P").param("count", "2"))
                .andExpect(jsonPath("$.code").value(405))
                .andExpect(jsonPath("$.message").value("请求方法 POST 不支持"));
        mvc.perform(get("/ids").param("prefix", "P").param("count", "0"))
                .andExpect(jsonPath("$.code").value(1000))
                .andExpect(jsonPath("$.message").value("生成数量必须大于0"));
    }

    @Test
    void handlerMapsRemainingExceptions() {
        // The binding result wraps a blank form with one field error, and both binding handlers
        // take their message from that error. Method-argument validation reports 422, while
        // BindException reports 400.
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(new Form(""), "form");
        result.addError(new FieldError("form", "title", "标题不能为空"));
        assertResponse(422, "标题不能为空", handler.handleValidationException(new MethodArgumentNotValidException(null, result)));
        assertResponse(400, "标题不能为空", handler.handleBindException(new BindException(result)));
        // Real validation of a single-space title yields one violation. This handler's message is
        // the bracketed collection form, unlike the two above.
        assertResponse(422, "[标题不能为空]", handler.handleConstraintViolationException(
                new ConstraintViolationException(validator.validate(new Form(" ")))));
        assertResponse(400, "媒体类型 text/plain 不支持", handler.handleMediaTypeNotSupportedException(
                new HttpMediaTypeNotSupportedException(MediaType.TEXT_PLAIN, List.of(MediaType.APPLICATION_JSON))));
        // NotLoginException maps to 401. Any other exception maps to 500 with a generic message,
        // so the exception's own text is not returned.
        assertResponse(401, "未登录", handler.handleNotLoginException(
                new NotLoginException("未提供 token", "login", NotLoginException.NOT_TOKEN)));
        assertResponse(500, "服务器内部错误", handler.handleGenericException(new IllegalStateException("意外错误")));
    }

    @Test
    void apiDocsShowAppInfoAndBearerScheme() throws Exception {
        // The info block comes from swaggerProperties in ExampleApplication. The security entries
        // expect a scheme named Authorization of HTTP type with Bearer scheme and JWT format.
        mvc.perform(get("/v3/api-docs"))
                .andExpect(jsonPath("$.info.title").value("Alvitix 示例应用"))
                .andExpect(jsonPath("$.info.version").value("1.0.0"))
                .andExpect(jsonPath("$.info.contact.name").value("alvitix"))
                .andExpect(jsonPath("$.info.contact.email").value("dev@alvitix.top"))
                .andExpect(jsonPath("$.security[0].Authorization").isArray())
                .andExpect(jsonPath("$.components.securitySchemes.Authorization.type").value("http"))
                .andExpect(jsonPath("$.components.securitySchemes.Authorization.scheme").value("Bearer"))
                .andExpect(jsonPath("$.components.securitySchemes.Authorization.bearerFormat").value("JWT"));
    }

    /**
     * Compares only the code and message of the response, not its data.
     */
    private static void assertResponse(int code, String message, ApiResponse<?> response) {
        assertEquals(code, response.getCode());
        assertEquals(message, response.getMessage());
    }
}
