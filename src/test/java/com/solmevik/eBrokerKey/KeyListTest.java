/*
 * Drives the index screen's key list under Robolectric with keys added through the add screen,
 * then checks what the rows show and what survives a restart. Most tests build their state with
 * twoKeys, then act through a row's swipe menu, the edit mode, the drawer or Back, and read
 * results back from row views, dialogs, the key library and shared preferences. The row helpers
 * find views by adapter position, so they need a finished layout. rows returns -1 while a layout
 * is pending, which keeps waitFor looping until the list has settled. A later launch() builds a
 * fresh splash and index, so anything seen after it must come from what the app stored.
 */
package com.solmevik.eBrokerKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqActivateField;
import com.solmevik.eBrokerKey.business.activity.DisclaimerActivity;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The key list (issue 5): two keys of two brokers, BRK01 restful and BRK02 not. */
public class KeyListTest extends AppTestBase {
    /**
     * The two arrays are paired by index and follow the order in which twoKeys adds the keys, so
     * row i is expected to show BROKER[i] with USER[i]; assertCodes relies on this pairing.
     */
    private static final String[] BROKER = {"BRK01", "BRK02"}, USER = {"100231", "880012"};

    /** Each row shows its key's TOTP; the count falls each second and wraps to 30 with a fresh code. */
    @Test
    public void rowsShowCodesThatTick() throws Exception {
        // The comparisons below use CalculateTOTP from the key library, so the final assertCodes
        // only passes if the rows read the renewed secret from the library when the count wraps.
        IndexActivity index = twoKeys();
        assertCodes(index);
        ReactivateField renewed = new ReactivateField(); // the first key gets a new secret meanwhile
        renewed.brokerID = BROKER[0];
        renewed.userCode = USER[0];
        renewed.secret = "3132333435363738393031323334353637383930";
        AppContext.getKeyApi().UpdateReactivateData(renewed);
        // left is the seconds row 0 shows now, and both rows are expected to share it. For
        // example, with left = 3 the rows show 2 and then 1, and at s = 3 they show 30.
        int left = Integer.parseInt(text(index, 0, R.id.minuteValue));
        for (int s = 1; s <= left; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (int row = 0; row < 2; row++) {
                // While s is below left the expected value is left - s. At s == left the period
                // has ended and the count restarts at 30.
                assertEquals(String.valueOf(s < left ? left - s : 30), text(index, row, R.id.minuteValue));
            }
        }
        // This runs after the wrap, so the first key must now show a code built from its renewed
        // secret.
        assertCodes(index);
    }

    /** Delete asks first, then removes each key (over HTTP or the key library) and reloads; offline it says so. */
    @Test
    public void deleteKeys() throws Exception {
        IndexActivity index = twoKeys();
        // The current network info is kept so it can be restored. Setting null makes
        // getActiveNetworkInfo return null, which the delete path treats as offline.
        ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Item 0 of row 0's swipe menu is delete. While offline it only shows the no-network
        // dialog and removes nothing.
        menu(index, 0, 0);
        assertEquals(index.getString(R.string.no_network_err_tip), dialogMessage());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Row 0 is deleted twice. left is the key count expected after each delete: 1, then 0.
        for (int left = 1; left >= 0; left--) {
            menu(index, 0, 0);
            assertEquals(index.getString(R.string.delete_tip), dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The lambda below needs an effectively final copy of the loop variable.
            final int n = left;
            // The wait covers both the library and the list, so the next menu() call finds a
            // laid-out row 0.
            waitFor(() -> AppContext.getKeyApi().GetUserList(null).size() == n && rows(index) == n);
        }
        // texts ends every text with a newline, so an error layout holding only the empty message
        // yields that message plus "\n".
        assertEquals(index.getString(R.string.empty_no_data) + "\n", texts(index.findViewById(R.id.error_layout)));
    }

    /** An alias entered in the menu's dialog shows on the row and after a restart. */
    @Test
    public void aliasStays() throws Exception {
        IndexActivity index = twoKeys();
        // Item 3 of row 1's menu opens the alias dialog; its focused view is taken to be the text
        // field.
        menu(index, 1, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText("My Peak");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "My Peak".equals(text(index, 1, R.id.userCode)));
        // The alias must come back from storage, since the new index is built from scratch.
        IndexActivity again = (IndexActivity) launch();
        waitFor(() -> rows(again) == 2);
        // Row 0 has no alias, so it shows the masked user code: 100231 keeps its first two and
        // last two digits, with four stars between them.
        assertEquals("10****31", text(again, 0, R.id.userCode));
        assertEquals("My Peak", text(again, 1, R.id.userCode));
    }

    /** Edit, drag the second row above the first, Finish: the order stays after a restart. */
    @Test
    public void reorderStays() throws Exception {
        IndexActivity index = twoKeys();
        index.findViewById(R.id.editBn).performClick();
        RecyclerView list = index.findViewById(R.id.recyclerview);
        // The drag needs edit mode, which shows Finish, and a finished layout, so that
        // findViewByPosition(1) returns the second row.
        waitFor(() -> index.findViewById(R.id.finishBn).getVisibility() == View.VISIBLE && !list.isLayoutRequested());
        View second = list.getLayoutManager().findViewByPosition(1);
        // y is the middle of the second row, and to is one row height plus 5 px above it, inside
        // the first row. For example, top 100 and height 100 give y = 150 and to = 45.
        float y = second.getTop() + second.getHeight() / 2f, to = y - second.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press starts the drag
        for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Every event is stamped 1100 ms after the down, well past the long press that starts
            // the drag. Two moves carry the row to the target, and the up drops it there.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, action, 10, to, 0));
        }
        // A condition that always holds makes waitFor idle the main looper exactly once, which
        // lets the drop settle.
        waitFor(() -> true);
        // Finish ends edit mode. The restart below shows whether the new order was stored.
        index.findViewById(R.id.finishBn).performClick();
        IndexActivity again = (IndexActivity) launch();
        waitFor(() -> rows(again) == 2);
        // Row 0 now holds the key that was added second, the BRK02 one.
        assertEquals("Peak Brokerage", text(again, 0, R.id.brokerName));
        assertEquals("Harbour Securities", text(again, 1, R.id.brokerName));
    }

    /** The empty list says so and a tap reloads; Back closes the drawer, then goes home; the drawer opens the terms. */
    @Test
    public void emptyListBackAndTerms() throws Exception {
        IndexActivity index = startIndex();
        View empty = index.findViewById(R.id.error_layout);
        assertEquals(index.getString(R.string.empty_no_data) + "\n", texts(empty));
        // The index is unregistered while the key is written straight into the library, so it
        // cannot hear about the key from an event. The key can only reach the list through the tap
        // on the empty view below.
        EventBus.getDefault().unregister(index);
        ReqActivateField key = new ReqActivateField();
        key.brokerID = "BRK01";
        key.userCode = "100231";
        AppContext.getKeyApi().UpdateActivateData(key);
        EventBus.getDefault().register(index);
        empty.performClick();
        waitFor(() -> rows(index) == 1);
        assertEquals("10****31", text(index, 0, R.id.userCode));
        assertEquals(View.GONE, empty.getVisibility());

        DrawerLayout drawer = index.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // Pending starts are cleared, so the assertNull below only sees what this Back caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With the drawer open, a full Back press closes the drawer and starts nothing.
        index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the frames that would draw the slide: it ends
        drawer.computeScroll();
        waitFor(() -> !drawer.isDrawerOpen(Gravity.START));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The second Back, a down event alone, starts a home intent instead of finishing the
        // index.
        index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(!index.isFinishing());
        // The drawer's terms button opens DisclaimerActivity, whose WebView loads the English
        // terms from assets.
        index.findViewById(R.id.disclaimerBn).performClick();
        DisclaimerActivity terms = next();
        assertEquals("file:///android_asset/eBroker_TC_en.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the asset throws IOException if the file is absent, so the loaded URL is known
        // to point at a real file.
        terms.getAssets().open("eBroker_TC_en.html").close();
    }

    /** A start with stored keys polls the gateway until each broker answered, or the screen closes, then stops; the device token answer gives NEWDEVICEID. */
    @Test
    public void gatewayPollingStops() throws Exception {
        twoKeys();
        // The ssm_ entries are removed and NEWDEVICEID is blanked, so the wait below only counts
        // answers to this launch's polling.
        SharedPreferences keys = RuntimeEnvironment.getApplication().getSharedPreferences("ebroker_keys", 0);
        keys.edit().remove("ssm_BRK01").remove("ssm_BRK02").commit();
        PreferenceUtil.commitString("NEWDEVICEID", "");
        launch();
        waitFor(() -> keys.contains("ssm_BRK01") && keys.contains("ssm_BRK02") && !PreferenceUtil.getString("NEWDEVICEID", "").isEmpty());
        String id = PreferenceUtil.getString("NEWDEVICEID", "");
        // The stored ID is a name-based UUID of broker/user/. Either key's answer may be the last
        // one written, so both values are accepted.
        assertTrue(id, id.equals(UUID.nameUUIDFromBytes("BRK01/100231/".getBytes()).toString())
                || id.equals(UUID.nameUUIDFromBytes("BRK02/880012/".getBytes()).toString()));
        // The entries are removed again after both brokers answered. Fifteen simulated seconds
        // then pass with real sleeps so server threads can reply. The entries must stay absent,
        // which shows that polling stopped.
        keys.edit().remove("ssm_BRK01").remove("ssm_BRK02").commit();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Thread.sleep(300);
            waitFor(() -> true);
        }
        assertTrue(!keys.contains("ssm_BRK01") && !keys.contains("ssm_BRK02"));
        ReqActivateField stray = new ReqActivateField(); // its broker never answers the gateway
        stray.brokerID = "BRK99";
        stray.userCode = "990001";
        AppContext.getKeyApi().UpdateActivateData(stray);
        // The key whose broker never answers keeps polling alive, so only closing the screen can
        // stop it.
        launch();
        closeScreens();
        // The log is cleared after the close, so only a poll that ran after the screen closed
        // would be found.
        ShadowLog.clear();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(ShadowLog.getLogsForTag("IndexActivity").stream().noneMatch(log -> log.msg.equals("IndexActivity-getssmRunnable")));
    }

    /**
     * Both keys go through the add screen and wait for their ack, then the list must show two
     * rows.
     */
    private static IndexActivity twoKeys() throws Exception {
        IndexActivity index = startIndex();
        addKey(index, "0IBYYURL65B4KJ4HBI6JBRK01", USER[0]);
        addKey(index, "O5OG2080OPXN7YFTD8NGBRK02", USER[1]);
        waitFor(() -> rows(index) == 2);
        return index;
    }

    /**
     * Each row's code must be six digits and equal the library's TOTP for that row's broker and
     * user.
     */
    private static void assertCodes(IndexActivity index) {
        for (int row = 0; row < 2; row++) {
            String code = text(index, row, R.id.otpCode);
            assertTrue(code, code.matches("\\d{6}"));
            assertEquals(AppContext.getKeyApi().CalculateTOTP(BROKER[row], USER[row]), code);
        }
    }

    /**
     * -1 never equals an expected count, so waits on rows keep going until the layout is done.
     */
    private static int rows(IndexActivity index) {
        RecyclerView list = index.findViewById(R.id.recyclerview);
        return list.isLayoutRequested() ? -1 : list.getChildCount();
    }

    /**
     * The row is looked up by adapter position. A row that is not laid out gives null and fails
     * with a NullPointerException.
     */
    private static String text(IndexActivity index, int row, int id) {
        RecyclerView list = index.findViewById(R.id.recyclerview);
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }
}
