package art.devchoco.hq;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import updatehost.UpdateServer;

/**
 * The update host's stand-in with what only the tests need: an APK that aapt packages for the app
 * with versionCode 2, served as /hq-2.apk, a request log, a switch to ignore byte ranges, and
 * /away.apk, a redirect to another host.
 */
final class TestUpdateServer extends UpdateServer {
    static final String HOST = "https://updates.example";
    private static TestUpdateServer instance;
    final byte[] apk;
    final String apkSha256;
    volatile boolean ignoreRanges;
    final List<String> requests = new CopyOnWriteArrayList<>();

    static synchronized TestUpdateServer get() throws Exception {
        if (instance == null) {
            instance = new TestUpdateServer(Files.createTempDirectory("hq-update-server").toFile());
        }
        instance.requests.clear();
        instance.ignoreRanges = false;
        instance.trust();
        return instance;
    }

    private TestUpdateServer(File folder) throws Exception {
        super(folder);
        // An APK of the app with a newer versionCode, and 2.5 MiB of data so that it splits in parts.
        File build = Files.createTempDirectory("hq-apk").toFile();
        File assets = new File(build, "assets");
        assets.mkdirs();
        byte[] data = new byte[5 * 512 * 1024];
        new Random(7).nextBytes(data);
        Files.write(new File(assets, "data.bin").toPath(), data);
        File manifest = new File(build, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"art.devchoco.hq\" android:versionCode=\"2\" android:versionName=\"2.0\"><application/></manifest>");
        File apkFile = new File(folder, "hq-2.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apkFile.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        apk = Files.readAllBytes(apkFile.toPath());
        apkSha256 = UpdateRules.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
        new File(folder, "updates/hq/android").mkdirs();
    }

    String feedFor(long versionCode, String path, String sha256) {
        return "{\"version\":\"2.0\",\"versionCode\":" + versionCode + ",\"url\":\"" + HOST + path
                + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length + ",\"notes\":\" Faster sync\\u0007 \"}";
    }

    void feed(String json) throws IOException {
        Files.writeString(new File(folder, "updates/hq/android/latest.json").toPath(), json);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        if (path.equals("/away.apk")) {
            exchange.getResponseHeaders().add("Location", "https://elsewhere.example/hq.apk");
            exchange.sendResponseHeaders(302, -1);
        } else if (ignoreRanges) {
            serve(exchange, new File(folder, path), null);
        } else {
            super.handle(exchange);
        }
    }
}
