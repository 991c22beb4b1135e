/*
 * Serves the web page's file inputs. It stores the page's ValueCallback on MainActivity, then
 * chooses a route from the accepted MIME types. Image-only inputs get a chooser that combines a
 * document picker with a camera capture, or a permission request if camera or media access is
 * missing. PDF inputs and all other inputs go to MainActivity.openFilePicker. No files are
 * returned here: filePathCallback and cameraImageUri stay on MainActivity for later use. The class
 * also grants web permission requests only to the configured server's origin.
 */
package app.webview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.sriapp.MainActivity;

import java.io.File;
import java.io.IOException;

public final class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        MainActivity activity = this.activity;
        ValueCallback previousCallback = activity.filePathCallback;
        if (previousCallback != null) {
            // A callback still pending from an earlier chooser is answered with null, which
            // cancels it, so the page's earlier request ends before the new callback replaces it.
            previousCallback.onReceiveValue(null);
        }

        activity.filePathCallback = valueCallback;
        boolean isMulti = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        String[] types = fileChooserParams.getAcceptTypes();
        boolean isImage = false;
        boolean isPdf = false;
        // Any accept type that contains image or pdf sets the matching flag. For example,
        // [image/png, application/pdf] sets both, which sends the input to the PDF picker.
        for (int index = 0; index < types.length; ++index) {
            String type = types[index];
            if (type != null) {
                isImage = isImage || type.contains("image");
                isPdf = isPdf || type.contains("pdf");
            }
        }

        if (isImage && !isPdf) {
            int sdk = Build.VERSION.SDK_INT;
            // Android 13 replaced storage read access with READ_MEDIA_IMAGES, so the permission
            // pair to check depends on the SDK level. Both permissions in the pair must be
            // granted.
            boolean granted = sdk >= Build.VERSION_CODES.TIRAMISU
                    ? ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Intent camera = null;

                try {
                    // If the image file cannot be created, the chooser still opens, only without
                    // the camera entry.
                    File photo = activity.createImageFile();
                    // The camera app writes through a FileProvider URI whose authority is the
                    // package name plus ".provider". The URI is kept on the activity so it
                    // outlives this call.
                    activity.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
                    camera = new Intent("android.media.action.IMAGE_CAPTURE");
                    camera.putExtra("output", activity.cameraImageUri);
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (IOException e) {
                    // continue without the camera option
                }

                Intent picker = new Intent("android.intent.action.OPEN_DOCUMENT");
                picker.addCategory("android.intent.category.OPENABLE");
                picker.setType("image/*");
                // ALLOW_MULTIPLE follows the page's MODE_OPEN_MULTIPLE setting.
                picker.putExtra("android.intent.extra.ALLOW_MULTIPLE", isMulti);
                picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                picker.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                Intent chooser = new Intent("android.intent.action.CHOOSER");
                chooser.putExtra("android.intent.extra.INTENT", picker);
                if (camera != null) {
                    // The camera intent appears as an extra choice next to the document picker.
                    chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{camera});
                }
                activity.startActivityForResult(chooser, 1001);
                return true;
            }

            // Without both permissions, they are requested with code 1002 and no chooser opens.
            // filePathCallback stays stored, and this method does not answer it.
            ActivityCompat.requestPermissions(activity,
                    sdk >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES"}
                    : new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"}, 1002);
            return true;
        }

        // PDF takes priority over image when both appear. Any input with neither flag allows every
        // type.
        if (isPdf) {
            MainActivity.openFilePicker(activity, "application/pdf", isMulti);
            return true;
        }

        MainActivity.openFilePicker(activity, "*/*", isMulti);
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // An authority includes both host and port, so an origin on the same host but a different
        // port is denied. A granted request receives every resource it asked for.
        if (Uri.parse(activity.serverUrl).getAuthority().equals(request.getOrigin().getAuthority())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
