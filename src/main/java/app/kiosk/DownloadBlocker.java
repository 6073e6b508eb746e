/*
 * Download hook whose only action is an info log line, leaving out the URL, type and size it
 * receives.
 */
package app.kiosk;

import android.util.Log;
import android.webkit.DownloadListener;

// Downloads are never started, only logged.
public final class DownloadBlocker implements DownloadListener {
    @Override public void onDownloadStart(String url, String agent, String disposition,
                                                 String mime, long length) {
        Log.i("BoulesKiosk", "download blocked");
    }
}
