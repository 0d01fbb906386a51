package updatehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's update host, updates.example, a server that can't be had here: an HTTPS
 * server on this machine's port 443 (which needs root) that serves the files of one folder, the
 * feed at /updates/hq/android/latest.json and the APKs it names. It answers GET and HEAD, and a
 * single byte range with 206. Its certificate for updates.example is made at start and trusted by
 * this JVM's HTTPS connections; the run's hosts file points updates.example at this machine.
 */
public class UpdateServer {
    private static final char[] PASSWORD = "update-host".toCharArray();
    protected final File folder;
    private final KeyStore keyStore;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        File store = new File(Files.createTempDirectory("update-host").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + output);
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        trust();
    }

    /** Lets this JVM's HTTPS connections trust the server's certificate (with the JDK's own TLS). */
    public void trust() throws Exception {
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    protected void handle(HttpExchange exchange) throws IOException {
        serve(exchange, new File(folder, exchange.getRequestURI().getPath()), exchange.getRequestHeaders().getFirst("Range"));
    }

    /** Answers with the file, or with the part of it that a range "bytes=START-END" names. */
    protected void serve(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int code = 200;
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=[0-9]{1,9}-[0-9]{1,9}")) {
            String[] bounds = range.substring(6).split("-");
            int start = Integer.parseInt(bounds[0]);
            int end = Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            if (start > end) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            body = Arrays.copyOfRange(body, start, end + 1);
            code = 206;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
