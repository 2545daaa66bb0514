/*
 * Mutable holder of API document text, contact details and a security switch. Unlike
 * MinioProperty, it is not bound from configuration: the application fills it through the builder
 * or setters. enableSecurity defaults to false.
 */
package top.alvitix.framework.properties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Swagger 文档配置，由应用自行构建
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwaggerProperties {

    private String title;
    private String description;
    private String version;
    private String contactName;
    private String contactUrl;
    private String contactEmail;
    /** 是否启用 Authorization（JWT）认证 */
    private boolean enableSecurity;
}
