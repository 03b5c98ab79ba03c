// Stand-in for the Maven Central Publisher API, which can't be reached from here. It serves only
// what the maven-publish plug-in calls: the upload of a bundle and the status of a deployment.
// Usage: java stubs/PublisherApi.java PORT USERNAME:PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.*;

public class PublisherApi {
    static final Map<String, byte[]> bundles = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String auth = "Bearer " + Base64.getEncoder().encodeToString(args[1].getBytes(UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/publisher/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String id = Objects.toString(exchange.getRequestURI().getQuery(), "").replaceFirst("^id=", "");
            byte[] bundle = part(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "Invalid token");
            } else if (path.endsWith("/upload") && bundle == null) {
                reply(exchange, 400, "No part named bundle");
            } else if (path.endsWith("/upload")) {
                id = UUID.randomUUID().toString();
                bundles.put(id, bundle);
                reply(exchange, 201, id);
            } else if (path.endsWith("/status") && bundles.containsKey(id)) {
                reply(exchange, 200, status(id, bundles.get(id)));
            } else {
                reply(exchange, 404, "Not found");
            }
        });
        server.start();
    }

    // The content of the multipart part named "bundle", or null.
    static byte[] part(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String text = new String(body, ISO_8859_1);
        int header = text.indexOf("name=\"bundle\"");
        int start = text.indexOf("\r\n\r\n", header) + 4;
        int end = text.indexOf("\r\n--" + contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"), start);
        return header < 0 || start < 4 || end < 0 ? null : text.substring(start, end).getBytes(ISO_8859_1);
    }

    // VALIDATED when each file has its signature and matching checksums and each POM the fields
    // Central requires; otherwise FAILED with the reasons.
    static String status(String id, byte[] zip) throws IOException {
        // The real Publisher API passes through states such as PENDING and VALIDATING and checks
        // signatures against a published key, and requires sources and javadoc jars. This stub
        // answers at once with VALIDATED or FAILED, checks only that a .asc file exists, and does
        // not ask for those jars.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) files.put(entry.getName(), in.readAllBytes());
            }
        }
        List<String> errors = new ArrayList<>(files.isEmpty() ? List.of("the bundle is empty") : List.of());
        files.forEach((name, data) -> {
            if (name.matches(".*\\.(asc|md5|sha1|sha256|sha512)")) return;
            if (!files.containsKey(name + ".asc")) errors.add(name + " has no signature");
            for (String[] sum : new String[][] {{"md5", "MD5"}, {"sha1", "SHA-1"}}) {
                byte[] given = files.getOrDefault(name + "." + sum[0], new byte[0]);
                if (!new String(given, UTF_8).trim().equals(digest(sum[1], data))) {
                    errors.add(name + " has no matching ." + sum[0]);
                }
            }
            for (String tag : List.of("name", "description", "url", "licenses", "developers", "scm")) {
                if (name.endsWith(".pom") && !new String(data, UTF_8).contains("<" + tag + ">")) {
                    errors.add(name + " has no <" + tag + ">");
                }
            }
        });
        // Only deploymentId, deploymentState and errors are returned, fewer fields than the real
        // status answer, which also carries the deployment's name.
        String json = "{\"deploymentId\":\"" + id + "\",\"deploymentState\":\"" + (errors.isEmpty() ? "VALIDATED\"" : "FAILED\"");
        return json + (errors.isEmpty() ? "}" : ",\"errors\":[\"" + String.join("\",\"", errors) + "\"]}");
    }

    static String digest(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
