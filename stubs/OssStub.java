/*
 * 阿里云OSS的本机替身（stand-in），不是OSS：本机测试与示例用，因为这里连不到OSS。
 * 用法: java stubs/OssStub.java <port> <folder>
 * 接受 aliyun-sdk-oss 向IP endpoint（http://127.0.0.1:<port>）发出的path-style请求 /<bucket>/<key>：
 * 对象的 GET、HEAD、PUT，以及 GET /<bucket>?prefix=&marker=&max-keys= 的 ListObjects。
 * 对象就是 <folder>/<key> 文件（任何bucket名都对应这个目录），所以策略3读的目录也可作bucket。
 * 不存在的对象按OSS的方式回答404和NoSuchKey错误体。不校验签名。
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
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssStub {
    private static Path root;

    public static void main(String[] args) throws IOException {
        root = Files.createDirectories(Paths.get(args[1])).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/xml", error("InternalError", e.toString(), ""));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("OSS stub on 127.0.0.1:" + args[0] + " serving " + root);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] bucketAndKey = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        String key = bucketAndKey.length > 1 ? bucketAndKey[1] : "";
        String method = exchange.getRequestMethod();
        Path file = root.resolve(key).normalize();
        if (key.isEmpty() && "GET".equals(method)) {
            list(exchange, bucketAndKey[0]);
        } else if ("PUT".equals(method) && file.startsWith(root)) {
            Files.createDirectories(file.getParent());
            Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
            exchange.getResponseHeaders().set("ETag", etag(Files.readAllBytes(file)));
            send(exchange, 200, "application/xml", new byte[0]);
        } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "application/xml", error("NoSuchKey", "The specified key does not exist.", key));
        } else {
            byte[] content = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("ETag", etag(content));
            // This stub always sends the same Last-Modified, and the same LastModified in
            // listings, unlike OSS, which reports when the object was written.
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            send(exchange, 200, "application/json", "HEAD".equals(method) ? null : content);
        }
    }

    private static void list(HttpExchange exchange, String bucket) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        List<String> keys;
        try (Stream<Path> files = Files.walk(root)) {
            keys = files.filter(Files::isRegularFile)
                    .map(f -> root.relativize(f).toString().replace('\\', '/'))
                    .filter(k -> k.startsWith(prefix) && k.compareTo(marker) > 0)
                    .sorted().collect(Collectors.toList());
        }
        boolean truncated = keys.size() > maxKeys;
        keys = keys.subList(0, Math.min(maxKeys, keys.size()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
                .append("<Name>").append(escape(bucket)).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><Marker>").append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys)
                .append("</MaxKeys><Delimiter></Delimiter><IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(escape(keys.get(keys.size() - 1))).append("</NextMarker>");
        }
        for (String key : keys) {
            byte[] content = Files.readAllBytes(root.resolve(key));
            xml.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>2025-01-01T00:00:00.000Z</LastModified><ETag>")
                    .append(etag(content)).append("</ETag><Type>Normal</Type><Size>").append(content.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
        }
        send(exchange, 200, "application/xml", xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(byte[] content) {
        // The ETag is an MD5 name-based UUID, whose version and variant bits are overwritten. It
        // therefore differs from the plain MD5 hex that OSS returns for a simple upload.
        return "\"" + UUID.nameUUIDFromBytes(content).toString().replace("-", "").toUpperCase() + "\"";
    }

    private static byte[] error(String code, String message, String key) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId><Key>" + escape(key)
                + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
