package art.devchoco.hq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The update host for the tests: an HTTPS server on 127.0.0.1:443 with a certificate for
 * updates.example that this JVM trusts. It serves the feed and an APK that aapt packages for the
 * app with versionCode 2, answering byte ranges unless told to ignore them.
 */
final class UpdateServer {
    static final String HOST = "https://updates.example";
    private static UpdateServer instance;
    final byte[] apk;
    final String apkSha256;
    volatile String feed = "";
    volatile boolean ignoreRanges;
    final List<String> requests = new CopyOnWriteArrayList<>();

    static synchronized UpdateServer get() throws Exception {
        if (instance == null) {
            instance = new UpdateServer();
        }
        instance.requests.clear();
        instance.ignoreRanges = false;
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(instance.keyStore);
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return instance;
    }

    private final KeyStore keyStore;

    private UpdateServer() throws Exception {
        File dir = Files.createTempDirectory("hq-update-server").toFile();
        File store = new File(dir, "server.p12");
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret");
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        // An APK of the app with a newer versionCode, and 2.5 MiB of data so that it splits in parts.
        File assets = new File(dir, "assets");
        assets.mkdirs();
        byte[] data = new byte[5 * 512 * 1024];
        new Random(7).nextBytes(data);
        Files.write(new File(assets, "data.bin").toPath(), data);
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"art.devchoco.hq\" android:versionCode=\"2\" android:versionName=\"2.0\"><application/></manifest>");
        File apkFile = new File(dir, "hq.apk");
        run("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apkFile.getPath());
        apk = Files.readAllBytes(apkFile.toPath());
        apkSha256 = UpdateRules.toHex(MessageDigest.getInstance("SHA-256").digest(apk));

        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, "secret".toCharArray());
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    String feed(long versionCode, String path, String sha256) {
        return "{\"version\":\"2.0\",\"versionCode\":" + versionCode + ",\"url\":\"" + HOST + path
                + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length + ",\"notes\":\" Faster sync\\u0007 \"}";
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        byte[] body;
        int code = 200;
        if (path.endsWith("latest.json")) {
            body = feed.getBytes("UTF-8");
        } else if (path.equals("/away.apk")) {
            exchange.getResponseHeaders().add("Location", "https://elsewhere.example/hq.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (path.endsWith(".apk")) {
            body = apk;
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null && !ignoreRanges) {
                String[] bounds = range.substring(6).split("-");
                int start = Integer.parseInt(bounds[0]);
                int end = Integer.parseInt(bounds[1]);
                body = java.util.Arrays.copyOfRange(apk, start, end + 1);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
                code = 206;
            }
        } else {
            body = new byte[0];
            code = 404;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
