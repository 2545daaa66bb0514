/*
 * Sample Spring Boot application that plays the role of a business app using the framework. It
 * boots the context and supplies API doc metadata by overriding the BaseSwaggerConfig hook. It
 * also exposes a GET endpoint that passes its request parameters straight to the ID generator.
 */
package top.alvitix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.alvitix.framework.config.BaseSwaggerConfig;
import top.alvitix.framework.id.DefaultIdGenerator;
import top.alvitix.framework.properties.SwaggerProperties;

/**
 * 示例应用：扮演引入本框架的业务应用（基础包 top.alvitix）
 */
@SpringBootApplication
@RestController
public class ExampleApplication extends BaseSwaggerConfig {

    private final DefaultIdGenerator idGenerator;

    public ExampleApplication(DefaultIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * BaseSwaggerConfig takes this descriptor for the API docs. The docs test expects these title,
     * version and contact values alongside a bearer security scheme.
     */
    @Override
    public SwaggerProperties swaggerProperties() {
        return SwaggerProperties.builder()
                .title("Alvitix 示例应用")
                .description("alvitix-framework 示例")
                .version("1.0.0")
                .contactName("alvitix")
                .contactUrl("https://alvitix.top")
                .contactEmail("dev@alvitix.top")
                .enableSecurity(true)
                .build();
    }

    /**
     * Prefix and count are validated inside nextIds. A BizException from there reaches the client
     * through the global handler, for example as code 1000 for count 0.
     */
    @GetMapping("/ids")
    public String[] ids(@RequestParam String prefix, @RequestParam int count) {
        return idGenerator.nextIds(prefix, count);
    }
}
