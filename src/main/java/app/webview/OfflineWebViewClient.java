/*
 * Replaces the page with a bundled offline page when the main page fails to load. Once the offline
 * page finishes loading, it passes the current Wi-Fi name to that page through setWifiName.
 * Third-party cookies are turned on for the activity's web view after every page load.
 */
package app.webview;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.sriapp.MainActivity;

public final class OfflineWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public OfflineWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures switch to the offline page. A failed image or script leaves the
        // current page in place.
        if (request.isForMainFrame()) {
            view.loadUrl("file:///android_asset/offline.html");
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.activity.webView, true);
        if (url.contains("offline.html")) {
            String wifiName = "";
            WifiManager wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // Every double quote is removed, so "Lab" becomes Lab.
                    wifiName = wifiInfo.getSSID().replace("\"", "");
                }
            }

            // escape for use inside a single-quoted JavaScript string
            String safeName = wifiName.replace("\\", "\\\\").replace("'", "\\'");
            // If Wi-Fi is off or unavailable, the name stays empty and the page receives
            // setWifiName('').
            webView.evaluateJavascript("setWifiName('" + safeName + "')", null);
        }
    }
}
