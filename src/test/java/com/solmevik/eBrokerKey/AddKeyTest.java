/*
 * Robolectric tests that drive the index screen through adding a key. The flows are typed
 * activation codes, a code the key library stored before the index existed, input errors, a QR
 * frame decoded by the scan screen, a QR image picked from a file, and a denied camera permission.
 * They assert on what a user sees — list text, toasts, dialog messages — and on the ack status and
 * key that the base-class helpers read back. Toasts and the latest dialog live in the Robolectric
 * environment across tries, so type resets them first.
 */
package com.solmevik.eBrokerKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.RspGetSSMField;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solmevik.eBrokerKey.business.activity.ScanActivity;
import com.uuzuche.lib_zxing.activity.CaptureView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Adding a key by typing its code or by its QR code. */
public class AddKeyTest extends AppTestBase {
    /**
     * Set by each test or by openScan, so scan results can be delivered to the same index screen.
     */
    private IndexActivity index;

    /** Typed codes of a restful and a key-library broker are activated, acked and shown. */
    @Test
    public void typedCodeAddsKey() throws Exception {
        index = startIndex();
        addKey(index, "0IBYYURL65B4KJ4HBI6JBRK01", "100231");
        addKey(index, "O5OG2080OPXN7YFTD8NGBRK02", "880012");
        // The expected row uses the same CalculateTOTP call as the screen, so the match holds only
        // while both fall in the same TOTP time step.
        waitFor(() -> texts(index.findViewById(R.id.recyclerview)).contains(
                "Harbour Securities\n10****31\n" + AppContext.getKeyApi().CalculateTOTP("BRK01", "100231")));
        assertTrue(texts(index.findViewById(R.id.recyclerview)).contains(
                "Peak Brokerage\n88****12\n" + AppContext.getKeyApi().CalculateTOTP("BRK02", "880012")));
    }

    /**
     * A code stored but not acknowledged (the key library got the activation while no index
     * was there to ack it) is acked again with the same key, not activated anew; its device token
     * goes the way of its own broker, not of the broker added last.
     */
    @Test
    public void typedStoredCodeResendsAck() throws Exception {
        // Puts BRK02's web API entry straight into the key library, pointing at a local port, so
        // the activation below has somewhere to go.
        RspGetSSMField ssm = new RspGetSSMField();
        ssm.brokerID = "BRK02";
        ssm.webApiURL = "http://localhost:18765/broker/BRK02";
        AppContext.getKeyApi().UpdateGetSSMData(ssm);
        ReqActivateField activate = new ReqActivateField();
        activate.brokerID = "BRK02";
        activate.activationCode = "1AB91NQ15N1WPK16A6YH";
        AppContext.getKeyApi().ReqActivate(activate);
        // The activation is sent with no index screen running, so the test waits for the stored
        // ack record to appear.
        waitFor(() -> ackStatus("880347") != null);
        index = startIndex();
        // Status 0 is the "stored but not acknowledged" state this test starts from.
        assertEquals(Integer.valueOf(0), ackStatus("880347"));
        // The secret is kept to prove that re-adding the code reuses the stored key instead of
        // activating a new one.
        String secret = key("880347").secret;
        // Adding BRK01 first makes it the broker added last, which the log check below must not
        // follow.
        addKey(index, "0IBYYURL65B4KJ4HBI6JBRK01", "100231");
        addKey(index, "1AB91NQ15N1WPK16A6YHBRK02", "880347");
        assertEquals(secret, key("880347").secret);
        // Collects every CommonHandle log line of a device-token request for this user and broker.
        List<String> requests = ShadowLog.getLogsForTag("CommonHandle").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("ReqDeviceToken:880347,BRK02,")).collect(Collectors.toList());
        // There must be at least one such line, and all must report isRestful:false, BRK02's way
        // here. On failure the message shows the lines.
        assertTrue(requests.toString(), !requests.isEmpty() && requests.stream().allMatch(msg -> msg.endsWith("isRestful:false")));
    }

    /** Bad character, 21 characters, unknown code, unknown broker and no network. */
    @Test
    public void typedCodeErrors() throws Exception {
        index = startIndex();
        // Tapping Add on the index opens the add screen, which next returns.
        index.findViewById(R.id.addBn).performClick();
        Activity add = next();
        String tip = add.getString(R.string.activate_input_tip);
        // Both malformed inputs are rejected with the input tip in a dialog rather than a toast.
        assertEquals(tip, type(add, "0IBYYURL65B4KJ4HBI6J-BRK01", () -> dialogMessage()));
        assertEquals(tip, type(add, "0IBYYURL65B4KJ4HBI6JB", () -> dialogMessage()));
        assertEquals("Activation failed. Please check the activation code.",
                type(add, "AAAAAAAAAAAAAAAAAAAABRK01", ShadowToast::getTextOfLatestToast));
        assertEquals("This broker is not supported.",
                type(add, "0IBYYURL65B4KJ4HBI6JBRK99", ShadowToast::getTextOfLatestToast));
        // Clearing the shadow's active network makes getActiveNetworkInfo return null, the
        // no-network case.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No network connection.", type(add, "0IBYYURL65B4KJ4HBI6JBRK01", ShadowToast::getTextOfLatestToast));
        // None of the failed tries may leave an ack record for the typed user code.
        assertNull(ackStatus("100231"));
    }

    /** Types the text, taps Add and waits for the message read by how. */
    private static String type(Activity add, String text, Callable<String> how) throws Exception {
        // Clearing toasts keeps the previous try's toast from satisfying this try's wait.
        ShadowToast.reset();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ((EditText) add.findViewById(R.id.codeText)).setText(text);
        add.findViewById(R.id.addBn).performClick();
        // how is called again after the wait so the returned text is the one that ended it.
        waitFor(() -> how.call() != null);
        return how.call();
    }

    /** With the camera granted, a scanned QR adds the key. */
    @Test
    public void scannedCodeAddsKey() throws Exception {
        // openScan also sets index, which receives the scan result below.
        IntentForResult started = openScan();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        ((CaptureView) scan.findViewById(R.id.captureView)).decodeFrame(qr("x//KW95R2F4QKKS4RFGY134?b=BRK01"));
        // Passes the scan screen's result code and intent to the index, as the framework would
        // when the scan screen finishes.
        shadowOf(index).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Status 1 for the user code shows the key was activated and acknowledged.
        waitFor(() -> Integer.valueOf(1).equals(ackStatus("200719")));
    }

    /** A picked image of the QR adds the key; a frame with no QR says so. */
    @Test
    public void pickedImageAddsKeyAndNoQrFails() throws Exception {
        IntentForResult started = openScan();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // Tapping pick starts an image picker for result; its intent is read back below.
        scan.findViewById(R.id.pickBn).performClick();
        // A file URI is used, so ImageUtil.getImageAbsolutePath returns its path directly without
        // a content query.
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr("x//LVHKPO2DRVAUK7VWZZUT?b=BRK01").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // 1002 is the result code the scan screen sets for a picked image.
        assertEquals(1002, shadowOf(scan).getResultCode());
        shadowOf(index).receiveResult(started.intent, 1002, shadowOf(scan).getResultIntent());
        waitFor(() -> Integer.valueOf(1).equals(ackStatus("100458")));

        ShadowToast.reset();
        // A fresh scan screen reuses the same start intent, so its result goes to the same
        // request.
        scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        ((CaptureView) scan.findViewById(R.id.captureView)).decodeFrame(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        shadowOf(index).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("Could not read the QR code.", ShadowToast.getTextOfLatestToast());
    }

    /** A camera denied for good shows the settings dialog. */
    @Test
    public void cameraDeniedShowsSettings() throws Exception {
        index = startIndex();
        index.findViewById(R.id.addUserBn).performClick();
        // Tapping Scan without the camera granted must first request the permission with
        // REQUEST_CAMERA_PERM.
        assertEquals(IndexActivity.REQUEST_CAMERA_PERM, shadowOf(index).getLastRequestedPermission().requestCode);
        // Calling the result directly with DENIED simulates a denial, which the test expects to
        // lead to the settings dialog.
        index.onRequestPermissionsResult(IndexActivity.REQUEST_CAMERA_PERM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(index.getString(R.string.goto_setting_request_tip), dialogMessage());
    }

    /** Starts with the camera granted and taps Scan in the drawer; the scan screen's start. */
    private IntentForResult openScan() throws Exception {
        // Both permissions that CheckPermissionUtils checks are granted, so Scan opens the scan
        // screen straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        index = startIndex();
        index.findViewById(R.id.addUserBn).performClick();
        IntentForResult started = shadowOf(index).getNextStartedActivityForResult();
        // The scan screen must be started for result with REQUEST_CODE so the index can match its
        // answer.
        assertEquals(IndexActivity.REQUEST_CODE, started.requestCode);
        return started;
    }

    /**
     * Renders the encoder's 200×200 matrix into a bitmap pixel by pixel: set cells are black and
     * the rest white.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
