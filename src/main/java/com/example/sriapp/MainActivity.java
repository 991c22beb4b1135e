/*
 * Hosts the web app in a full-screen WebView. At creation it reads the server URL from
 * preferences, installs the page, chrome and download clients plus three JavaScript bridges, and
 * loads either the server or a bundled offline page depending on connectivity. File picks and
 * native scans come back through onActivityResult, keyed by request codes 1001 and 1003.
 * filePathCallback and cameraImageUri are never set in this class; they are filled from outside
 * before a 1001 request and consumed here. Results reach the page either through that callback or
 * as a JavaScript call.
 */
package com.example.sriapp;

import app.webview.ActivityHolder;
import app.webview.DeviceInfoBridge;
import app.webview.DownloadHandler;
import app.webview.FileChooserChromeClient;
import app.webview.OfflineWebViewClient;
import app.webview.ScannerBridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
    public WebView webView;
    public String serverUrl;
    public ValueCallback<Uri[]> filePathCallback;
    public Uri cameraImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the built-in address when no server_url has been saved in the private
        // settings preferences.
        this.serverUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("server_url", "https://10.32.2.5");

        WebView webView = new WebView(this);
        this.webView = webView;
        // JavaScript and DOM storage must be on for the page to run and for the bridges added
        // below to be reachable.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new OfflineWebViewClient(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        webView.addJavascriptInterface(new DeviceInfoBridge(this), "DeviceInfo");
        webView.addJavascriptInterface(new ScannerBridge(this), "NativeScanner");
        webView.addJavascriptInterface(new ActivityHolder(this), "Android");
        setContentView(webView);

        // Connectivity is checked only once, at creation; without an active connected network the
        // bundled offline page is loaded instead of the server.
        webView.loadUrl(isOnline() ? this.serverUrl : "file:///android_asset/offline.html");
    }

    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isIndustrialDevice() {
        // String.valueOf turns a null manufacturer into the text "null", so matches never sees
        // null; the (?i) flag makes the listed names match in any letter case.
        return String.valueOf(Build.MANUFACTURER).matches("(?i).*(zebra|honeywell|datalogic|urovo|newland|chainway|sunmi|cipherlab).*");
    }

    public File createImageFile() throws IOException {
        // Creates a uniquely named IMG_*.jpg in the app-specific external Pictures directory; if
        // that directory is unavailable and null is passed, createTempFile falls back to the
        // system temp directory.
        return File.createTempFile("IMG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    public static void openFilePicker(MainActivity activity, String mimeType, boolean multiple) {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(mimeType);
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // onActivityResult matches request code 1001 to deliver the picked files to
        // filePathCallback.
        activity.startActivityForResult(picker, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Files are delivered only when a page callback is waiting; a 1001 result that arrives
        // with no callback is ignored.
        if (requestCode == 1001 && this.filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // A multiple selection arrives as ClipData and takes precedence over getData; a
                // camera capture returns no data, so the pre-created cameraImageUri is the last
                // fallback.
                ClipData clip = data != null ? data.getClipData() : null;
                if (clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int index = 0; index < results.length; ++index) {
                        results[index] = clip.getItemAt(index).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (this.cameraImageUri != null) {
                    results = new Uri[]{this.cameraImageUri};
                }
            }
            // A null array, on cancel or an empty result, tells the WebView that no file was
            // chosen. The callback must be answered exactly once, so it is cleared afterwards.
            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        } else if (requestCode == 1003 && resultCode == RESULT_OK && data != null) {
            String value = data.getStringExtra(ScannerActivity.EXTRA_RESULT);
            // Backslashes are escaped before quotes so the escapes added for quotes are not
            // doubled; it's becomes it\'s inside the single-quoted JavaScript string.
            String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
            this.webView.evaluateJavascript("onScanResult('" + escaped + "')", null);
        }
    }
}
