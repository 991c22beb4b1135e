/*
 * Turns web-view download requests into DownloadManager jobs that are saved to the public
 * Downloads folder. The page's user agent and the cookies stored for the URL go with the request,
 * so the server sees the same session as the web view.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.example.sriapp.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long size) {
        Context context = activity;
        // Only http and https URLs are accepted. Any other scheme gets a toast and is dropped
        // without starting a download.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(context, "Cannot download this file", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        CookieManager cookieManager = CookieManager.getInstance();
        request.addRequestHeader("Cookie", cookieManager.getCookie(url));
        // The file name is built from the URL, the Content-Disposition header and the MIME type.
        // It serves as both the notification title and the saved file's name.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(filename);
        request.setDescription("Downloading file...");
        request.allowScanningByMediaScanner();
        // The notification stays visible while the download runs and remains after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        ((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(context, "Downloading " + filename, Toast.LENGTH_SHORT).show();
    }
}
