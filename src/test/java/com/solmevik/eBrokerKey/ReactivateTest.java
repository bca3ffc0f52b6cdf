/*
 * Drives the reactivate and notice-type screens opened from a row's swipe menu, for restful BRK01
 * and for BRK02, whose codes go through the key library. The verification code never appears in
 * the app, so sentCode captures System.out while an action runs and takes the six-digit code from
 * the server's printed line. Clicks go through click, which idles the main looper once, so
 * dialogs, toasts and tip texts are in place before they are checked.
 */
package com.solmevik.eBrokerKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Reactivating a key and its notice type, from the index's swipe menu. */
public class ReactivateTest extends AppTestBase {

    /** Restful broker: offline, empty and wrong codes say so; the SMS code gives a new secret. */
    @Test
    public void reactivateBySms() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "0IBYYURL65B4KJ4HBI6JBRK01", "100231");
        // The secret is kept so the test can show it is unchanged after a wrong code and changed
        // after the right one.
        String before = key("100231").secret;
        // Menu item 1 opens the reactivate screen.
        Activity screen = open(index, 0, 1);
        screen.findViewById(R.id.sms).performClick();
        TextView codeBn = screen.findViewById(R.id.codeBn);
        TextView tip = screen.findViewById(R.id.tip);
        EditText code = screen.findViewById(R.id.code);
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, both sending a code and reactivating stop at the no-network
        // dialog.
        network.setActiveNetworkInfo(null);
        click(codeBn);
        assertEquals("No network connection.", dialogMessage());
        // No code was sent, so the send button must stay enabled.
        assertTrue(codeBn.isEnabled());
        // dialogMessage only reads a showing dialog, so dismissing this one stops the next check
        // from passing on a stale message.
        ShadowDialog.getLatestDialog().dismiss();
        code.setText("123456");
        click(screen.findViewById(R.id.reactivateBn));
        assertEquals("No network connection.", dialogMessage());
        network.setActiveNetworkInfo(online);
        // A single space counts as no code entered.
        code.setText(" ");
        click(screen.findViewById(R.id.reactivateBn));
        assertEquals("Enter the verification code.", dialogMessage());

        String sent = sentCode(() -> {
            click(codeBn);
            waitFor(() -> tip.getText().length() > 0);
            return null;
        });
        assertEquals("The code was sent to your phone ***567.", tip.getText().toString());
        assertFalse(codeBn.isEnabled());
        // The resend countdown starts at 60 and drops by one for each simulated second.
        assertEquals("Resend in 60s", codeBn.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Resend in 59s", codeBn.getText().toString());

        // A five-digit code is refused with a toast, and the screen and the stored secret stay as
        // they were.
        code.setText("12345");
        click(screen.findViewById(R.id.reactivateBn));
        waitFor(() -> "Reactivation failed. Please check the verification code.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(before, key("100231").secret);

        code.setText(sent);
        click(screen.findViewById(R.id.reactivateBn));
        waitFor(() -> screen.isFinishing()
                && "The key was reactivated. Its old codes no longer work.".equals(dialogMessage()));
        assertNotEquals(before, key("100231").secret);
        TextView otp = index.findViewById(R.id.recyclerview).findViewById(R.id.otpCode);
        // The row's code must come from the new secret, so it is compared with the library's
        // current TOTP.
        waitFor(() -> AppContext.getKeyApi().CalculateTOTP("BRK01", "100231").equals(otp.getText().toString()));
        assertEquals(Integer.valueOf(1), ackStatus("100231"));
    }

    /** Broker not restful: the e-mail code goes through the key library and gives a new secret. */
    @Test
    public void reactivateByEmailThroughKeyLibrary() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "O5OG2080OPXN7YFTD8NGBRK02", "880012");
        String before = key("880012").secret;
        Activity screen = open(index, 0, 1);
        TextView tip = screen.findViewById(R.id.tip);
        String sent = sentCode(() -> {
            click(screen.findViewById(R.id.codeBn));
            waitFor(() -> tip.getText().length() > 0);
            return null;
        });
        // The tip shows the address to which BRK02 sent its code.
        assertEquals("The code was sent to your e-mail ***kaman@example.com.", tip.getText().toString());
        ((EditText) screen.findViewById(R.id.code)).setText(sent);
        click(screen.findViewById(R.id.reactivateBn));
        // The screen closes and the library now holds a new secret.
        waitFor(() -> screen.isFinishing() && !before.equals(key("880012").secret));
    }

    /** The notice type chosen for one key is kept, and another key keeps its own. */
    @Test
    public void noticeTypeIsKeptPerKey() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "LVHKPO2DRVAUK7VWZZUTBRK01", "100458");
        addKey(index, "1AB91NQ15N1WPK16A6YHBRK02", "880347");
        // Menu item 2 opens the notice-type screen; for a new key, e-mail is checked.
        Activity screen = open(index, 0, 2);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("BRK01(10****58)"));
        assertTrue(((CompoundButton) screen.findViewById(R.id.email)).isChecked());
        click(screen.findViewById(R.id.sms));
        // The screen is finished before the next open, so only the stored choice can make SMS
        // appear checked.
        screen.finish();
        assertTrue(((CompoundButton) open(index, 0, 2).findViewById(R.id.sms)).isChecked());
        // The second key was never changed and keeps e-mail.
        assertTrue(((CompoundButton) open(index, 1, 2).findViewById(R.id.email)).isChecked());
    }

    /** Presses a row's swipe menu item and opens the screen it starts. */
    private static Activity open(IndexActivity index, int row, int item) throws Exception {
        menu(index, row, item);
        // One idle lets the menu's click start its screen before next() reads it.
        waitFor(() -> true);
        return next();
    }

    private static void click(android.view.View view) throws Exception {
        view.performClick();
        waitFor(() -> true);
    }

    /** Runs the action and returns the reactivation code the stand-in printed meanwhile. */
    private static String sentCode(Callable<Void> action) throws Exception {
        // System.out is restored in finally, so a failing action does not leave later output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is searched.
        System.setOut(new PrintStream(printed, true));
        try {
            action.call();
        } finally {
            System.setOut(out);
        }
        // The first printed "reactivation code NNNNNN sent" line gives the code; no match fails
        // with everything printed as the message.
        Matcher matcher = Pattern.compile("reactivation code (\\d{6}) sent").matcher(printed.toString());
        assertTrue(printed.toString(), matcher.find());
        return matcher.group(1);
    }
}
