/*
 * Exposes read-only device details to JavaScript in the web view. Each method marked with
 * JavascriptInterface can be called from the page.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.example.sriapp.MainActivity;

public final class DeviceInfoBridge {
    public final MainActivity activity;

    public DeviceInfoBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getManufacturer() {
        String m = Build.MANUFACTURER;
        // Null build fields become "unknown" so the page always receives a string.
        return m != null ? m : "unknown";
    }

    @JavascriptInterface
    public String getModel() {
        String m = Build.MODEL;
        return m != null ? m : "unknown";
    }

    @JavascriptInterface
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        // Returns the Settings.Secure ANDROID_ID string for this device.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public boolean isIndustrialDevice() {
        return MainActivity.isIndustrialDevice();
    }

    @JavascriptInterface
    public String getDeviceCategory() {
        // The category comes straight from MainActivity.isIndustrialDevice.
        return this.isIndustrialDevice() ? "INDUSTRIAL" : "CONSUMER";
    }
}
