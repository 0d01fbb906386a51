/*
 * Builds the app's one WebView screen and connects it to the process lifecycle, the shared
 * SystemBars state and two activity-result launchers. Each launcher keeps one pending callback in
 * a field. A launch stores the callback, and the result handler clears it before calling it, so
 * each callback runs at most once per launch. A second launch before the first answers replaces
 * the stored callback, and the earlier one is then not called here.
 */
package art.devchoco.hq;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Shows the RustWebView with its two clients, keeps SystemBars in step with this activity and its
 * window insets, and runs the permission and activity-result requests of the chrome client.
 */
public abstract class WryActivity extends ComponentActivity {
    public static final String START_URL = "http://tauri.localhost/";
    public RustWebView webView;
    private Function1 permissionCallback;
    private Function1 resultCallback;
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> granted) -> {
        Function1 callback = permissionCallback;
        permissionCallback = null;
        if (callback != null) {
            // An empty result map, as when the request is cancelled, counts as denied; otherwise
            // every value must be true.
            callback.invoke(!granted.isEmpty() && !granted.containsValue(Boolean.FALSE));
        }
    });
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Function1 callback = resultCallback;
        resultCallback = null;
        if (callback != null) {
            callback.invoke(result);
        }
    });

    /**
     * Public and not final, so a subclass can return false to turn off WebView content debugging.
     */
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        WebView.setWebContentsDebuggingEnabled(isFeatureEnabled());
        webView = new RustWebView(this, "main");
        webView.setWebViewClient(new RustWebViewClient(this));
        webView.setWebChromeClient(new RustWebChromeClient(this));
        setContentView(webView);
        // SystemBars holds only weak references, so it does not keep a destroyed activity or view
        // alive.
        SystemBars.activityRef = new WeakReference(this);
        SystemBars.webViewRef = new WeakReference(webView);
        SystemBars.active = true;
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            float density = getResources().getDisplayMetrics().density;
            // Insets arrive in pixels and are stored in density-independent units: a 72 px top at
            // density 3.0 gives 24.0.
            SystemBars.safeTop = bars.top / density;
            SystemBars.safeBottom = bars.bottom / density;
            SystemBars.injectInsets();
            // The insets are returned unchanged, not consumed, so they keep being dispatched.
            return insets;
        });
        webView.loadUrlMainThread(START_URL);
    }

    @Override
    protected void onDestroy() {
        // Only the activity that SystemBars currently points at clears the flag, so an older
        // activity's destroy leaves a newer activity's registration in place.
        if (SystemBars.activityRef.get() == this) {
            SystemBars.active = false;
        }
        super.onDestroy();
    }

    /** Asks for the permissions; the callback gets TRUE when all of them are granted. */
    public void launchPermissionRequest(String[] permissions, Function1 callback) {
        permissionCallback = callback;
        permissionLauncher.launch(permissions);
    }

    /** Starts the intent; the callback gets its ActivityResult, or null when nothing can handle it. */
    public void launchForResult(Intent intent, Function1 callback) {
        resultCallback = callback;
        try {
            resultLauncher.launch(intent);
        }
        catch (ActivityNotFoundException ex) {
            // The callback is cleared before it is called with null, so a later result cannot call
            // it a second time.
            resultCallback = null;
            callback.invoke(null);
        }
    }
}
