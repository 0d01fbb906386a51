/*
 * Holds process-wide system-bar state in static fields and applies it to the current activity and
 * web view. Both are held through weak references, so this class does not keep them alive.
 * applyAppearance sets bar icon colours from darkMode and navOverride. When active, injectInsets
 * writes safeTop and safeBottom as CSS custom properties on the page root and marks the root with
 * a data-system-bars attribute. It runs the script on the current page and, where supported, also
 * registers it to run at the start of later page loads.
 */
package art.devchoco.hq;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import kotlin.jvm.internal.Intrinsics;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

public final class SystemBars {
    public static boolean active;
    public static WeakReference activityRef = new WeakReference(null);
    public static boolean darkMode = true;
    /**
     * Starts empty, so the first injection always attempts registration.
     */
    public static String lastScript = "";
    public static boolean navOverride;
    /**
     * Handle of the registered document-start script; it is removed before a new one is added, so
     * at most one stays registered.
     */
    public static ScriptHandler scriptHandler;
    public static float safeBottom;
    public static float safeTop;
    public static WeakReference webViewRef = new WeakReference(null);

    public static void applyAppearance() {
        Activity activity = (Activity) activityRef.get();
        if (activity != null) {
            Window window = activity.getWindow();
            View decorView = activity.getWindow().getDecorView();
            int sdk = Build.VERSION.SDK_INT;
            WindowInsetsControllerCompat windowInsetsControllerCompat;
            if (sdk >= 30) {
                windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, decorView);
            } else if (sdk >= 26) {
                windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, decorView);
            } else {
                windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, decorView);
            }
            windowInsetsControllerCompat.setAppearanceLightStatusBars(!darkMode);
            // Example: with darkMode false and navOverride true, status-bar icons become
            // light-appearance while navigation-bar icons do not.
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(!darkMode && !navOverride);
        }
    }

    public static void injectInsets() {
        WebView webView;
        if (active && (webView = (WebView) webViewRef.get()) != null) {
            // Floats are joined in Java's default format, so a safeTop of 24 yields '24.0px'.
            String script = "(function(r){r.dataset.systemBars='';r.style.setProperty('--safe-top','" + safeTop + "px');r.style.setProperty('--safe-bottom','" + safeBottom + "px')})(document.documentElement)";
            // Also register the script for later page loads, replacing the previous one.
            if (!Intrinsics.areEqual(script, lastScript)) {
                if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                    ScriptHandler handler = scriptHandler;
                    if (handler != null) {
                        handler.remove();
                    }
                    // The single "*" origin rule lets the script run on pages from every origin.
                    Set set = Collections.singleton("*");
                    scriptHandler = WebViewCompat.addDocumentStartJavaScript(webView, script, set);
                    // lastScript changes only after a successful registration, so without the
                    // feature every call compares unequal yet registers nothing.
                    lastScript = script;
                }
            }
            // Runs on the page already loaded, which document-start registration does not reach,
            // even when the script has not changed.
            webView.evaluateJavascript(script, null);
        }
    }
}
