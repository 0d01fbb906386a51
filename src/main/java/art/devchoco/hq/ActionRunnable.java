/*
 * Runs one of four actions chosen by kind, casting its two untyped arguments on entry. Kind 0
 * prepares an update APK for a job, reporting "verifying" and then "ready" through AppUpdater.
 * Kind 0 also turns each Exception into a reason string for AppUpdater.publishFailure instead of
 * letting it escape run. Kind 1 loads a URL into a WebView. Kind 2 applies a dark or light
 * system-bar setting, and any other kind opens the screen that allows installing unknown apps and
 * reports the outcome as a JSObject.
 */
package art.devchoco.hq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    /**
     * kind selects the branch in run; arg1 and arg2 must hold the types that branch casts them to,
     * or run throws ClassCastException.
     */
    public ActionRunnable(int n, Object o, Object o2) { kind = n; arg1 = o; arg2 = o2; }
    @Override
    public final void run() {
        int n = kind;
        Object o2 = arg2;
        Object o = arg1;
        switch (n) {
            case 0: {
                Context context = (Context)o;
                AppUpdater.Job job = (AppUpdater.Job)o2;
                File file = job.apkFile;
                final AppUpdater updater = AppUpdater.INSTANCE;
                try {
                    long total = job.offer.size;
                    // Reuse an already downloaded file if it still verifies.
                    if (file.isFile()) {
                        AppUpdater.reportProgress(job, "verifying", total);
                        // A null result from checkExistingFile counts as a pass, so the cached
                        // file is reported ready and nothing is downloaded.
                        if (AppUpdater.checkExistingFile(context, job) == null) {
                            AppUpdater.reportProgress(job, "ready", total);
                            return;
                        }
                        // A cached file that fails the check is removed before downloading again.
                        file.delete();
                    }
                    updater.download(job);
                    AppUpdater.reportProgress(job, "verifying", total);
                    // If finishDownload throws, "ready" is not reported and the matching catch
                    // below publishes the failure instead.
                    AppUpdater.finishDownload(context, job);
                    AppUpdater.reportProgress(job, "ready", total);
                } catch (UpdateException e) {
                    AppUpdater.publishFailure(job, e.message, e);
                } catch (IOException e2) {
                    String msg = e2.getMessage();
                    String reason;
                    // The reason is "storage" only when the message contains ENOSPC
                    // (case-sensitive) or "No space left" (any case); a null message or any other
                    // text counts as "network". For example "write failed: ENOSPC" gives
                    // "storage".
                    if (msg == null || (!StringsKt.contains(msg, "ENOSPC", false) && !StringsKt.contains(msg, "No space left", true))) {
                        reason = "network";
                    } else {
                        reason = "storage";
                    }
                    AppUpdater.publishFailure(job, reason, e2);
                } catch (Exception e3) {
                    AppUpdater.publishFailure(job, "unknown", e3);
                }
                break;
            }
            case 1: {
                final WebView webview = (WebView)o;
                webview.loadUrl((String)o2);
                break;
            }
            case 2: {
                final SystemBarArgs a = (SystemBarArgs)o;
                Invoke invoke = (Invoke)o2;
                WeakReference weakReference = SystemBars.activityRef;
                final boolean dark = a.getDark();
                // The flag goes into SystemBars' static state first; applyAppearance and
                // injectInsets take no arguments, so this order decides which state they see.
                SystemBars.darkMode = dark;
                SystemBars.applyAppearance();
                SystemBars.injectInsets();
                invoke.c();
                break;
            }
            default: {
                final ShellPlugin plugin = (ShellPlugin)o;
                Invoke invoke2 = (Invoke)o2;
                JSObject jsObject;
                try {
                    final Activity activity = plugin.activity;
                    final AppUpdater updater2 = AppUpdater.INSTANCE;
                    final Context applicationContext = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    Intent intent;
                    // API 26 and later can open the per-app unknown sources screen through a
                    // package: URI; older versions fall back to the general security settings.
                    if (Build.VERSION.SDK_INT >= 26) {
                        intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + applicationContext.getPackageName()));
                    }
                    else {
                        intent = new Intent("android.settings.SECURITY_SETTINGS");
                    }
                    activity.startActivity(intent);
                    jsObject = new JSObject().put("opened", true);
                }
                catch (Exception ex) {
                    // If startActivity throws, for example when no activity handles the intent,
                    // the caller gets {error: "settings"} instead of {opened: true}.
                    jsObject = new JSObject().put("error", "settings");
                }
                invoke2.d(jsObject);
            }
        }
    }
}
