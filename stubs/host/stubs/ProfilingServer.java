// Stand-in for the fraud-profiling server that https://fp.example/wsv2hdr/rqst names: an HTTPS
// server on 127.0.0.1:443 (the JVM's hosts file points fp.example here; its certificate is made by
// build/resources.sh). It refuses a profile without an org id or a session ID (400) and answers
// 200 with the session ID otherwise.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ProfilingServer {
    /** The org id and session ID of each profile accepted. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String keyStore;
    private HttpsServer server;

    public ProfilingServer(String keyStore) {
        this.keyStore = keyStore;
    }

    public void start() {
        try {
            listen();
        } catch (Exception e) {
            throw new IllegalStateException("profiling server: " + e, e);
        }
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/wsv2hdr/rqst", this::profile);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void profile(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "{\"error\":\"org_id and session_id are required\"}";
        try {
            JSONObject profile = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String org = profile.optString("org_id");
            String session = profile.optString("session_id");
            if ("POST".equals(exchange.getRequestMethod()) && !org.isEmpty() && !session.isEmpty()) {
                received.add(org + " " + session);
                System.out.println("profiling server: org " + org + ", session " + session);
                status = 200;
                answer = "{\"session_id\":\"" + session + "\"}";
            }
        } catch (Exception e) {
            answer = "{\"error\":\"not JSON\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
