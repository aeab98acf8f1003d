// Stand-in for the app's cloud backends (not the real services): one process on loopback that
// answers every host the app calls (the names resolve to 127.0.0.1 through the hosts file given
// to the app's JVM). HTTPS with the self-signed certificate in the key store, on 443 and on the
// customer server's 8080 and 9007. In memory; started by the tests and the README's start command.
//
// Usage: java -cp <classpath> stubs.CloudServer <keystore.p12> <password> <data dir> <outbox file>
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

    interface Handler {
        void handle(Http http, Matcher path) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void dispatch(HttpExchange exchange) {
        try {
            Http http = new Http(exchange);
            for (Route route : routes) {
                Matcher m = route.path.matcher(http.path);
                if (route.method.equals(http.method) && m.matches()) {
                    route.handler.handle(http, m);
                    return;
                }
            }
            http.reply(404, Http.obj("message", "No route for " + http.method + " " + http.path));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer had started
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        CloudServer server = new CloudServer();
        JsonObject tenants = JsonParser.parseString(Files.readString(Path.of(args[2], "tenants.json"))).getAsJsonObject();
        new AuthService(tenants, Path.of(args[3])).register(server);
        new GatewayService(tenants).register(server);
        new SbmService(Path.of(args[2], "sbm.json")).register(server);
        new ShipmentService(tenants).register(server);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int port : new int[]{443, 8080, 9007}) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", server::dispatch);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("Cloud replacement listening on 127.0.0.1:443, :8080 and :9007 (HTTPS)");
    }
}
