package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the weighing data server, for running the app here (JDK HttpServer on loopback).
 * Run: java stubs/TorsatecServer.java PORT DIR USER PASSWORD
 * Every request needs Basic auth as USER:PASSWORD, else 401. GET /products, /config and /app send
 * DIR/products.json, DIR/config.json and DIR/app.apk; POST /contracts stores each body as
 * DIR/contracts/N.json.
 */
public class TorsatecServer {
    static final Map<String, String> FILES = Map.of("GET /products", "products.json",
            "GET /config", "config.json", "GET /app", "app.apk");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("TorsatecServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, final File dir, String user, String password) throws IOException {
        final String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                byte[] body = new byte[0];
                int status = 200;
                if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else if (request.equals("POST /contracts")) {
                    File contracts = new File(dir, "contracts");
                    synchronized (TorsatecServer.class) {
                        contracts.mkdirs();
                        Files.copy(exchange.getRequestBody(), new File(contracts, contracts.list().length + 1 + ".json").toPath());
                    }
                } else if (FILES.containsKey(request) && new File(dir, FILES.get(request)).isFile()) {
                    body = Files.readAllBytes(new File(dir, FILES.get(request)).toPath());
                } else {
                    status = 404;
                }
                System.out.println(request + " -> " + status);
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
