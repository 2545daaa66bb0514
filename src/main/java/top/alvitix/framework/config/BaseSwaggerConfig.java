/*
 * Builds the OpenAPI document bean from values supplied by a subclass through swaggerProperties(),
 * which is called for every field. Title, description, version and contact come from those
 * properties, and a bearer-token security scheme is added only when security is enabled.
 */
package top.alvitix.framework.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springframework.context.annotation.Bean;

import top.alvitix.framework.properties.SwaggerProperties;

/**
 * Swagger 配置
 */
public abstract class BaseSwaggerConfig {
    @Bean
    public OpenAPI openAPI() {
        OpenAPI openApi = new OpenAPI().info(info());
        // When enabled, one global requirement and a scheme share the key "Authorization", so
        // every operation asks for an HTTP Bearer JWT header.
        if (swaggerProperties().isEnableSecurity())
            openApi.addSecurityItem(new SecurityRequirement().addList("Authorization"))
                    .schemaRequirement("Authorization", new SecurityScheme().name("Authorization")
                            .type(SecurityScheme.Type.HTTP)
                            .scheme("Bearer")
                            .bearerFormat("JWT")
                            .in(SecurityScheme.In.HEADER));
        return openApi;
    }

    /**
     * Subclasses supply the settings; info() and openAPI() read it again for each value.
     */
    public abstract SwaggerProperties swaggerProperties();

    private Info info() {
        return new Info()
                .title(swaggerProperties().getTitle())
                .description(swaggerProperties().getDescription())
                .version(swaggerProperties().getVersion())
                .contact(new Contact()
                        .name(swaggerProperties().getContactName())
                        .url(swaggerProperties().getContactUrl())
                        .email(swaggerProperties().getContactEmail()));
    }
}
