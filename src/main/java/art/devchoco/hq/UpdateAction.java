/*
 * Runs one update step on the shared AppUpdater singleton, chosen by kind. The check stores the
 * fetched offer as pending only when its versionCode is higher than the installed one. The
 * download step reads that pending offer back, so a download can start only after a check has
 * found a newer version. Starting a download registers a Job under the updater's lock and hands it
 * to AppUpdater's executor.
 */
package art.devchoco.hq;

import android.content.Context;

import androidx.core.content.pm.PackageInfoCompat;

import app.tauri.plugin.JSObject;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * The update actions: kind 1 checks the feed and keeps an offer newer than the installed version,
 * kind 0 starts the download of the kept offer in the background. Each returns its answer.
 */
public final class UpdateAction implements Function0 {
    public final ShellPlugin plugin;
    public final int kind;
    public UpdateAction(ShellPlugin shellPlugin, int n) { plugin = shellPlugin; kind = n; }
    @Override
    public final Object invoke() {
        final AppUpdater updater = AppUpdater.INSTANCE;
        // The background job receives the application context, not the activity.
        final Context context = plugin.activity.getApplicationContext();
        switch (kind) {
            case 0: {
                UpdateOffer offer = updater.getPendingOffer();
                if (offer == null) {
                    return new JSObject().put("error", "no_offer");
                }
                // Reading and replacing the current job both happen under the updater's lock, so
                // two calls here cannot both start a job.
                synchronized (updater.getLock()) {
                    AppUpdater.Job running = updater.getCurrentJob();
                    String phase = AppUpdater.status.phase;
                    // A download of the same offer that is still running is not started twice.
                    if (running == null || !running.offer.equals(offer) || !(phase.equals("downloading") || phase.equals("verifying"))) {
                        File dir = new File(context.getCacheDir(), "hq-update");
                        dir.mkdirs();
                        // The file name carries the offer's versionCode: versionCode 2 gives
                        // hq-update-2.apk in the hq-update cache folder.
                        AppUpdater.Job job = new AppUpdater.Job(offer, new File(dir, "hq-update-" + offer.versionCode + ".apk"));
                        updater.setCurrentJob(job);
                        // Status is set to downloading before the job is queued, so the status
                        // returned just below already shows it.
                        AppUpdater.reportProgress(job, "downloading", 0L);
                        AppUpdater.executor.execute(new ActionRunnable(0, context, job));
                    }
                }
                return ShellPlugin.statusJson(context);
            }
            default: {
                UpdateOffer offer = updater.fetchOffer();
                long current;
                try {
                    current = PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
                }
                catch (Exception ex) {
                    // A failed lookup of the app's own package becomes an unchecked exception,
                    // which UpdateTask answers as unknown.
                    throw new IllegalStateException(ex);
                }
                // An equal versionCode is not newer: installed 2 with offer 2 gives available
                // false and clears any pending offer.
                boolean available = offer.versionCode > current;
                updater.setPendingOffer(available ? offer : null);
                return new JSObject().put("available", available).put("version", offer.version).put("notes", offer.notes).put("size", offer.size);
            }
        }
    }
}
