/*
 * Robolectric tests that drive MainActivity with a saved server URL and a Wi-Fi name containing an
 * apostrophe. They cover page loading, the JavaScript bridges, downloads, the file chooser, page
 * permission requests, the native scanner flow, theme-based display settings and parcel tags.
 * setUp gives every test a fresh activity, received collects what file-chooser callbacks deliver,
 * and tearDown shuts CameraX down so a camera bound in one test does not carry into the next.
 * Scanner tests build fake barcodes and a fake back camera and feed BarcodeScanCallback directly
 * instead of waiting for real frames.
 */
package com.example.sriapp;

import static android.Manifest.permission.*;
import static android.webkit.WebChromeClient.FileChooserParams.*;
import static com.google.mlkit.vision.barcode.common.Barcode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.ImageFormat;
import android.hardware.camera2.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings;
import android.util.*;
import android.view.ContextThemeWrapper;
import android.webkit.*;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.config.DisplayConfig;
import app.parcel.ParcelWriter;
import app.webview.*;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTest {
    /**
     * SERVER replaces the built-in default URL through preferences; OFFLINE is the bundled page
     * MainActivity loads when there is no network.
     */
    static final String SERVER = "http://127.0.0.1:8080/", OFFLINE = "file:///android_asset/offline.html";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Uri[]> received = new ArrayList<>();
    MainActivity activity;
    ShadowWebView web;

    @Before
    public void setUp() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The apostrophe checks the escaping in the JavaScript that the offline page receives.
        shadowOf(wifi).setSSID("Lab'Net");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        activity = start();
        web = shadowOf(activity.webView);
    }

    MainActivity start() {
        // commit writes synchronously, so the preference is in place before onCreate reads it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_url", SERVER).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void goOffline() {
        // With no active network info, MainActivity.isOnline returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void startsOnTheServerOnlineAndOnTheOfflinePageOffline() {
        assertEquals(SERVER, web.getLastLoadedUrl());
        goOffline();
        // A new activity is started because the online check runs only in onCreate.
        assertEquals(OFFLINE, shadowOf(start().webView).getLastLoadedUrl());
    }

    @Test
    public void offlinePageShowsTheWifiNameAndItsBridgeActs() {
        web.getWebViewClient().onPageFinished(activity.webView, SERVER);
        assertNull(web.getLastEvaluatedJavascript());
        // An error on a subresource keeps the server page; only a main-frame error switches to the
        // offline page.
        web.getWebViewClient().onReceivedError(activity.webView, request(false), null);
        assertEquals(SERVER, web.getLastLoadedUrl());
        web.getWebViewClient().onReceivedError(activity.webView, request(true), null);
        assertEquals(OFFLINE, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(activity.webView, OFFLINE);
        // The Java escapes stand for the JavaScript text setWifiName('Lab\'Net').
        assertEquals("setWifiName('Lab\\'Net')", web.getLastEvaluatedJavascript());

        ActivityHolder page = (ActivityHolder) web.getJavascriptInterface("Android");
        page.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Opening Wi-Fi Settings", ShadowToast.getTextOfLatestToast());
        // The offline page is loaded again so the retry below has a page to replace.
        activity.webView.loadUrl(OFFLINE);
        page.retryConnection();
        assertEquals(SERVER, web.getLastLoadedUrl());
        page.refreshWifiInfo();
        // The refreshed name is evaluated with a javascript: prefix, unlike the setWifiName call
        // above.
        assertEquals("javascript:updateWifiInfo('Lab\\'Net')", web.getLastEvaluatedJavascript());
        goOffline();
        // Retrying without a network shows a toast instead of loading the server.
        page.retryConnection();
        assertEquals("Still offline", ShadowToast.getTextOfLatestToast());
    }

    WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, which is what isForMainFrame answers.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> mainFrame);
    }

    @Test
    public void deviceInfoForThePage() {
        // Seeding ANDROID_ID shows that both bridges report the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        DeviceInfoBridge info = (DeviceInfoBridge) web.getJavascriptInterface("DeviceInfo");
        // This manufacturer matches the case-insensitive list; the one set below does not.
        ShadowBuild.setManufacturer("ZEBRA Technologies");
        assertEquals("INDUSTRIAL", info.getDeviceCategory());
        assertEquals("abc123", info.getDeviceId());
        assertEquals("abc123", ((ScannerBridge) web.getJavascriptInterface("NativeScanner")).getDeviceId());
        ShadowBuild.setManufacturer("Google");
        assertEquals("CONSUMER", info.getDeviceCategory());
    }

    @Test
    public void downloadsAreEnqueued() {
        // The file name comes from the Content-Disposition header. The blob: URL after it is
        // refused without being enqueued, so the count stays at 1.
        web.getDownloadListener().onDownloadStart(SERVER + "get?id=7", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        var downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
        web.getDownloadListener().onDownloadStart("blob:" + SERVER + "7", "UA", null, "text/csv", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Cannot download this file", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a chooser whose callback appends to received, and returns the launched intent only
     * when it used request code 1001, otherwise null.
     */
    Intent choose(int mode, String... types) {
        web.getWebChromeClient().onShowFileChooser(activity.webView, received::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        var started = shadowOf(activity).getNextStartedActivityForResult();
        return started.requestCode == 1001 ? started.intent : null;
    }

    @Test
    public void imageInputOffersPickerAndCameraOrAsksForPermissions() {
        // Without permissions, an image input asks for CAMERA and READ_MEDIA_IMAGES under 1002
        // instead of opening a picker.
        assertNull(choose(MODE_OPEN_MULTIPLE, "image/png"));
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA, READ_MEDIA_IMAGES}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        Intent chooser = choose(MODE_OPEN_MULTIPLE, "image/png");
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(camera.getParcelableExtra("output").toString().startsWith("content://com.example.sriapp.provider/"));
    }

    @Test
    public void otherInputsOpenADocumentPickerWhoseFilesReachThePage() {
        assertEquals("application/pdf", choose(MODE_OPEN_MULTIPLE, "image/*", "application/pdf").getType());
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        // Both ClipData items reach the page callback in order.
        activity.onActivityResult(1001, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, received.get(0));

        assertEquals("*/*", choose(MODE_OPEN, ".csv").getType());
        activity.cameraImageUri = Uri.parse("content://com.example.sriapp.provider/pictures/a.jpg");
        // An OK result with no data falls back to the camera image URI.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{activity.cameraImageUri}, received.get(1));

        choose(MODE_OPEN, "*/*");
        // A cancelled pick delivers null.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        choose(MODE_OPEN, "*/*");
        // Opening a chooser while the previous callback is still pending adds a second null, so
        // entries 2 and 3 are both null.
        choose(MODE_OPEN, "*/*");
        assertArrayEquals(new Uri[][]{null, null}, received.subList(2, 4).toArray());
    }

    @Test
    public void pagePermissionRequestsAreGrantedToTheServerOnly() {
        // granted[0] records what the server origin was granted; granted[1] records an origin that
        // was denied.
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted = new String[2];
        for (String origin : new String[]{SERVER, "https://other.example/"}) {
            web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted[0] = resources[0]; }
                public void deny() { granted[1] = origin; }
            });
        }
        assertArrayEquals(new String[]{asked[0], "https://other.example/"}, granted);
    }

    // the scanner

    @After
    public void tearDown() throws Exception {
        // Shutting CameraX down lets the next test bind a camera from scratch.
        ProcessCameraProvider.shutdown().get();
    }

    static Barcode barcode(int format, String value) {
        // The proxy answers getFormat and getRawValue from the arguments and returns null for
        // every other method.
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                (proxy, method, args) -> method.getName().equals("getFormat") ? (Object) format
                        : method.getName().equals("getRawValue") ? value : null));
    }

    ScannerActivity startScanner(Intent intent, boolean withCamera) throws InterruptedException {
        // ML Kit must be initialised before bindCamera creates its barcode scanner client.
        MlKitContext.initializeIfNeeded(app);
        if (withCamera) {
            // A full-level back camera with a 1x to 4x zoom range and a 640x480 YUV stream, so
            // CameraX can bind preview and analysis.
            var back = ShadowCameraCharacteristics.newCameraCharacteristics();
            var camera = shadowOf(back);
            camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            camera.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1.0F, 4.0F));
            camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
            // Granting before launch makes onCreate call startCamera directly.
            shadowOf(app).grantPermissions("android.permission.CAMERA");
        }
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // The camera binds asynchronously on the main executor, so the looper is idled for up to
        // 100 tries of 50 ms, about 5 seconds, until camera is set.
        for (int tries = 0; withCamera && scanner.camera == null && tries < 100; ++tries) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return scanner;
    }

    @Test
    public void pageScanEndsOnThePage() throws Exception {
        ((ScannerBridge) web.getJavascriptInterface("NativeScanner")).startNativeScan();
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        ScannerActivity scanner = startScanner(started.intent, true);
        assertNotNull(scanner.cameraControl);

        // An accepted QR code shows its value, vibrates for 150 ms and defers finishing; idling
        // 800 ms lets the delayed result run.
        new BarcodeScanCallback(scanner).onSuccess(List.of(barcode(FORMAT_QR_CODE, "ABC-123")));
        assertTrue(text(scanner).startsWith("ABC-123"));
        assertEquals(150L, shadowOf(scanner.vibrator).getMilliseconds());
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(scanner.isFinishing());
        // Passing the scanner's result back into MainActivity under 1003 produces the onScanResult
        // call on the page.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("onScanResult('ABC-123')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void barcodeRules() throws Exception {
        // Without a camera nothing sets isScanning, so it is switched on by hand before frames are
        // fed.
        ScannerActivity scanner = startScanner(new Intent(), false);
        scanner.isScanning = true;
        BarcodeScanCallback callback = new BarcodeScanCallback(scanner);
        List<Barcode> rejected = Arrays.asList(barcode(FORMAT_QR_CODE, "AB"), barcode(FORMAT_QR_CODE, "777"), barcode(FORMAT_AZTEC, "Z1"),
                barcode(FORMAT_AZTEC, "    "), barcode(FORMAT_PDF417, "ABC-123"), barcode(FORMAT_PDF417, "A-------"), barcode(FORMAT_EAN_13, "4006381333931"));
        // No barcode in this list is accepted, including the EAN-13 one outside the scanner's
        // formats. After two such frames missedFrames is 2, and lastFormat and sameFormatCount
        // record QR with a count of 2.
        callback.onSuccess(rejected);
        callback.onSuccess(rejected);
        assertEquals(2, scanner.missedFrames);
        assertEquals(FORMAT_QR_CODE, scanner.lastFormat);
        assertEquals(2, scanner.sameFormatCount);

        List<Barcode> frame = new ArrayList<>(rejected);
        frame.add(barcode(FORMAT_PDF417, "AB------"));
        frame.add(barcode(FORMAT_AZTEC, "AZTEC-1"));
        // The appended PDF417 value is chosen over the Aztec value after it; scanning stops and
        // lastFormat switches to PDF417.
        callback.onSuccess(frame);
        assertFalse(scanner.isScanning);
        assertTrue(text(scanner).startsWith("AB------ ("));
        assertEquals(FORMAT_PDF417, scanner.lastFormat);
    }

    @Test
    public void withoutABarcodeItHintsZoomsOnceAndEndsAfterThirtySeconds() throws Exception {
        ScannerActivity scanner = startScanner(new Intent(), true);
        BarcodeScanCallback callback = new BarcodeScanCallback(scanner);
        // Four failed frames leave no hint; the fifth shows the steadiness message.
        for (int frame = 1; frame <= 4; ++frame) {
            callback.onFailure(new Exception());
        }
        assertFalse(text(scanner).contains("steady"));
        callback.onFailure(new Exception());
        assertEquals("Hold the camera steady", text(scanner));
        for (int frame = 6; frame < 12; ++frame) {
            // Empty frames 6 through 11 do not zoom. The twelfth applies auto zoom to 1.8x once,
            // and a further frame leaves the message unchanged.
            callback.onSuccess(List.of());
        }
        assertFalse(scanner.autoZoomApplied);
        callback.onSuccess(List.of());
        assertTrue(scanner.autoZoomApplied && scanner.isZoomedIn);
        assertEquals(1.8F, scanner.zoomRatio, 0.0F);
        assertEquals("Zoom 1.8x", text(scanner));
        callback.onSuccess(List.of());
        assertEquals("Zoom 1.8x", text(scanner));
        // After 30 seconds the timer finishes the scanner, and with no result set the code stays
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    static String text(ScannerActivity scanner) {
        return scanner.statusText.getText().toString();
    }

    // the theme settings and the parcel format

    @Test
    public void displayConfigReadsTheAppThemeOrFallsBack() {
        // The app theme defines the display attributes; a plain Material theme lacks them, so
        // every value falls back to false or 0.
        DisplayConfig config = new DisplayConfig(activity);
        assertTrue(config.enabled);
        assertArrayEquals(new int[]{4, 6, 8}, new int[]{config.columnCount, config.rowCount, config.padding});
        DisplayConfig plain = new DisplayConfig(new ContextThemeWrapper(app, android.R.style.Theme_Material));
        assertFalse(plain.enabled);
        assertEquals(0, plain.columnCount + plain.rowCount + plain.padding);
    }

    @Test
    public void parcelWriterSeeksTheTagsItWrote() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        for (int tag : new int[]{1, 3, 10}) {
            // Each tag is followed by the int 100 + tag, so reading that int right after a seek
            // confirms the seek landed in the right place.
            writer.startTag(tag);
            parcel.writeInt(100 + tag);
        }
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seekToTag(1));
        assertEquals(101, parcel.readInt());
        // Seeking the absent tag 2 returns false, yet tag 3 can still be found next.
        assertFalse(reader.seekToTag(2));
        assertTrue(reader.seekToTag(3));
        assertEquals(103, parcel.readInt());
        assertTrue(reader.seekToTag(10));
        assertEquals(110, parcel.readInt());
    }
}
