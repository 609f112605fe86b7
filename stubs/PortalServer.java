/*
 * Stand-in for the portal server, which is not available: a plain HTTP server on localhost that
 * serves the launcher's page format (one item a line, fields split by '|'; see README). It keeps
 * the community's messages in memory. Run it with: java stubs/PortalServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalServer {

    private static final List<String[]> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalServer::handle);
        server.start();
        System.out.println("portal stand-in on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String page;
        switch (exchange.getRequestURI().getPath()) {
            case "/help":
                page = "text|Help\ntext|Spin the rotor pair with any key and pop every balloon before the time runs out.\n";
                break;
            case "/community":
                page = community(params.get("author"));
                break;
            case "/latest":
                page = latest();
                break;
            case "/post":
                String name = params.getOrDefault("name", "").trim();
                String message = params.getOrDefault("message", "").trim();
                if (message.isEmpty()) {
                    page = "text|A message must not be empty.\n" + community(null);
                } else {
                    synchronized (messages) {
                        messages.add(new String[] {name.isEmpty() ? "anonymous" : clean(name), clean(message)});
                    }
                    page = community(null);
                }
                break;
            case "/login":
                String user = params.getOrDefault("user", "");
                String password = params.getOrDefault("password", "");
                if (user.isEmpty() || password.isEmpty()) {
                    page = "text|Login refused: user and password must not be empty.\n";
                } else {
                    String token = Integer.toHexString((user + ":" + password).hashCode());
                    page = "account|" + clean(user) + "|" + clean(password) + "|" + token + "\ntext|Logged in as " + clean(user) + ".\n";
                }
                break;
            default:
                page = "text|No such page: " + clean(exchange.getRequestURI().getPath()) + "\n";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The message list, only the author's messages when an author is given. */
    private static String community(String author) {
        StringBuilder page = new StringBuilder("text|Community\n");
        synchronized (messages) {
            List<String[]> shown = new ArrayList<>();
            for (String[] m : messages) {
                if (author == null || author.isEmpty() || m[0].equals(author)) {
                    shown.add(m);
                }
            }
            page.append("text|").append(shown.size()).append(shown.size() == 1 ? " message\n" : " messages\n");
            for (String[] m : shown) {
                page.append("text|").append(m[0]).append(": ").append(m[1]).append('\n');
            }
        }
        page.append("link|get|latest|Latest message\n");
        page.append("form|post|post\nfield|name|Name\nfield|message|Message\nsubmit|Send\n");
        page.append("form|get|community\nfield|author|Author\nsubmit|Filter\n");
        return page.toString();
    }

    private static String latest() {
        synchronized (messages) {
            if (messages.isEmpty()) {
                return "text|No messages yet.\n";
            }
            String[] m = messages.get(messages.size() - 1);
            return "text|Latest: " + m[0] + ": " + m[1] + "\n";
        }
    }

    /** Keeps a value on one line and out of the field separator. */
    private static String clean(String value) {
        return value.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            query = bytes.toString(StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
