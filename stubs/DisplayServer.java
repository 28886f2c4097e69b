/*
 * Stand-in for the display server behind a saved display URL (http(s)://host/display/<projectId>),
 * which can't be had here. It serves only what the app calls, on this machine's loopback, from a
 * data folder:
 *   <data>/<projectId>/material.json                   a project and its material
 *   <data>/<projectId>/scenes/<sceneId>.json           scenes the app posted
 *   <data>/<projectId>/desktop-scenes/<sceneId>.json   desktop scenes the app posted
 *   <data>/proto/<path>                                the files under /api/proto/<path>
 * Start: java stubs/DisplayServer.java <port> <data folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayServer {
    private static final Pattern PROJECT_PATH = Pattern.compile(
        "/api/display/projects/([A-Za-z0-9_-]{1,128})/(material-sync|scenes|desktop-scenes)(?:/([A-Za-z0-9_-]{1,128}))?");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                route(exchange);
            } catch (RuntimeException error) {
                send(exchange, 500, "application/json", "{\"ok\":false,\"message\":\"Server error.\"}");
            }
        });
        server.start();
        System.out.println("display server on http://localhost:" + server.getAddress().getPort());
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher project = PROJECT_PATH.matcher(path);
        if (method.equals("GET") && path.startsWith("/api/proto/")) {
            Path file = data.resolve("proto").resolve(path.substring("/api/proto/".length())).normalize();
            if (!file.startsWith(data.resolve("proto")) || !Files.isRegularFile(file)) {
                send(exchange, 404, "application/json", "{\"ok\":false}");
                return;
            }
            String type = Files.probeContentType(file);
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else if (method.equals("GET") && path.equals("/api/display/access/qr")) {
            String id = query(exchange, "projectId").stream().findFirst().orElse("");
            if (!ID.matcher(id).matches() || !Files.isDirectory(data.resolve(id))) {
                send(exchange, 404, "application/json", "{\"ok\":false,\"message\":\"Unknown project.\"}");
                return;
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/display/" + id;
            send(exchange, 200, "application/json",
                "{\"ok\":true,\"projectId\":" + quote(id) + ",\"url\":" + quote(url) + "}");
        } else if (project.matches() && Files.isDirectory(data.resolve(project.group(1)))) {
            Path directory = data.resolve(project.group(1));
            if (method.equals("GET") && project.group(2).equals("material-sync") && project.group(3) == null) {
                StringBuilder capabilities = new StringBuilder();
                for (String capability : query(exchange, "capability")) {
                    capabilities.append(capabilities.length() == 0 ? "" : ",").append(quote(capability));
                }
                send(exchange, 200, "application/json", "{\"ok\":true,\"projectId\":" + quote(project.group(1))
                    + ",\"capabilities\":[" + capabilities + "],\"material\":"
                    + Files.readString(directory.resolve("material.json"))
                    + ",\"scenes\":" + scenes(directory.resolve("scenes"))
                    + ",\"desktopScenes\":" + scenes(directory.resolve("desktop-scenes")) + "}");
            } else if (method.equals("POST") && project.group(3) != null) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!Json.valid(body)) {
                    send(exchange, 400, "application/json", "{\"ok\":false,\"message\":\"Scene is not JSON.\"}");
                    return;
                }
                Files.createDirectories(directory.resolve(project.group(2)));
                Files.writeString(directory.resolve(project.group(2)).resolve(project.group(3) + ".json"), body);
                send(exchange, 200, "application/json", "{\"ok\":true}");
            } else {
                send(exchange, 405, "application/json", "{\"ok\":false,\"message\":\"Method not allowed.\"}");
            }
        } else {
            send(exchange, 404, "application/json", "{\"ok\":false,\"message\":\"Unknown project.\"}");
        }
    }

    /** The stored scenes of a collection as one JSON object, by scene id. */
    private static String scenes(Path directory) throws IOException {
        StringBuilder result = new StringBuilder("{");
        if (Files.isDirectory(directory)) {
            try (var files = Files.list(directory)) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (!name.endsWith(".json")) continue;
                    result.append(result.length() == 1 ? "" : ",")
                        .append(quote(name.substring(0, name.length() - 5))).append(':').append(Files.readString(file));
                }
            }
        }
        return result.append('}').toString();
    }

    private static List<String> query(HttpExchange exchange, String name) {
        List<String> values = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) values.add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String quote(String value) {
        StringBuilder result = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') result.append('\\').append(character);
            else if (character < 0x20) result.append(String.format("\\u%04x", (int) character));
            else result.append(character);
        }
        return result.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** A JSON syntax check: one value and nothing after it. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static boolean valid(String text) {
            Json json = new Json(text);
            return json.value() && json.space() == text.length();
        }

        private int space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at;
        }

        private boolean value() {
            if (space() >= text.length()) return false;
            char first = text.charAt(at);
            if (first == '{' || first == '[') {
                char close = first == '{' ? '}' : ']';
                at++;
                if (space() < text.length() && text.charAt(at) == close) { at++; return true; }
                do {
                    if (first == '{' && !(space() < text.length() && text.charAt(at) == '"' && string() && expect(':'))) return false;
                    if (!value()) return false;
                } while (expect(','));
                return expect(close);
            }
            if (first == '"') return string();
            Matcher literal = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null")
                .matcher(text).region(at, text.length());
            if (!literal.lookingAt()) return false;
            at = literal.end();
            return true;
        }

        private boolean string() {
            Matcher string = Pattern.compile("\"(?:[^\"\\\\\\u0000-\\u001f]++|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*+\"")
                .matcher(text).region(at, text.length());
            if (!string.lookingAt()) return false;
            at = string.end();
            return true;
        }

        private boolean expect(char character) {
            if (space() >= text.length() || text.charAt(at) != character) return false;
            at++;
            return true;
        }
    }
}
