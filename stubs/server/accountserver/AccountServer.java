package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Replacement of the app's account server, which can't be had here: a small HTTP server on
 * 127.0.0.1 over a data file (stubs/server/accounts.properties) that answers the paths of
 * site.dorrano.core.Statics. Run alone with
 * {@code java stubs/server/accountserver/AccountServer.java PORT DATA_FILE}; the tests and the
 * start command run it in-process.
 */
public class AccountServer {
    private final Properties data = new Properties();
    private final HttpServer http;
    private final Map<String, Set<String>> devicesSeen = new HashMap<>();
    private final Map<String, LocalDate> firstUse = new HashMap<>();
    /** Push tokens sent to Devices/fcm, by device ID. */
    public final Map<String, String> fcmTokens = new HashMap<>();
    /** Crash reports sent to Logs/log, decoded. */
    public final List<String> crashLogs = new ArrayList<>();

    public AccountServer(int port, Reader dataFile) throws IOException {
        data.load(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Sign-in, server list and push token carry the account in a POST form, never in the address.
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        synchronized (this) {
            switch (path) {
                case "/api_url.txt":
                    body = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                    break;
                case "/Users/login":
                    body = login(form);
                    break;
                case "/server_list_v3.json":
                    body = account(form) == null ? null : serverList();
                    break;
                case "/settings.json":
                    body = "{\"supportLink\":\"" + data.getProperty("supportLink") + "\",\"websiteLink\":\""
                            + data.getProperty("websiteLink") + "\",\"telegramLink\":\"" + data.getProperty("telegramLink") + "\"}";
                    break;
                case "/Servers/update":
                    body = update(query);
                    break;
                case "/Devices/fcm":
                    body = fcm(form);
                    break;
                case "/Logs/log":
                    crashLogs.add(new String(Base64.getDecoder().decode(query.getOrDefault("log", "")), StandardCharsets.UTF_8));
                    body = "{\"status\":\"done\"}";
                    break;
                default:
                    body = null;
            }
        }
        if (body == null) {
            status = path.equals("/server_list_v3.json") ? 403 : 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The account's name when the username and password match, else null. */
    private String account(Map<String, String> form) {
        String user = form.getOrDefault("username", "");
        String password = data.getProperty("account." + user + ".password");
        return password != null && password.equals(form.get("password")) ? user : null;
    }

    private String login(Map<String, String> form) {
        String user = account(form);
        if (user == null) return "{\"Status\":\"wrong\",\"MSG\":\"wrong\"}";
        String prefix = "account." + user + ".";
        LocalDate today = LocalDate.now();
        String days = data.getProperty(prefix + "days");
        boolean first = days != null && !firstUse.containsKey(user);
        LocalDate expires = days == null ? LocalDate.parse(data.getProperty(prefix + "expires"))
                : firstUse.getOrDefault(user, today).plusDays(Integer.parseInt(days));
        if (expires.isBefore(today)) return "{\"Status\":\"expired\"}";

        Set<String> seen = devicesSeen.computeIfAbsent(user, u -> new HashSet<>(List.of(data.getProperty(prefix + "seen", "").split(","))));
        seen.remove("");
        int limit = Integer.parseInt(data.getProperty(prefix + "devices", "1"));
        String device = form.getOrDefault("deviceID", "");
        if (!seen.contains(device) && seen.size() >= limit) return "{\"Status\":\"multi\"}";
        seen.add(device);

        if (first) firstUse.put(user, today);
        String expireDate = first ? days : "\"" + expires + "\"";
        return "{\"Status\":\"" + (first ? "FirstUse" : "ok") + "\",\"ExpireDate\":" + expireDate + ",\"MultiLogin\":" + limit
                + ",\"Locked\":" + Boolean.parseBoolean(data.getProperty(prefix + "locked", "false")) + "}";
    }

    /** The server list as the app decodes it: Caesar-shifted Base64 of the JSON. */
    private String serverList() {
        StringBuilder json = new StringBuilder("{");
        for (String type : new String[]{"v2ray", "openconnect", "openvpn"}) {
            json.append('"').append(type).append("\":[");
            for (int i = 0; data.getProperty("server." + type + "." + i) != null; i++) {
                String[] server = data.getProperty("server." + type + "." + i).split(";", 4);
                String config = server[3];
                if (type.equals("v2ray")) config = caesar(base64(config), 3);
                if (type.equals("openvpn")) config = base64(config);
                json.append(i == 0 ? "" : ",").append("{\"title\":\"").append(server[0]).append("\",\"countryCode\":\"").append(server[1])
                        .append("\",\"country\":\"").append(server[2]).append("\",\"config\":\"").append(config).append("\"}");
            }
            json.append("],");
        }
        String[] defaultServer = data.getProperty("defaultServer", "v2ray;0").split(";");
        json.append("\"defaultServer\":{\"type\":\"").append(defaultServer[0]).append("\",\"index\":").append(defaultServer[1]).append("}}");
        return caesar(base64(json.toString()), 3);
    }

    private String update(Map<String, String> query) {
        int version = Integer.parseInt(query.getOrDefault("appVersionCode", "0"));
        boolean update = version < Integer.parseInt(data.getProperty("latestVersionCode", "0"));
        boolean force = version < Integer.parseInt(data.getProperty("minVersionCode", "0"));
        return "{\"Update\":" + update + ",\"ForceUpdate\":" + force + ",\"URL\":\"" + data.getProperty("updateUrl", "") + "\"}";
    }

    private String fcm(Map<String, String> form) {
        if (account(form) == null) return "{\"status\":\"refused\"}";
        fcmTokens.put(form.get("deviceID"), new String(Base64.getDecoder().decode(form.getOrDefault("fcm", "")), StandardCharsets.UTF_8));
        return "{\"status\":\"done\"}";
    }

    /** Sets a value of the data, as an edit of the data file would. */
    public synchronized void set(String key, String value) {
        data.setProperty(key, value);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String caesar(String text, int shift) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 'A' && c <= 'Z') c = (char) ('A' + (c - 'A' + shift) % 26);
            else if (c >= 'a' && c <= 'z') c = (char) ('a' + (c - 'a' + shift) % 26);
            out.append(c);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        new AccountServer(Integer.parseInt(args[0]), new FileReader(args[1], StandardCharsets.UTF_8));
        System.out.println("Account server on http://127.0.0.1:" + args[0] + "/");
    }
}
