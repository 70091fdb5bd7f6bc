// Stand-in for the CGM cloud API: per account, one list of flat JSON objects per path (GET lists and
// filters, POST adds, PUT merges by id), behind POST /login and a "token" header.
// Run: java stubs/server/CloudServer.java 8086 (tests start it on port 0).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CloudServer {
    /** A field of a flat JSON object: its name and its value as JSON text. */
    private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
    private final Map<String, String> accounts = new HashMap<>(); // token -> mobile
    private final Map<String, List<Map<String, String>>> lists = new HashMap<>(); // mobile + " " + path -> objects
    private final HttpServer http;
    private int nextId;

    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        new CloudServer(Integer.parseInt(args[0]));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1), query = exchange.getRequestURI().getRawQuery();
        Map<String, String> body = object(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String mobile = accounts.get(exchange.getRequestHeaders().getFirst("token"));
        int code = 200;
        String answer;
        if (path.equals("login")) {
            String user = text(body.get("mobile")), password = text(body.get("password"));
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                code = 400;
                answer = "{\"msg\":\"mobile and password are required\"}";
            } else {
                String token = UUID.randomUUID().toString();
                accounts.put(token, user);
                List<Map<String, String>> me = list(user, "user/me");
                if (me.isEmpty()) me.add(new HashMap<>(Map.of("phoneNumber", body.get("mobile"))));
                answer = "{\"token\":\"" + token + "\"}";
            }
        } else if (mobile == null) {
            code = 401;
            answer = "{\"msg\":\"Your login has expired, please log in again\"}";
        } else if (exchange.getRequestMethod().equals("POST")) {
            body.putIfAbsent("id", "\"" + ++nextId + "\"");
            list(mobile, path).add(body);
            answer = json(body);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            Optional<Map<String, String>> old = list(mobile, path).stream().filter(o -> Objects.equals(text(o.get("id")), text(body.get("id")))).findFirst();
            old.ifPresent(o -> o.putAll(body));
            code = old.isPresent() ? 200 : 404;
            answer = old.map(CloudServer::json).orElse("{\"msg\":\"no object with that id\"}");
        } else {
            Map<String, String> filter = object(query == null ? "" : query.replaceAll("([^&=]*)=([^&]*)", "\"$1\":\"$2\""));
            answer = list(mobile, path).stream().filter(o -> filter.entrySet().stream().allMatch(f -> text(f.getValue()).equals(text(o.get(f.getKey())))))
                    .map(CloudServer::json).collect(Collectors.joining(",", "{\"records\":[", "]}"));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private List<Map<String, String>> list(String mobile, String path) {
        return lists.computeIfAbsent(mobile + " " + path, k -> new ArrayList<>());
    }

    private static Map<String, String> object(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Matcher field = FIELD.matcher(json); field.find(); ) map.put(field.group(1), field.group(2));
        return map;
    }

    private static String json(Map<String, String> object) {
        return object.entrySet().stream().map(f -> "\"" + f.getKey() + "\":" + f.getValue()).collect(Collectors.joining(",", "{", "}"));
    }

    /** A JSON value as text: a string without its quotes (escapes kept), other values as written. */
    private static String text(String value) {
        return value != null && value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }
}
