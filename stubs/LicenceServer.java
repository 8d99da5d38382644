/*
 * STAND-IN for the licence (subscription) server that Handson asks when the JAD has a
 * Subscription-URL. It is not the real server and it always refuses: every request gets the
 * body "X", which Handson.login reads as a refused licence, so the game shows its licence
 * refused screen. No key or setting makes it accept.
 *
 * Usage: java stubs/LicenceServer.java <port>     (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] refusal = "X".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        server.start();
        System.out.println("licence stand-in refusing on 127.0.0.1:" + server.getAddress().getPort());
    }
}
