/*
 * Runs one of three web-view actions, chosen by code. Code 0 opens the system Wi-Fi settings. Code
 * 1 reloads the server page when the activity reports it is online. Any other value reads the
 * connected Wi-Fi network name and passes it to the page's updateWifiInfo function. Instances are
 * plain Runnables, so whoever posts them decides which thread they run on.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.example.sriapp.MainActivity;

public final class ActionRunnable implements Runnable {
    public final ActivityHolder holder;
    public final int code;

    public ActionRunnable(ActivityHolder holder, int code) {
        this.code = code;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0: {
                Context context = this.holder.context;

                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // Failures, such as no activity handling the settings intent, are caught so
                    // the user sees a toast instead of a crash.
                    context.startActivity(intent);
                    Toast.makeText(context, "Opening Wi-Fi Settings", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Cannot open Wi-Fi settings", Toast.LENGTH_SHORT).show();
                }

                return;
            }
            case 1: {
                MainActivity activity = this.holder.activity;
                // The server URL is loaded only when the activity says it is online. Otherwise the
                // current page stays and a toast reports it.
                if (activity.isOnline()) {
                    activity.webView.loadUrl(activity.serverUrl);
                } else {
                    Toast.makeText(this.holder.context, "Still offline", Toast.LENGTH_SHORT).show();
                }

                return;
            }
            default: {
                String ssid = "";
                MainActivity activity = this.holder.activity;

                try {
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The name stays empty when Wi-Fi is off or the manager or connection info is
                    // missing.
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            ssid = wifiInfo.getSSID();
                            // Android reports a UTF-8 SSID wrapped in double quotes, so "Home"
                            // becomes Home. A name that lacks either quote is kept as it is.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error leaves the name empty, so the page still receives a call, with an
                    // empty string.
                    ssid = "";
                }

                String finalSsid = ssid != null ? ssid : "";
                // escape for use inside a single-quoted JavaScript string
                String escapedSsid = finalSsid.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled first, so the backslash added before a quote is not
                // doubled again. For example, O'Neil produces updateWifiInfo('O\'Neil'), and a
                // trailing backslash cannot end the literal early.
                String jsCall = "javascript:updateWifiInfo('" + escapedSsid + "')";
                activity.webView.evaluateJavascript(jsCall, null);
                return;
            }
        }
    }
}
