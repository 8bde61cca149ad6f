package com.qualadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the servers this app talks to and that can't be had here: the product's API, the
 * messaging service and the 3-D SDK's services. One small HTTP server on 127.0.0.1 that keeps real
 * state in memory; each service is a handler registered under its own path. The app reaches it
 * through the {@code server_root} setting (string resource, overridable by the default shared
 * preference of the same name).
 */
public class StandInServer {

    public static final String SETTING_SERVER_ROOT = "server_root";

    private final HttpServer mServer;
    private final MessagingService mMessaging = new MessagingService();
    private final ProductApiService mProductApi = new ProductApiService();

    public StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Services register here, each under its own path.
        HumanKitService.register(mServer);
        mServer.createContext("/carnival/", mMessaging);
        mServer.createContext("/api/v3/", mProductApi);
    }

    public StandInServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public MessagingService getMessaging() {
        return mMessaging;
    }

    public ProductApiService getProductApi() {
        return mProductApi;
    }

    public String getRoot() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer server = new StandInServer(port);
        server.getProductApi().load(java.nio.file.Paths.get(args.length > 1 ? args[1] : "src/main/assets/content.json"));
        server.start();
        System.out.println("Stand-in server on " + server.getRoot());
    }
}
