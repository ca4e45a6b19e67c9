/*
 * Log-server stand-in for the tests and the start driver: on localhost:8080/log, the address
 * PostLog names, it takes each posted rogue-log line, keeps it in lines and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServer {

    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/log", ex -> {
            lines.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
