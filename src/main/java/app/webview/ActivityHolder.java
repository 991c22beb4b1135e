/*
 * Exposes three no-argument calls to page JavaScript (MainActivity registers it as "Android") and
 * turns each into an ActionRunnable carrying action code 0, 1 or 2, run on the activity's UI
 * thread.
 */
package app.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.example.sriapp.MainActivity;

public final class ActivityHolder {
    public final Context context;
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.context = activity;
        this.activity = activity;
    }

    @JavascriptInterface
    public void openWifiSettings() {
        // JavascriptInterface methods are called on a WebView background thread, so the work is
        // posted to the UI thread instead of being done here.
        this.activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    @JavascriptInterface
    public void retryConnection() {
        this.activity.runOnUiThread(new ActionRunnable(this, 1));
    }

    @JavascriptInterface
    public void refreshWifiInfo() {
        this.activity.runOnUiThread(new ActionRunnable(this, 2));
    }
}
