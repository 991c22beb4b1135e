/*
 * Handles each ML Kit barcode result for ScannerActivity and keeps all scan state in that
 * activity's public fields. onSuccess takes the first barcode that passes the checks for its
 * format, then stops scanning, vibrates, and hands the barcode to a UI task and to a delayed task.
 * A frame with no acceptable barcode raises the failure counters and updates the same-format
 * streak. After enough empty frames the callback zooms the camera in, and onFailure raises the
 * same counters and posts a UI task every fifth failure.
 */
package app.webview;

import tasks.DelayedTask;
import core.UiTask;

import android.os.CountDownTimer;
import android.os.Vibrator;

import com.example.sriapp.ScannerActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.Iterator;
import java.util.List;

public final class BarcodeScanCallback implements OnFailureListener, OnSuccessListener<Object> {
    public final ScannerActivity activity;

    public BarcodeScanCallback(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        List barcodes = (List) result;
        ScannerActivity activity = this.activity;
        // A match is looked for only while isScanning is true. An empty list, or any frame that
        // arrives after scanning has stopped, falls through to the counter and auto-zoom logic at
        // the end.
        if (!barcodes.isEmpty() && activity.isScanning) {
            Iterator iterator = barcodes.iterator();
            Barcode match;

            // find the first barcode whose value passes the format-specific checks
            while (true) {
                if (!iterator.hasNext()) {
                    match = null;
                    break;
                }
                match = (Barcode) iterator.next();
                if (match.getRawValue() == null) {
                    continue;
                }
                String rawValue = match.getRawValue();
                int format = match.getFormat();
                if (format != Barcode.FORMAT_QR_CODE) {
                    if (format != Barcode.FORMAT_PDF417) {
                        // Formats other than QR, PDF417 and Aztec are always skipped. Aztec, like
                        // QR, needs at least 3 characters and must not be rejected by
                        // ScannerActivity.isInvalidValue.
                        if (format != Barcode.FORMAT_AZTEC || rawValue.length() < 3 || ScannerActivity.isInvalidValue(rawValue)) {
                            continue;
                        }
                    } else {
                        if (rawValue.length() < 8 || rawValue.trim().isEmpty()) {
                            continue;
                        }

                        int alphanumeric = 0;
                        char[] chars = rawValue.toCharArray();
                        for (char c : chars) {
                            if (Character.isLetterOrDigit(c)) {
                                ++alphanumeric;
                            }
                        }

                        // At least 20% of the characters must be letters or digits. A 10-character
                        // value needs 2, and a 9-character value also needs 2, because 1 is less
                        // than 1.8.
                        if (!(alphanumeric >= rawValue.length() * 0.2D)) {
                            continue;
                        }
                    }
                } else if (rawValue.length() < 3 || ScannerActivity.isInvalidValue(rawValue)) {
                    continue;
                }
                // Reaching this line means the current barcode passed its checks, so it stays in
                // match.
                break;
            }

            if (match != null) {
                // Clearing isScanning makes later frames skip the matching branch until something
                // sets it back to true. The frame counters and the zoom flag reset for the next
                // scan.
                activity.isScanning = false;
                activity.failedFrames = 0;
                activity.missedFrames = 0;
                activity.isZoomedIn = false;
                int format = match.getFormat();
                // sameFormatCount counts consecutive frames that report the same format. Two QR
                // frames in a row give 2, and a PDF417 frame after them resets the count to 1.
                if (format == activity.lastFormat) {
                    ++activity.sameFormatCount;
                } else {
                    activity.lastFormat = format;
                    activity.sameFormatCount = 1;
                }

                CountDownTimer timer = activity.scanTimer;
                if (timer != null) {
                    timer.cancel();
                }

                // The time since scanStartTime, in milliseconds, is passed to ScanResultText for
                // display.
                long elapsed = System.currentTimeMillis() - activity.scanStartTime;
                Vibrator vibrator = activity.vibrator;
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Vibration errors are ignored so they cannot stop the result from being
                    // delivered.
                    try {
                        activity.vibrator.vibrate(150L);
                    } catch (Exception e) {
                    }
                }

                activity.runOnUiThread(new ScanResultText(activity, match, elapsed));
                // DelayedTask runs 800 ms later on activity.handler, after the result text has
                // been posted to the UI thread.
                activity.handler.postDelayed(new DelayedTask(activity, match), 800L);
                return;
            }

            // Here every barcode in a non-empty list was rejected. The frame counts as failed, and
            // the first barcode's format feeds the streak.
            if (!barcodes.isEmpty()) {
                ++activity.failedFrames;
                ++activity.missedFrames;
                int format = ((Barcode) barcodes.get(0)).getFormat();
                if (format == activity.lastFormat) {
                    ++activity.sameFormatCount;
                    return;
                }
                activity.lastFormat = format;
                activity.sameFormatCount = 1;
            }
            return;
        }

        int failed = ++activity.failedFrames;
        int missed = ++activity.missedFrames;
        // Auto-zoom needs at least 12 failed frames and more than 5 missed frames. autoZoomApplied
        // is set only after a successful zoom, so UiTask 17 is posted again on later frames if the
        // zoom does not happen.
        if (failed >= 12 && !activity.autoZoomApplied && missed > 5) {
            activity.runOnUiThread(new UiTask(17, this));
            if (activity.cameraControl != null && !activity.autoZoomApplied) {
                try {
                    // The zoom goes to 1.8 only when the camera's maximum ratio is above 1.8.
                    // missedFrames then restarts from 0 while failedFrames keeps counting. Camera
                    // errors are swallowed.
                    if (activity.camera.getCameraInfo().getZoomState().getValue() != null
                            && activity.camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio() > 1.8F) {
                        activity.cameraControl.setZoomRatio(1.8F);
                        activity.zoomRatio = 1.8F;
                        activity.autoZoomApplied = true;
                        activity.isZoomedIn = true;
                        activity.runOnUiThread(new ScannerAction(activity));
                        activity.missedFrames = 0;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public final void onFailure(Exception error) {
        ScannerActivity activity = this.activity;
        int failed = ++activity.failedFrames;
        ++activity.missedFrames;
        // For example, the fifth, tenth and fifteenth failures post UiTask 16, but only while
        // scanning is active.
        if (failed % 5 == 0 && activity.isScanning) {
            activity.runOnUiThread(new UiTask(16, this));
        }
    }
}
