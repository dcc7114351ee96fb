/*
 * Stand-in for the OAuth 2 sign-in server (Keycloak), which is not rebuilt here: a plain HTTP token
 * endpoint on localhost for tests and local runs. Run it as `java stubs/TokenServer.java`.
 *
 * POST /token with grant_type=client_credentials and the client id and secret as form fields or as
 * HTTP Basic. A secret equal to OAUTH_CLIENT_SECRET gets JSON {"access_token", "token_type",
 * "expires_in"} whose token is an HS256 JWT signed with OAUTH_SIGNING_SECRET (key id OAUTH_KEY_ID),
 * as the broker that scripts/rabbitmq.sh configures accepts; any other secret gets 401.
 * Settings (environment): TOKEN_PORT, OAUTH_CLIENT_SECRET, OAUTH_SIGNING_SECRET, OAUTH_KEY_ID,
 * TOKEN_EXPIRES_IN (seconds).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenServer {

    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("TOKEN_PORT", "8089"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", TokenServer::token);
        server.start();
        System.out.println("Token stand-in listening on http://localhost:" + port + "/token");
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private static void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                form.put("client_id", URLDecoder.decode(idAndSecret[0], StandardCharsets.UTF_8));
                form.put("client_secret", idAndSecret.length > 1 ? URLDecoder.decode(idAndSecret[1], StandardCharsets.UTF_8) : "");
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
                reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            } else if (!setting("OAUTH_CLIENT_SECRET", "core-messaging-secret").equals(form.get("client_secret"))) {
                reply(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else {
                long expiresIn = Long.parseLong(setting("TOKEN_EXPIRES_IN", "300"));
                String jwt = jwt(form.getOrDefault("client_id", ""), Instant.now().getEpochSecond() + expiresIn);
                reply(exchange, 200, "{\"access_token\":\"" + jwt + "\",\"token_type\":\"Bearer\",\"expires_in\":" + expiresIn + "}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String jwt(String subject, long expiry) throws Exception {
        String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\",\"kid\":\"" + setting("OAUTH_KEY_ID", "core-messaging") + "\"}";
        // The token carries only sub, aud, scope and exp, while Keycloak access tokens also carry
        // claims such as iss and iat.
        String claims = "{\"sub\":\"" + subject.replace("\"", "") + "\",\"aud\":[\"rabbitmq\"],"
                + "\"scope\":\"rabbitmq.read:*/* rabbitmq.write:*/* rabbitmq.configure:*/*\",\"exp\":" + expiry + "}";
        String signingInput = BASE64URL.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + BASE64URL.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(setting("OAUTH_SIGNING_SECRET", "core-messaging-local-signing-secret")
                .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return signingInput + "." + BASE64URL.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
