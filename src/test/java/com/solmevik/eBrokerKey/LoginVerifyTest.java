/*
 * Exercises login verification from end to end. The test posts web logins to the local
 * BrokerServer over HTTP, lets the app's five-second poll find them, and answers on the
 * LoginVerifyActivity screens that poll starts. The answers are then read back from each key's
 * login records screen, and the device ID stored after an ack is checked against a name-based
 * UUID. Among the helpers, poll advances the clock and opens the started screen; started only
 * peeks, so next() can still consume that start.
 */
package com.solmevik.eBrokerKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmevik.eBrokerKey.business.activity.LoginVerifyActivity;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.BrokerServer;

/** Login verification, login records and the device ID. */
public class LoginVerifyTest extends AppTestBase {

    /**
     * Web logins at the stand-in open the verification screen within one poll; my login
     * approves, not my login denies (HTTP and key library), Back does nothing, a session still
     * pending is not shown twice; the records list the account's answers, newest first.
     */
    @Test
    public void loginVerification() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "KW95R2F4QKKS4RFGY134BRK01", "200719");
        addKey(index, "1AB91NQ15N1WPK16A6YHBRK02", "880347");
        webLogin("BRK01", "200719", "Windows 10", "Chrome", "Hong Kong,Kowloon,Mong Kok,Nathan Road");
        webLogin("BRK02", "880347", "iOS", "Safari", "Macau");
        // Both logins arrive in one poll, and the order of their screens is not fixed, so the
        // BRK01 screen is picked by its text.
        Activity first = poll();
        Activity second = next();
        Activity mine = shows(first).contains("BRK01(") ? first : second;
        Activity other = mine == first ? second : first;
        String text = shows(mine);
        // (?s) lets . match newlines. The location sent has four comma-separated parts, and the
        // screen is expected to show only the first three.
        assertTrue(text, text.matches("(?s).*BRK01\\(20\\*\\*\\*\\*19\\)\nDevice\nWindows 10\nBrowser\nChrome\nTime\n"
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*Location\nHong Kong,Kowloon,Mong Kok\n.*"));
        assertTrue(shows(other).contains("BRK02(88****47)\nDevice\niOS\nBrowser\nSafari"));
        // A full Back press must leave the verification screen open.
        mine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mine.isFinishing());

        mine.findViewById(R.id.verifytokenBn).performClick();
        waitFor(() -> mine.isFinishing());
        // Another poll passes while the other session is still pending. Either a start or the
        // app's same-login log line ends the wait, and then no new screen may have been started.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> started() || ShadowLog.getLogsForTag("SwitchBackgroundCallbacks").stream()
                .anyMatch(log -> log.msg.contains("The same login just Popup")));
        assertFalse(started());
        other.findViewById(R.id.denyloginBn).performClick();
        assertTrue(other.isFinishing());

        webLogin("BRK01", "200719", "Linux", "Firefox", "Tokyo");
        Activity again = poll();
        // The third login's screen must show the last login time and the location of the approved
        // login.
        assertTrue(shows(again), shows(again).matches("(?s).*Last login time\n\\d{4}-.*Location\nTokyo\n"
                + "Last login location\nHong Kong,Kowloon,Mong Kok\n.*"));
        again.findViewById(R.id.denyloginBn).performClick();
        waitFor(() -> again.isFinishing());
        // Records list newest first: the denied Tokyo login comes before the approved one.
        assertTrue(records(index, 0).matches("(?s).*Tokyo\nDenied\n.*Hong Kong.*\nApproved\n"));
        assertTrue(records(index, 1).matches("(?s).*Macau\nDenied\n"));
    }

    /** With the server down the records show the error layout; a tap retries: no records. */
    @Test
    public void loginRecordsErrorThenEmpty() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "0IBYYURL65B4KJ4HBI6JBRK01", "100231");
        index.findViewById(R.id.recyclerview).findViewById(R.id.userItem).performClick();
        Activity records;
        // The server is stopped before next() builds the records screen, so that screen's first
        // load fails.
        server.stop();
        try {
            records = next();
            waitFor(() -> "Network error. Tap to reload.".equals(empty(records)));
        } finally {
            // The shared static server is replaced in finally, so it is listening on the same port
            // for later steps and tests even if the wait fails.
            server = new BrokerServer(18765);
            server.start();
        }
        records.findViewById(R.id.error_layout).performClick();
        waitFor(() -> "No data. Tap to reload.".equals(empty(records)));
    }

    /** After the ack the device ID the broker answers is stored, over HTTP and by the key library. */
    @Test
    public void deviceIdStoredAfterAck() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "LVHKPO2DRVAUK7VWZZUTBRK01", "100458");
        // NEWDEVICEID is blanked between the two keys, so the second wait can only pass on BRK02's
        // answer.
        waitFor(() -> deviceId("BRK01/100458/").equals(PreferenceUtil.getString("NEWDEVICEID", "")));
        PreferenceUtil.commitString("NEWDEVICEID", "");
        addKey(index, "O5OG2080OPXN7YFTD8NGBRK02", "880012");
        waitFor(() -> deviceId("BRK02/880012/").equals(PreferenceUtil.getString("NEWDEVICEID", "")));
    }

    private static String deviceId(String key) {
        // Expected ID: the UUID built from the bytes of broker/user/ followed by the app's device
        // token.
        return UUID.nameUUIDFromBytes((key + AppContext.getmDeviceToken()).getBytes()).toString();
    }

    /** A web login attempt at the stand-in, as the broker's site would make it. */
    private static void webLogin(String broker, String user, String os, String browser, String location) throws Exception {
        // Port 18765 is the same one AppTestBase starts the server on.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:18765/broker/" + broker + "/weblogin").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(String.format("{\"userCode\":\"%s\",\"deviceOS\":\"%s\",\"browser\":\"%s\",\"location\":\"%s\"}",
                    user, os, browser, location).getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
        // With the \A delimiter, Scanner returns the whole response body as a single token.
        assertTrue(new java.util.Scanner(conn.getInputStream()).useDelimiter("\\A").next().contains("sessionID"));
    }

    /** Lets the five seconds of one poll pass and opens the verification screen it starts. */
    private static Activity poll() throws Exception {
        // Five simulated seconds trigger one poll. The wait then lets the request's answer arrive
        // on the main looper.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(LoginVerifyTest::started);
        return next();
    }

    private static boolean started() {
        // peek leaves the intent queued, so next() can still open it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(LoginVerifyActivity.class.getName());
    }

    private static String shows(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** Taps a key's row and returns what its login records list once loaded. */
    private static String records(IndexActivity index, int row) throws Exception {
        ((ViewGroup) index.findViewById(R.id.recyclerview)).getChildAt(row).findViewById(R.id.userItem).performClick();
        Activity records = next();
        // The records count as loaded once the error layout hides. The extra idle then lets the
        // rows bind.
        waitFor(() -> records.findViewById(R.id.error_layout).getVisibility() != android.view.View.VISIBLE);
        waitFor(() -> true);
        return texts(records.findViewById(R.id.recyclerview));
    }

    private static String empty(Activity records) {
        return ((TextView) records.findViewById(R.id.emptyText)).getText().toString();
    }
}
