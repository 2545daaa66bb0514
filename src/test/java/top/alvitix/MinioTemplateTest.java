/*
 * Before the Spring context is built, starts a separate Java process that serves STS on a free
 * local port and points the minio settings at it. The tests then check that MinioTemplate obtains
 * temporary credentials through the provider made by MinioAutoConfig. The process is launched
 * inside the DynamicPropertySource method because the port must be known when properties are
 * registered. It is stopped after all tests.
 */
package top.alvitix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.minio.MinioClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.ProviderException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import top.alvitix.framework.common.exception.BizException;
import top.alvitix.framework.config.MinioAutoConfig;
import top.alvitix.framework.domain.StsCredentials;
import top.alvitix.framework.minio.MinioTemplate;
import top.alvitix.framework.properties.MinioProperty;

/**
 * MinIO：经 STS 提供者从替身端点（stubs/MinioStsStub.java）获取临时凭证
 */
@SpringBootTest
class MinioTemplateTest {

    /**
     * Static so that the property-source method, which runs before any test instance exists, and
     * the AfterAll hook share one process.
     */
    private static Process stsStub;

    @Autowired
    private MinioTemplate template;
    @Autowired
    private MinioClient client;
    @Autowired
    private MinioProperty property;

    @DynamicPropertySource
    static void minioProperties(DynamicPropertyRegistry registry) throws IOException {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the child
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source program with the same JVM as the tests, passing the port and
        // the STS user name. Its stderr is inherited, so its errors show in the test output.
        stsStub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/MinioStsStub.java", String.valueOf(port), "sts-user")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // 替身启动后输出一行
        new BufferedReader(new InputStreamReader(stsStub.getInputStream())).readLine();
        // These settings are registered only after the process has printed its ready line. The
        // sts-username here matches the name passed to the process.
        registry.add("minio.endpoint", () -> "http://127.0.0.1:" + port);
        registry.add("minio.access-key", () -> "minio-user");
        registry.add("minio.secret-key", () -> "minio-secret");
        registry.add("minio.sts-username", () -> "sts-user");
        registry.add("minio.sts-password", () -> "sts-secret");
    }

    @AfterAll
    static void stopStub() {
        stsStub.destroy();
    }

    @Test
    void fetchesFreshStsCredentials() throws Exception {
        // Fresh credentials must carry all three parts and not be expired yet.
        StsCredentials first = template.getStsCredentials();
        assertNotNull(first.getAccessKey());
        assertNotNull(first.getSecretKey());
        assertNotNull(first.getSessionToken());
        assertFalse(first.getIsExpired());

        // 提供者会缓存未过期的凭证，第二次取凭证用一个新的提供者
        StsCredentials second = new MinioTemplate(client, property, new MinioAutoConfig(property).provider())
                .getStsCredentials();
        // A new provider built from the same property forces a second request, and each request is
        // expected to yield a different access key and session token.
        assertFalse(second.getIsExpired());
        assertNotEquals(first.getAccessKey(), second.getAccessKey());
        assertNotEquals(first.getSessionToken(), second.getSessionToken());
    }

    @Test
    void refusesWrongUserAndMissingProvider() throws Exception {
        // A property naming an STS user the process wasn't started with makes getStsCredentials
        // throw ProviderException.
        MinioProperty wrong = new MinioProperty();
        wrong.setEndpoint(property.getEndpoint());
        wrong.setStsUsername("mallory");
        wrong.setStsPassword("sts-secret");
        MinioTemplate wrongUser = new MinioTemplate(client, wrong, new MinioAutoConfig(wrong).provider());
        assertThrows(ProviderException.class, wrongUser::getStsCredentials);

        // With a null provider, getStsCredentials throws BizException.
        assertThrows(BizException.class, () -> new MinioTemplate(client, property, null).getStsCredentials());
    }
}
