package scratch.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solmevik.eBrokerKey.IndexActivity;
import com.solmevik.eBrokerKey.LaunchActivity;
import com.solmevik.eBrokerKey.MipushTestActivity;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.activity.*;
import com.solmevik.eBrokerKey.business.adapter.UserListAdapter;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.common.widget.AppEmptyLayout;
import com.solmevik.eBrokerKey.common.widget.ClearableEditText;
import com.solmevik.eBrokerKey.common.widget.CountDownTimerButton;
import com.uuzuche.lib_zxing.activity.CaptureView;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiScratchTest {

    static UserBean bean(String broker, String user, int ack) {
        UserBean b = new UserBean();
        b.setBrokerID(broker);
        b.setUserCode(user);
        b.setAckStatus(ack);
        b.setOptCode("123456");
        b.setMinuteValue(17);
        return b;
    }

    static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    @Test
    public void launchCountsDownAndOpensTermsOnce() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView count = a.findViewById(R.id.count);
        assertEquals("Skip 3", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Skip 2", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
        assertEquals(InitDisclaimerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        count.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void launchClickOpensTerms() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        a.findViewById(R.id.count).performClick();
        assertEquals(InitDisclaimerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void screensOpen() {
        Robolectric.buildActivity(InitDisclaimerActivity.class).setup();
        Robolectric.buildActivity(DisclaimerActivity.class).setup();
        Robolectric.buildActivity(AddAccountActivity.class).setup();
        Robolectric.buildActivity(MipushTestActivity.class).setup();
        Intent msg = new Intent(RuntimeEnvironment.getApplication(), ShowMessageActivity.class).putExtra("message", "hello");
        ShowMessageActivity sm = Robolectric.buildActivity(ShowMessageActivity.class, msg).setup().get();
        assertTrue(sm.getWindow().getDecorView().findViewById(android.R.id.content).toString() != null);
        Intent v = new Intent(RuntimeEnvironment.getApplication(), LoginVerifyActivity.class).putExtra("userBean", bean("B1", "12345678", 1));
        LoginVerifyActivity lv = Robolectric.buildActivity(LoginVerifyActivity.class, v).setup().get();
        assertEquals("B1(12****78)", ((TextView) lv.findViewById(R.id.userCode)).getText().toString());
        Intent r = new Intent(RuntimeEnvironment.getApplication(), LoginReordsActivity.class).putExtra("userBean", bean("B1", "12345678", 1));
        LoginReordsActivity lr = Robolectric.buildActivity(LoginReordsActivity.class, r).setup().get();
        assertEquals(View.VISIBLE, lr.findViewById(R.id.error_layout).getVisibility());
    }

    @Test
    public void indexEmptyAndRows() throws Exception {
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        AppEmptyLayout empty = a.findViewById(R.id.error_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No data. Tap to reload.", ((TextView) empty.findViewById(R.id.emptyText)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.versionInfo)).getText().toString().startsWith("Version"));
        SwipeMenuRecyclerView rv = a.findViewById(R.id.recyclerview);
        UserListAdapter adapter = (UserListAdapter) rv.getOriginAdapter();
        Field f = IndexActivity.class.getDeclaredField("userMessList");
        f.setAccessible(true);
        ArrayList<UserBean> list = (ArrayList<UserBean>) f.get(a);
        list.add(bean("B1", "12345678", 1));
        list.add(bean("B2", "abcd", 0));
        list.add(bean("B3", "abcdefg", 2));
        list.get(0).setDisplayBrokerName("Broker One");
        adapter.setmItems(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        assertEquals(3, rv.getChildCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        View row0 = rv.getChildAt(0);
        assertEquals("123456", ((TextView) row0.findViewById(R.id.otpCode)).getText().toString());
        assertEquals("17", ((TextView) row0.findViewById(R.id.minuteValue)).getText().toString());
        assertEquals("Broker One", ((TextView) row0.findViewById(R.id.brokerName)).getText().toString());
        assertEquals("12****78", ((TextView) row0.findViewById(R.id.userCode)).getText().toString());
        View row1 = rv.getChildAt(1);
        assertEquals("------", ((TextView) row1.findViewById(R.id.otpCode)).getText().toString());
        assertEquals("B2", ((TextView) row1.findViewById(R.id.brokerName)).getText().toString());
        adapter.setAcking("B2", "abcd", true);
        System.out.println("acking " + list.get(1).isAcking());
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        for (int k = 0; k < rv.getChildCount(); k++) System.out.println("child " + k + " pos " + rv.getChildAdapterPosition(rv.getChildAt(k)) + " bar " + rv.getChildAt(k).findViewById(R.id.ackingBar).getVisibility());
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ackingBar).getVisibility());
        int[] expect = {4, 1, 2};
        for (int k = 0; k < 3; k++) {
            android.view.ViewGroup menu = rv.findViewHolderForAdapterPosition(k).itemView.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
            assertEquals(expect[k], menu.getChildCount());
        }
        // tap row 0
        while (shadowOf(a).getNextStartedActivity() != null) ;
        row0.findViewById(R.id.userItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginReordsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("B1", ((UserBean) next.getExtras().get("userBean")).getBrokerID());
        // edit mode
        a.findViewById(R.id.editBn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.finishBn).getVisibility());
        assertEquals(1, adapter.getItemViewType(0));
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).findViewById(R.id.userItem).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // ticker writes the views
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("after tick: " + ((TextView) rv.getChildAt(0).findViewById(R.id.minuteValue)).getText());
    }

    @Test
    public void emptyLayoutClicks() {
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        AppEmptyLayout empty = new AppEmptyLayout(a, null);
        final int[] n = {0};
        empty.setOnLayoutClickListener(new View.OnClickListener() {
            public void onClick(View v) { n[0]++; }
        });
        empty.setErrorType(1); empty.performClick();
        empty.setErrorType(2); empty.performClick();
        empty.setErrorType(3); empty.performClick();
        assertEquals(2, n[0]);
        empty.setErrorType(4);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void clearableAndCountDown() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReactivateActivity.class).putExtra("userBean", bean("B1", "12345678", 1));
        ReactivateActivity a = Robolectric.buildActivity(ReactivateActivity.class, i).setup().get();
        CountDownTimerButton bn = a.findViewById(R.id.codeBn);
        assertEquals("Get code", bn.getText().toString());
        bn.setStartTimer(true);
        assertFalse(bn.isEnabled());
        assertEquals("Resend in 60s", bn.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("cd: " + bn.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(bn.isEnabled());
        assertEquals("Get code", bn.getText().toString());
        ClearableEditText code = a.findViewById(R.id.code);
        code.setText("1234");
        code.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        code.layout(0, 0, 300, 60);
        assertNotNull(code.getCompoundDrawables()[2]);
        long t = SystemClock.uptimeMillis();
        code.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 295, 30, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 295, 30, 0));
        assertEquals("", code.getText().toString());
        assertNull(code.getCompoundDrawables()[2]);
        // sms check and tip format
        a.findViewById(R.id.sms).performClick();
    }

    @Test
    public void noticeTypeKeptPerAccount() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NoticeTypeActivity.class).putExtra("userBean", bean("B1", "12345678", 1));
        ActivityController<NoticeTypeActivity> c = Robolectric.buildActivity(NoticeTypeActivity.class, i).setup();
        RadioGroup g = c.get().findViewById(R.id.noticeType);
        assertEquals(R.id.email, g.getCheckedRadioButtonId());
        c.get().findViewById(R.id.sms).performClick();
        c.pause().stop().destroy();
        NoticeTypeActivity again = Robolectric.buildActivity(NoticeTypeActivity.class, i).setup().get();
        assertEquals(R.id.sms, ((RadioGroup) again.findViewById(R.id.noticeType)).getCheckedRadioButtonId());
        Intent j = new Intent(RuntimeEnvironment.getApplication(), NoticeTypeActivity.class).putExtra("userBean", bean("B2", "12345678", 1));
        NoticeTypeActivity other = Robolectric.buildActivity(NoticeTypeActivity.class, j).setup().get();
        assertEquals(R.id.email, ((RadioGroup) other.findViewById(R.id.noticeType)).getCheckedRadioButtonId());
        assertEquals("B2(12****78)", ((TextView) other.findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void scanFrames() throws Exception {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((CaptureView) a.findViewById(R.id.captureView)).decodeFrame(qr("x//ABCDEFGHIJ0123456789?b=BRK1"));
        assertTrue(a.isFinishing());
        assertEquals(1001, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("result_type", 0));
        assertEquals("x//ABCDEFGHIJ0123456789?b=BRK1", shadowOf(a).getResultIntent().getStringExtra("result_string"));

        ScanActivity b = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Bitmap blank = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        ((CaptureView) b.findViewById(R.id.captureView)).decodeFrame(blank);
        assertEquals(1001, shadowOf(b).getResultCode());
        assertEquals(2, shadowOf(b).getResultIntent().getIntExtra("result_type", 0));

        ScanActivity c = Robolectric.buildActivity(ScanActivity.class).setup().get();
        c.findViewById(R.id.pickBn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(IndexActivity.REQUEST_IMAGE, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.parse("file:///tmp/qr.png");
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1002, shadowOf(c).getResultCode());
        assertEquals(uri, shadowOf(c).getResultIntent().getData());
    }

    @Test
    public void analyzeFileLegacy() throws Exception {
        analyzeFile();
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void analyzeFileNative() throws Exception {
        analyzeFile();
        // frames in native mode too
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((CaptureView) a.findViewById(R.id.captureView)).decodeFrame(qr("hello"));
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("result_type", 0));
    }

    void analyzeFile() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("x//CODE?b=BRK", BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("qrcode", ".png");
        javax.imageio.ImageIO.write(img, "png", f);
        final AtomicReference<String> got = new AtomicReference<>("none");
        CodeUtils.analyzeBitmap(f.getPath(), new CodeUtils.AnalyzeCallback() {
            public void onAnalyzeSuccess(Bitmap b, String r) { got.set(r); }
            public void onAnalyzeFailed() { got.set("failed"); }
        });
        assertEquals("x//CODE?b=BRK", got.get());
        CodeUtils.analyzeBitmap("/nonexistent.png", new CodeUtils.AnalyzeCallback() {
            public void onAnalyzeSuccess(Bitmap b, String r) { got.set(r); }
            public void onAnalyzeFailed() { got.set("failed"); }
        });
        assertEquals("failed", got.get());
    }

    @Test
    public void permissions() {
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // granted -> annotated cameraTask runs -> scan opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(a).getNextStartedActivity();
        a.onRequestPermissionsResult(IndexActivity.REQUEST_CAMERA_PERM, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IndexActivity.REQUEST_CODE, scan.requestCode);
        // denied permanently -> settings dialog
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(IndexActivity.REQUEST_CAMERA_PERM, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        System.out.println("dialog title: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // drawer scan with permission missing -> system request
        a.findViewById(R.id.addUserBn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("last perm request: " + java.util.Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        a.findViewById(R.id.addUserBn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog r = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The camera is needed to scan QR codes.", shadowOf(r).getMessage().toString());
        r.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IndexActivity.REQUEST_CAMERA_PERM, shadowOf(a).getLastRequestedPermission().requestCode);
    }
}
