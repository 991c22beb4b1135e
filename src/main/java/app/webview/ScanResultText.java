/*
 * Runnable that writes a decoded barcode's raw value and the elapsed milliseconds into the
 * scanner's status line.
 */
package app.webview;

import com.example.sriapp.ScannerActivity;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class ScanResultText implements Runnable {
    public final ScannerActivity activity;
    public final Barcode barcode;
    public final long elapsed;

    public ScanResultText(ScannerActivity activity, Barcode barcode, long elapsed) {
        this.activity = activity;
        this.barcode = barcode;
        this.elapsed = elapsed;
    }

    @Override
    public final void run() {
        // For raw value ABC-123 and elapsed 412 the text reads "ABC-123 (412 ms)".
        this.activity.statusText.setText(this.barcode.getRawValue() + " (" + this.elapsed + " ms)");
    }
}
