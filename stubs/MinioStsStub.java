/*
 * 替身（stand-in）：MinIO STS 端点（AssumeRole）的本地替身，不是 MinIO，仅供测试与示例在没有 MinIO 服务器时使用。
 * 只依赖 JDK（com.sun.net.httpserver），运行：java stubs/MinioStsStub.java <端口> <STS 用户名>
 *
 * 接受 POST /，表单体 Action=AssumeRole&Version=2011-06-15&DurationSeconds=N[&Policy=...]，
 * 并要求 Authorization 头（AWS4-HMAC-SHA256 Credential=<用户名>/<日期>/<区域>/sts/aws4_request, ...）中的用户名与启动参数一致；
 * 否则返回 403 和 XML 错误。通过时返回随机生成、N 秒后过期的临时凭证（AssumeRoleResponse XML）。
 * 不校验签名与密码。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinioStsStub {

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String user = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, user));
        server.start();
        System.out.println("MinIO STS 替身已启动: http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange, String user) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        // Only Action is checked: Version is not read, and Policy is parsed but never applied.
        // MinIO, by contrast, restricts the issued credentials to a supplied session policy.
        if (!"POST".equals(exchange.getRequestMethod()) || !"AssumeRole".equals(form.get("Action"))) {
            reply(exchange, 403, error("InvalidAction", "只支持 POST AssumeRole"));
        } else if (!matcher.find() || !matcher.group(1).equals(user)) {
            reply(exchange, 403, error("AccessDenied", "STS 用户不正确"));
        } else {
            // DurationSeconds is used as given, with no range check. A non-numeric value throws
            // here, so no XML error reaches the client, whereas MinIO answers invalid durations
            // with an error response.
            long duration = Long.parseLong(form.getOrDefault("DurationSeconds", "3600"));
            reply(exchange, 200, "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                    + "<AssumeRoleResult><Credentials>"
                    + "<AccessKeyId>" + randomHex(10).toUpperCase() + "</AccessKeyId>"
                    + "<SecretAccessKey>" + randomHex(20) + "</SecretAccessKey>"
                    + "<SessionToken>" + randomHex(64) + "</SessionToken>"
                    + "<Expiration>" + Instant.now().plusSeconds(duration).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
                    + "</Credentials></AssumeRoleResult></AssumeRoleResponse>");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String error(String code, String message) {
        return "<ErrorResponse><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error></ErrorResponse>";
    }

    private static String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        RANDOM.nextBytes(buffer);
        return HexFormat.of().formatHex(buffer);
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
