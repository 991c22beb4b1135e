/*
 * Runnable that closes the scanner with RESULT_OK and returns the barcode's raw value under
 * EXTRA_RESULT, which MainActivity turns into an onScanResult page call for request 1003.
 */
package tasks;

import android.app.Activity;
import android.content.Intent;

import com.example.sriapp.ScannerActivity;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class DelayedTask implements Runnable {
    public final ScannerActivity activity;
    public final Barcode barcode;

    public DelayedTask(ScannerActivity activity, Barcode barcode) {
        this.activity = activity;
        this.barcode = barcode;
    }

    @Override
    public final void run() {
        this.activity.setResult(Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.EXTRA_RESULT, this.barcode.getRawValue()));
        this.activity.finish();
    }
}
