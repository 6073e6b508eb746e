/*
 * WebView browser-side hooks for the kiosk page: location requests are refused, camera access is
 * granted only to the home origin, and pop-up windows and file pickers are refused. When the app
 * lacks the Android camera permission, the web request is parked in the activity's
 * pendingWebPermission while the system prompt runs.
 */
package app.kiosk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import uk.co.gartarix.kiosk.KioskActivity;

public final class KioskChromeClient extends WebChromeClient {
    public final KioskActivity activity;
    public KioskChromeClient(KioskActivity a) { activity = a; }

    // Geolocation is always refused.
    @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                                    GeolocationPermissions.Callback callback) {
        // These arguments deny without remembering the answer, so each later prompt is refused
        // again.
        callback.invoke(origin, false, false);
    }

    // Only the home origin may use the camera, and only for video capture.
    @Override public void onPermissionRequest(PermissionRequest request) {
        KioskActivity a = activity;
        String[] res = request.getResources();
        // A request for anything besides exactly one video resource, such as camera plus
        // microphone, is denied whole.
        if (res.length == 1 && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res[0])
                && a.homeUrl != null
                && KioskPolicy.isSameOrigin(a.homeUrl, request.getOrigin())) {
            if (a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                request.grant(res);
            } else { // keep the request until the system permission prompt is answered
                // Only one request is parked at a time; a previous one is denied so it isn't left
                // unanswered.
                if (a.pendingWebPermission != null) a.pendingWebPermission.deny();
                a.pendingWebPermission = request;
                // 7 is the request code the permission result comes back with.
                a.requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
            }
        } else {
            request.deny();
        }
    }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only the parked request is dropped; any other cancellation leaves it in place.
        if (request == activity.pendingWebPermission) activity.pendingWebPermission = null;
    }

    // No new windows.
    @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user,
                                                   Message msg) { return false; }

    // No file picker.
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                      FileChooserParams p) {
        return false;
    }
}
