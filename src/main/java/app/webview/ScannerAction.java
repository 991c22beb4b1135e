/*
 * Runnable that shows the scanner's current zoomRatio in its status line; 1.8 becomes "Zoom 1.8x".
 */
package app.webview;

import com.example.sriapp.ScannerActivity;

public final class ScannerAction implements Runnable {
    public final ScannerActivity activity;

    public ScannerAction(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.statusText.setText("Zoom " + this.activity.zoomRatio + "x");
    }
}
