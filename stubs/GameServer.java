/*
 * Stand-in for the game server (not the real one, which is not rebuilt here). It listens on
 * localhost only, reads each POST body as name=value pairs joined by '&', prints them, and answers
 * "User=N": a new N when the request's User is 0, otherwise the same User.
 *
 * Run: java stubs/GameServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
    private static int lastUser = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("game server stand-in on http://localhost:" + port + "/");
    }

    private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : readBody(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        System.out.println(exchange.getRequestMethod() + " " + pairs);
        String user = pairs.getOrDefault("User", "0");
        if (user.equals("0"))
            user = Integer.toString(++lastUser);
        byte[] reply = ("User=" + user).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String readBody(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1; )
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }
}
