/*
 * Drives the app's updater under Robolectric against a local test update server. Each test feeds
 * the server a JSON update feed, calls the update commands through the shell plugin, and reads
 * back the JSON answer or the updater singleton's state. Tests share AppUpdater.INSTANCE and the
 * static AppUpdater.status, so setUp resets them before every test. Some tests call the job, range
 * and checkpoint methods directly to build a half-finished download that a real run would leave
 * behind.
 */
package art.devchoco.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    private TestUpdateServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        server = TestUpdateServer.get();
        // Version code 2 at /hq-2.apk with the served APK's real hash, so a check offers an update
        // whose bytes pass the size and hash checks.
        server.feed(server.feedFor(2, "/hq-2.apk", server.apkSha256));
        // The singleton keeps its offer, job and status across tests, so each is cleared here or a
        // leftover offer or running job would change the next test's answers.
        AppUpdater.INSTANCE.setPendingOffer(null);
        AppUpdater.INSTANCE.setCurrentJob(null);
        AppUpdater.status = new UpdateStatus("idle", 0L, 0L, "");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Answers come back as text with a "resolved " or rejection prefix; anything but resolved
     * fails here with the whole answer as the message.
     */
    private JSONObject call(String command) throws Exception {
        String answer = Host.call("shell", command, "{}");
        assertTrue(answer, answer.startsWith("resolved "));
        return new JSONObject(answer.substring("resolved ".length()));
    }

    /**
     * Polls every 100 ms until the phase is error or ready, or 60 s pass; on timeout it still
     * returns the last status, so the caller's phase assertion reports the hang.
     */
    private JSONObject downloadUntilDone() throws Exception {
        assertEquals("downloading", call("updateDownload").getString("phase"));
        long deadline = System.currentTimeMillis() + 60_000;
        JSONObject status = call("updateStatus");
        while (!status.getString("phase").equals("error") && !status.getString("phase").equals("ready") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            status = call("updateStatus");
        }
        return status;
    }

    @Test
    public void checkOffersANewerVersion() throws Exception {
        JSONObject answer = call("updateCheck");
        assertTrue(answer.getBoolean("available"));
        assertEquals("2.0", answer.getString("version"));
        assertEquals("Faster sync", answer.getString("notes"));
        assertEquals(server.apk.length, answer.getLong("size"));
        assertEquals(2L, AppUpdater.INSTANCE.getPendingOffer().versionCode);

        // A feed whose version code is only 1 must not count as newer than the installed app.
        server.feed(server.feedFor(1, "/hq-1.apk", server.apkSha256));
        assertFalse(call("updateCheck").getBoolean("available"));
        // A feed with a version but no code, URL, hash or size is refused with error "feed".
        server.feed("{\"version\":\"2.0\"}");
        assertEquals("feed", call("updateCheck").getString("error"));
    }

    @Test
    public void downloadInRangesEndsAtThePackageCheckAfterSizeAndHash() throws Exception {
        call("updateCheck");
        JSONObject status = downloadUntilDone();
        assertEquals("error", status.getString("phase"));
        // No APK here carries the app's signing key: the download passes size and hash and ends at
        // the package or certificate check.
        assertTrue(status.getString("error"), status.getString("error").matches("package|signature"));
        assertEquals(server.apk.length, status.getLong("done"));
        assertTrue(server.requests.toString(), server.requests.contains("HEAD /hq-2.apk"));
        // One HEAD, then exactly two ranged GETs, so the file is expected to be fetched as two
        // ranges.
        assertTrue(server.requests.toString(), server.requests.stream().filter(r -> r.startsWith("GET /hq-2.apk bytes=")).count() == 2);
    }

    @Test
    public void aWrongHashIsRefused() throws Exception {
        // Well-formed 64-digit hash that differs from the APK's, so the download runs to the end
        // and fails only at the hash check.
        server.feed(server.feedFor(2, "/hq-2.apk", "0".repeat(64)));
        call("updateCheck");
        assertEquals("hash", downloadUntilDone().getString("error"));
        assertFalse(new File(activity.getCacheDir(), "hq-update/hq-2.apk.part").exists());
    }

    @Test
    public void aServerThatIgnoresRangesGetsOnePlainRequest() throws Exception {
        server.ignoreRanges = true;
        call("updateCheck");
        assertTrue(downloadUntilDone().getString("error").matches("package|signature"));
        // With ranges ignored by the server, the updater is expected to fall back to one GET with
        // no Range header.
        assertTrue(server.requests.toString(), server.requests.contains("GET /hq-2.apk"));
    }

    @Test
    public void downloadResumesFromTheStateFile() throws Exception {
        call("updateCheck");
        UpdateOffer offer = AppUpdater.INSTANCE.getPendingOffer();
        File dir = new File(activity.getCacheDir(), "hq-update");
        dir.mkdirs();
        // Builds by hand the job state a half-finished download leaves: first range fetched,
        // progress counts checkpointed to the state file.
        AppUpdater.Job job = new AppUpdater.Job(offer, new File(dir, "hq-update-2.apk"));
        long[] counts = AppUpdater.INSTANCE.preallocateFile(job, 2);
        AppUpdater.INSTANCE.downloadRange(job, UpdateRules.splitRanges(2, offer.size).get(0), 0, 2, new AtomicLongArray(2), new AtomicBoolean());
        // Marks range 0 as fully done; splitRanges(2, size) makes range 0 run from 0 to size/2 -
        // 1, e.g. size 1000 gives 0-499 done.
        counts[0] = offer.size / 2;
        AppUpdater.INSTANCE.checkpointProgress(job, new AtomicLongArray(counts));
        server.requests.clear();
        AppUpdater.INSTANCE.download(job);
        // Only the unfinished second range is requested, e.g. size 1000 gives "bytes=500-999".
        assertEquals(java.util.List.of("GET /hq-2.apk bytes=" + offer.size / 2 + "-" + (offer.size - 1)), server.requests);
        // The hash of the finished part file proves the resumed bytes landed at the right offsets.
        assertEquals(offer.sha256, UpdateRules.calculateSha256(new java.io.FileInputStream(job.getPartFile())));
    }

    @Test
    public void aRedirectToAnotherHostIsRefused() throws Exception {
        try {
            // An AssertionError is an Error, not an Exception, so the throw below escapes the
            // catch; any other exception type fails the cast to UpdateException.
            AppUpdater.INSTANCE.openConnection(TestUpdateServer.HOST + "/away.apk", null, "GET");
            throw new AssertionError("followed the redirect");
        } catch (Exception e) {
            assertEquals("untrusted", ((UpdateException) e).message);
        }
    }

    @Test
    public void installAnswersNotReadyThenAsksForThePermission() throws Exception {
        assertEquals("not_ready", call("updateInstall").getString("error"));
        call("updateCheck");
        AppUpdater.Job job = new AppUpdater.Job(AppUpdater.INSTANCE.getPendingOffer(), new File(activity.getCacheDir(), "hq-update/hq-update-2.apk"));
        AppUpdater.INSTANCE.setCurrentJob(job);
        // Marks the job ready without writing its file, so install passes the ready check and
        // stops at the next one.
        AppUpdater.reportProgress(job, "ready", job.offer.size);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("install_not_allowed", call("updateInstall").getString("error"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the unwritten file fails the size check, and the updater's
        // phase turns to error.
        assertEquals("size", call("updateInstall").getString("error"));
        assertEquals("error", call("updateStatus").getString("phase"));
    }

    @Test
    public void openInstallSettingsOpensThisAppsScreen() throws Exception {
        assertTrue(call("updateOpenInstallSettings").getBoolean("opened"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.getAction());
        assertEquals("package:art.devchoco.hq", intent.getDataString());
    }

    @Test
    public void startPrunesOldAndForeignUpdateFiles() throws Exception {
        File dir = new File(activity.getCacheDir(), "hq-update");
        dir.mkdirs();
        // Version 5 and its state file are kept; installed version 1, a 15-day-old part file and a
        // foreign name are expected to be pruned.
        File newer = touch(dir, "hq-update-5.apk", 0);
        File state = touch(dir, "hq-update-5.state", 0);
        File installed = touch(dir, "hq-update-1.apk", 0);
        File stale = touch(dir, "hq-update-9.apk.part", 15);
        File foreign = touch(dir, "notes.txt", 0);
        ((HqApplication) RuntimeEnvironment.getApplication()).onCreate();
        long deadline = System.currentTimeMillis() + 10_000;
        // Pruning may finish off this thread, so the test polls for up to 10 s before asserting.
        while ((installed.exists() || stale.exists() || foreign.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(installed.exists() || stale.exists() || foreign.exists());
        assertTrue(newer.exists() && state.exists());
    }

    /**
     * Creates an empty file and backdates its modification time by whole days; the long literal
     * keeps the product from overflowing an int, since 25 days would already be 2,160,000,000 ms.
     */
    private static File touch(File dir, String name, int daysOld) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L);
        return file;
    }
}
