/*
 * Wires MinIO access from MinioProperty, and only when the minio.endpoint property is present. It
 * builds a client with static access and secret keys, an optional STS credentials provider, and a
 * MinioTemplate that combines the client, the properties and that provider. Each bean yields to
 * one the application already defines.
 */
package top.alvitix.framework.config;

import io.minio.MinioClient;
import io.minio.credentials.AssumeRoleProvider;
import io.minio.credentials.Provider;

import java.security.NoSuchAlgorithmException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.alvitix.framework.minio.MinioTemplate;
import top.alvitix.framework.properties.MinioProperty;

@Slf4j
@Configuration
@EnableConfigurationProperties(MinioProperty.class)
@ConditionalOnProperty(prefix = "minio", name = "endpoint")
public class MinioAutoConfig {

    private final MinioProperty minioProperty;

    public MinioAutoConfig(MinioProperty minioProperty) {
        this.minioProperty = minioProperty;
    }

    @Bean
    @ConditionalOnMissingBean
    public MinioClient minioClient() {
        return MinioClient.builder()
                .endpoint(minioProperty.getEndpoint())
                .credentials(minioProperty.getAccessKey(), minioProperty.getSecretKey())
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    public MinioTemplate minioTemplate(MinioClient client, ObjectProvider<Provider> provider) {
        // getIfAvailable returns null when no Provider bean exists, such as when
        // minio.sts-username is unset, so the template must cope with a null provider.
        return new MinioTemplate(client, minioProperty, provider.getIfAvailable());
    }

    @Bean
    @ConditionalOnProperty(value = "minio.sts-username")
    @ConditionalOnMissingBean
    public Provider provider() throws NoSuchAlgorithmException {
        // The two trailing nulls leave the last optional constructor arguments unset; the
        // constructor declares NoSuchAlgorithmException, which this method passes on.
        return new AssumeRoleProvider(
                minioProperty.getEndpoint(),
                minioProperty.getStsUsername(),
                minioProperty.getStsPassword(),
                minioProperty.getStsDurationSeconds(),
                minioProperty.getStsPolicy(),
                minioProperty.getStsRegion(),
                minioProperty.getStsRoleArn(),
                minioProperty.getStsRoleSessionName(),
                null,
                null
        );
    }
}
