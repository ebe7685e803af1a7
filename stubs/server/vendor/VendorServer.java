// Stand-in for the vendor's web server (stubs/): serves the files of a data folder (in .plist files "${base}"
// becomes this server's address), checks logins at /login against the folder's users.txt ("username md5-of-password"
// a line) and records each request and each device registration posted to /registerDevice.
// Run it by itself: java stubs/server/vendor/VendorServer.java [port] [data folder]
package vendor;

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
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path data;

    public VendorServer(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            send(exchange, 200, login(form(exchange.getRequestURI().getRawQuery())));
        } else if (path.equals("/registerDevice")) {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            registrations.add(fields);
            System.out.println("Device registered: " + fields);
            send(exchange, 200, "OK");
        } else {
            Path file = data.resolve(path.substring(1)).normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                send(exchange, 404, "Not found");
                return;
            }
            byte[] body = Files.readAllBytes(file);
            if (file.toString().endsWith(".plist")) {
                body = new String(body, StandardCharsets.UTF_8).replace("${base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, body);
        }
    }

    private String login(Map<String, String> query) throws IOException {
        String login = query.get("username") + " " + query.get("password");
        for (String line : Files.readAllLines(data.resolve("users.txt"))) {
            if (line.trim().equals(login)) {
                return "<p>Welcome, " + query.get("username") + ".</p>";
            }
        }
        return "<p class=\"errortext\"><b>Incorrect username or password.</b></p>";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Vendor server at " + server.baseUrl());
    }
}
