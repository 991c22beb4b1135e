/*
 * Runs a camera scanner launched for a result. It binds a CameraX preview and an ML Kit analyzer
 * for QR, PDF417 and Aztec codes to its own lifecycle and passes each analysed frame to a
 * BarcodeScanCallback. The public counters and flags (failed and missed frames, zoom state, last
 * format, scanning flag) are shared state that the callback and small UI runnables read and update
 * on the main thread. A 30-second timer ends the scan without a result, while DelayedTask finishes
 * with EXTRA_RESULT. The camera permission must be granted before startCamera runs.
 */
package com.example.sriapp;

import app.webview.BarcodeScanCallback;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class ScannerActivity extends Activity implements LifecycleOwner {
    /**
     * Key under which the scanned raw value is returned to MainActivity.
     */
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    /**
     * A plain Activity has no lifecycle of its own for CameraX, so this registry is driven by
     * hand, and CameraX starts and stops the bound camera as its state changes.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public TextView statusText;
    public Camera camera;
    public CameraControl cameraControl;
    public Handler handler;
    public Vibrator vibrator;
    public CountDownTimer scanTimer;
    public long scanStartTime;
    public boolean isScanning;
    public int failedFrames;
    public int missedFrames;
    public boolean isZoomedIn;
    public boolean autoZoomApplied;
    public int lastFormat;
    public int sameFormatCount;
    /**
     * 1.0 means no zoom until a zoom step changes it.
     */
    public float zoomRatio = 1.0F;

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        this.statusText = findViewById(R.id.statusText);
        // Main-looper handler, so delayed work posted through it runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which does not check this 1004
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1004);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onStop() {
        // The state drops to CREATED before super.onStop, so CameraX stops the camera while the
        // activity is still stopping.
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onFinish from calling finish on an activity that is already being
        // destroyed; scanTimer is null if the camera never bound.
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
        }
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is treated as a denial and
        // closes the scanner.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    public void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The provider arrives asynchronously. The listener runs on the main executor, and any
        // failure to get or bind the camera closes the scanner.
        future.addListener(() -> {
            try {
                bindCamera(future.get());
            } catch (Exception e) {
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    public void bindCamera(ProcessCameraProvider provider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(((PreviewView) findViewById(R.id.previewView)).getSurfaceProvider());
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so a slow
        // decode never builds a queue.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        // Only these three formats are decoded; others, such as EAN-13, are never reported.
        BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC).build());
        BarcodeScanCallback callback = new BarcodeScanCallback(this);
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), frame -> {
            Image image = frame.getImage();
            // A frame without an image must still be closed, or the analyzer stops delivering new
            // frames.
            if (image == null) {
                frame.close();
                return;
            }
            // The frame is closed only when ML Kit completes, after either success or failure, so
            // the next frame waits for the current decode.
            scanner.process(InputImage.fromMediaImage(image, frame.getImageInfo().getRotationDegrees()))
                    .addOnSuccessListener(callback)
                    .addOnFailureListener(callback)
                    .addOnCompleteListener(task -> frame.close());
        });

        // Binding to this activity ties the back camera and both use cases to the lifecycle states
        // set in onStart, onStop and onDestroy.
        this.camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        this.cameraControl = this.camera.getCameraControl();
        this.scanStartTime = System.currentTimeMillis();
        this.isScanning = true;
        // Runs 30000 ms with 1000 ms ticks that do nothing. On expiry finish is called without
        // setResult, so the caller receives RESULT_CANCELED.
        this.scanTimer = new CountDownTimer(30000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    // blank, or one character repeated: a misread such as "000"
    public static boolean isInvalidValue(String value) {
        // After trimming, every character is compared with the first. "777" and "    " (empty once
        // trimmed) return true, as does any single character, while "AB" returns false at its
        // second character.
        String trimmed = value.trim();
        for (int index = 1; index < trimmed.length(); ++index) {
            if (trimmed.charAt(index) != trimmed.charAt(0)) {
                return false;
            }
        }
        return true;
    }
}
