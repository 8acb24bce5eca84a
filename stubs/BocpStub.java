/*
 * BOCP元数据服务及其认证服务的本机替身（stand-in），不是BOCP：本机测试与示例用。
 * 用法: java stubs/BocpStub.java <port> <folder> <clientId> <secret> <token seconds>
 * POST /oauth/token（client_credentials表单）：client_id与client_secret相符时发放 <token seconds> 秒后过期的token，否则401。
 * GET /{apiPrefix}/metadata/{appId}/{version}/{TYPE}：没有、未知或已过期的Bearer token回答401；
 * 否则返回 <folder>/{appId}/{version}/{TYPE}.json，FLOW返回 <folder>/{appId}/{version}/FLOW/*.json 组成的数组；没有时404。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BocpStub {
    private static final Pattern METADATA_PATH = Pattern.compile(".*/metadata/(\\d+)/([^/]+)/([A-Z]+)");
    private static final Map<String, Long> TOKEN_EXPIRES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath();
        String clientId = args[2];
        String secret = args[3];
        long tokenSeconds = Long.parseLong(args[4]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                    || !secret.equals(form.get("client_secret"))) {
                send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"bad client credentials\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKEN_EXPIRES.put(token, System.currentTimeMillis() + tokenSeconds * 1000);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + tokenSeconds + "}");
        });
        server.createContext("/", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expires = TOKEN_EXPIRES.get(authorization.replaceFirst("^Bearer ", ""));
            Matcher matcher = METADATA_PATH.matcher(exchange.getRequestURI().getPath());
            if (expires == null || expires <= System.currentTimeMillis()) {
                send(exchange, 401, "{\"error\":\"invalid_token\"}");
            } else if (!matcher.matches()) {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            } else {
                Path dir = root.resolve(matcher.group(1)).resolve(matcher.group(2));
                Path file = dir.resolve(matcher.group(3) + ".json");
                Path flowDir = dir.resolve(matcher.group(3));
                if ("FLOW".equals(matcher.group(3)) && Files.isDirectory(flowDir)) {
                    try (Stream<Path> flows = Files.list(flowDir)) {
                        send(exchange, 200, flows.filter(f -> f.toString().endsWith(".json")).sorted()
                                .map(BocpStub::read).collect(Collectors.joining(",", "[", "]")));
                    }
                } else if (Files.isRegularFile(file)) {
                    send(exchange, 200, read(file));
                } else {
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                }
            }
        });
        server.start();
        System.out.println("BOCP stub on 127.0.0.1:" + args[0] + " serving " + root);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
