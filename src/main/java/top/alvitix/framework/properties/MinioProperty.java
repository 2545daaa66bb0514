/*
 * Binds minio.* configuration: an endpoint with static keys for the client, plus the sts* values
 * used when temporary credentials are issued.
 */
package top.alvitix.framework.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MinIO 配置
 */
@Data
@ConfigurationProperties(prefix = "minio")
public class MinioProperty {

    private String endpoint;
    private String accessKey;
    private String secretKey;

    /** STS 用户名，配置后启用 STS 凭证提供者 */
    private String stsUsername;
    private String stsPassword;
    /**
     * Boxed rather than int, so an unset value stays null instead of becoming 0.
     */
    private Integer stsDurationSeconds;
    private String stsPolicy;
    private String stsRegion;
    private String stsRoleArn;
    private String stsRoleSessionName;
}
