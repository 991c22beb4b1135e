/*
 * Runnable whose code picks both the action and the type its target must have. Code 14 expects a
 * ScannerBridge and starts ScannerActivity under request 1003. Code 16 expects a
 * BarcodeScanCallback and shows a steadiness hint, and every other code also expects one and shows
 * a zoom message. A code paired with the wrong target fails with ClassCastException when run.
 */
package core;

import android.content.Intent;

import app.webview.BarcodeScanCallback;
import app.webview.ScannerBridge;

import com.example.sriapp.MainActivity;
import com.example.sriapp.ScannerActivity;

public final class UiTask implements Runnable {
    public final int code;
    public final Object target;

    public UiTask(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 14: {
                MainActivity activity = ((ScannerBridge) this.target).activity;
                activity.startActivityForResult(new Intent(activity, ScannerActivity.class), 1003);
                return;
            }
            case 16: {
                ((BarcodeScanCallback) this.target).activity.statusText.setText("Hold the camera steady");
                return;
            }
            default: {
                ((BarcodeScanCallback) this.target).activity.statusText.setText("Zooming in...");
                return;
            }
        }
    }
}
