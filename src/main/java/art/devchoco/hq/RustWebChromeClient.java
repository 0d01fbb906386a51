/*
 * Connects the WebView's chrome events to native dialogs and to WryActivity's permission and
 * activity-result launchers. The three JavaScript dialog handlers each build an AlertDialog and
 * pass the JsResult to listener objects, which are told apart by an int kind. File choosing and
 * the page's media and location requests go through context.launchPermissionRequest or
 * context.launchForResult. Their outcome therefore arrives later in a callback object, not in the
 * handler's return value.
 */
package art.devchoco.hq;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * JavaScript dialogs, the file chooser (with camera capture), and the page's geolocation, camera
 * and microphone requests, each answered after the app's own permission request.
 */
public final class RustWebChromeClient extends WebChromeClient {
    /**
     * Shared by all instances and incremented once for each construction.
     */
    public static int instanceCount;
    public final WryActivity context;

    public RustWebChromeClient(WryActivity activity) {
        instanceCount++;
        this.context = activity;
    }

    /**
     * Returning true tells the WebView that the app shows the dialog itself, so the page waits
     * until the listeners answer the JsResult.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 0))
                .setOnCancelListener(new CancelDialogListener(result, 0)).show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 2))
                .setOnCancelListener(new CancelDialogListener(result, 1)).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts out holding the page's default value, so the user sees it and can edit
        // it.
        EditText input = new EditText(context);
        input.setText(defaultValue);
        new AlertDialog.Builder(context).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 3))
                .setOnCancelListener(new CancelDialogListener(result, 2)).show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only MODE_OPEN_MULTIPLE allows several files; every other mode counts as a single pick.
        boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // Capture needs the camera permission first, so nothing is launched here. The
        // FileChooserCallback receives the grant outcome together with this client, the page's
        // callback and the params.
        if (params.isCaptureEnabled()) {
            context.launchPermissionRequest(new String[] {"android.permission.CAMERA"}, new FileChooserCallback(this, callback, params, multiple));
        }
        else {
            launchFileChooser(callback, params, multiple);
        }
        return true;
    }

    /**
     * Launches either the camera, writing into a new cache file, or the chooser intent built from
     * the page's params. Both paths reach the page's callback only through the result callback
     * objects they pass along.
     */
    public final void launchFileChooser(ValueCallback callback, FileChooserParams params, boolean multiple) {
        if (params.isCaptureEnabled()) {
            // The picture goes to a file in the cache that the camera app writes through the
            // FileProvider.
            File dir = new File(context.getCacheDir(), "camera");
            dir.mkdirs();
            // The name carries the current time in milliseconds (capture-<millis>.jpg), so each
            // capture gets its own file. getUriForFile throws if no provider with this authority
            // covers that cache folder.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(dir, "capture-" + System.currentTimeMillis() + ".jpg"));
            // Both grant flags let the camera app write the picture into the URI and read it back.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.launchForResult(intent, new MediaPermissionCallback(0, uri, callback));
        }
        else {
            Intent intent = params.createIntent();
            if (multiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The int passed to FileChooserResultCallback follows the same choice: 1 when several
            // files are allowed, 0 otherwise.
            context.launchForResult(intent, new FileChooserResultCallback(callback, multiple ? 1 : 0));
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Asks for fine and coarse location together. The page's callback and origin are handed to
        // GeolocationCallback, which deals with the outcome.
        context.launchPermissionRequest(new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, new GeolocationCallback(callback, origin, this));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Keeps only camera and microphone resources, each paired with the Android permission it
        // needs, and drops every other resource.
        List<String> resources = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                resources.add(resource);
                permissions.add("android.permission.CAMERA");
            }
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                resources.add(resource);
                permissions.add("android.permission.RECORD_AUDIO");
            }
        }
        // A request with neither resource is denied at once, so no permission dialog is shown for
        // it.
        if (resources.isEmpty()) {
            request.deny();
            return;
        }
        // The two arrays are built in step, one permission for each kept resource, so index i of
        // one matches index i of the other.
        context.launchPermissionRequest(permissions.toArray(new String[0]), new MediaPermissionCallback(1, request, resources.toArray(new String[0])));
    }
}
