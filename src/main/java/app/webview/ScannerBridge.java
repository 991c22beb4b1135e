/*
 * Gives the page in the web view the device ID and a way to start the native barcode scanner.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import core.UiTask;

import com.example.sriapp.MainActivity;

public final class ScannerBridge {
    public final MainActivity activity;

    public ScannerBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public void startNativeScan() {
        // JavaScript interface calls arrive off the UI thread, so UiTask 14 is posted with
        // runOnUiThread.
        UiTask task = new UiTask(14, this);
        activity.runOnUiThread(task);
    }
}
