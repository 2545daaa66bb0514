/*
 * Holds a MinIO client, its settings and an optional STS credential provider. getStsCredentials
 * asks the provider for temporary credentials and copies them into the application's own
 * StsCredentials type, so callers need no MinIO credential classes.
 */
package top.alvitix.framework.minio;

import io.minio.MinioClient;
import io.minio.credentials.Credentials;
import io.minio.credentials.Provider;

import top.alvitix.framework.common.exception.BizException;
import top.alvitix.framework.domain.StsCredentials;
import top.alvitix.framework.properties.MinioProperty;

/**
 * MinIO 操作模板
 */
public class MinioTemplate {

    private final MinioClient minioClient;
    private final MinioProperty minioProperty;
    private final Provider provider;

    public MinioTemplate(MinioClient minioClient, MinioProperty minioProperty, Provider provider) {
        this.minioClient = minioClient;
        this.minioProperty = minioProperty;
        this.provider = provider;
    }

    /**
     * 通过 STS 凭证提供者获取临时凭证
     */
    public StsCredentials getStsCredentials() {
        // A null provider means STS was not set up (the message ties this to minio.sts-username).
        // Failing with a BizException here gives callers a business error instead of a
        // NullPointerException.
        if (provider == null) {
            throw new BizException("未配置 STS 凭证提供者（minio.sts-username）");
        }
        // The provider is queried on every call, so any caching or refreshing is left to the
        // Provider implementation.
        Credentials credentials = provider.fetch();
        // isExpired records the state at fetch time and does not change once the object is built.
        return StsCredentials.builder()
                .accessKey(credentials.accessKey())
                .secretKey(credentials.secretKey())
                .sessionToken(credentials.sessionToken())
                .isExpired(credentials.isExpired())
                .build();
    }
}
