/*
 * Captive-portal stand-in for the tests and the start driver: it plays the sites the probe asks for
 * (www.yahoo.com and login.yahoo.co.jp, mapped to this machine by stubs/hosts) and the portal in
 * front of them, over HTTP on port 80 and HTTPS on port 443 with the key in stubs/portal.p12.
 * Every request that isn't for the login page (/login on localhost) is sent there as the mode says:
 * "meta" a meta refresh to the https login page, "js" a location.href page, "plain" a page with no
 * redirect, "301" or "302" a Location to the http login page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {

    static final String LOGIN = "http://localhost/login";

    public volatile String mode;
    private final HttpServer http;
    private final HttpsServer https;

    public Portal(String mode) throws Exception {
        this.mode = mode;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);

        // The trust store the tests run with is also the portal's key store.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        boolean login = host != null && host.startsWith("localhost") && ex.getRequestURI().getPath().equals("/login");
        if (login) {
            send(ex, 200, "<html><body>Portal login</body></html>");
        } else if (mode.equals("meta")) {
            send(ex, 200, "<html><head>\n<meta http-equiv=\"refresh\" content=\"0; url=https://localhost/login\"><meta charset=\"utf-8\">\n</head></html>");
        } else if (mode.equals("js")) {
            send(ex, 200, "<html><script>\nlocation.href = \"" + LOGIN + "\";\n</script></html>");
        } else if (mode.equals("plain")) {
            send(ex, 200, "<html><body>Free WiFi</body></html>");
        } else {
            ex.getResponseHeaders().set("Location", LOGIN);
            send(ex, Integer.parseInt(mode), "");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }
}
