// Stand-in for the CGM cloud API (the real service can't be had here). Keeps, per account, one list of
// flat JSON objects per path: GET lists them as {"records": [...]} (query parameters filter by equal
// fields), POST appends (with an id when the object has none), PUT merges into the object with the same
// id. POST /login {"mobile","password"} answers {"token"}; any other request needs a known "token" header,
// else HTTP 401 {"msg"}. Run: java stubs/server/CloudServer.java 8086 (tests start it on port 0).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
        System.out.println("cloud server on port " + new CloudServer(Integer.parseInt(args[0])).port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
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
                if (me.isEmpty()) me.add(new LinkedHashMap<>(Map.of("phoneNumber", body.get("mobile"))));
                answer = "{\"token\":\"" + token + "\"}";
            }
        } else if (mobile == null) {
            code = 401;
            answer = "{\"msg\":\"Your login has expired, please log in again\"}";
        } else {
            List<Map<String, String>> objects = list(mobile, path);
            switch (exchange.getRequestMethod()) {
                case "GET" -> {
                    Map<String, String> filter = query(exchange.getRequestURI().getRawQuery());
                    answer = objects.stream().filter(o -> filter.entrySet().stream().allMatch(f -> f.getValue().equals(text(o.get(f.getKey())))))
                            .map(CloudServer::json).collect(Collectors.joining(",", "{\"records\":[", "]}"));
                }
                case "POST" -> {
                    body.putIfAbsent("id", "\"" + ++nextId + "\"");
                    objects.add(body);
                    answer = json(body);
                }
                case "PUT" -> {
                    Optional<Map<String, String>> old = objects.stream().filter(o -> Objects.equals(text(o.get("id")), text(body.get("id")))).findFirst();
                    old.ifPresent(o -> o.putAll(body));
                    code = old.isPresent() ? 200 : 404;
                    answer = old.map(CloudServer::json).orElse("{\"msg\":\"no object with that id\"}");
                }
                default -> {
                    code = 405;
                    answer = "{\"msg\":\"method not allowed\"}";
                }
            }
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

    private static Map<String, String> query(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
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
