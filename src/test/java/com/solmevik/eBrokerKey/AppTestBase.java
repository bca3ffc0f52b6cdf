package com.solmevik.eBrokerKey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.ebroker.struct.UserField;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.BrokerServer;

/**
 * Runs the app under Robolectric against the stand-in server, the way its host would: a screen
 * opens when another one starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The stand-in server on the port of the app's server_url setting. */
    protected static BrokerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) return;
        server = new BrokerServer(18765);
        try {
            server.start();
        } catch (BindException e) {
            // Another run serves already.
        }
    }

    /** Screens opened in this test. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Closes the test's screens, as the system would, so that none stays subscribed to the events
     * of the next test, and lets the click debouncer rearm.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already closed.
            }
        }
        screens.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app by its launcher intent and opens what the splash opens after its second. */
    protected static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        screens.add(Robolectric.buildActivity(AppSplash.class, intent).setup());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return next();
    }

    /** Starts the app after the terms were agreed for good: the index opens. */
    protected static IndexActivity startIndex() throws Exception {
        AppContext.setNOShowTc(true);
        IndexActivity index = (IndexActivity) launch();
        waitFor(() -> AppContext.isIsinitXml());
        return index;
    }

    /** Adds a key on the add screen, as typed, and waits until the index has acknowledged it. */
    protected static void addKey(IndexActivity index, String text, String userCode) throws Exception {
        index.findViewById(R.id.addBn).performClick();
        final Activity add = next();
        ((EditText) add.findViewById(R.id.codeText)).setText(text);
        add.findViewById(R.id.addBn).performClick();
        waitFor(() -> add.isFinishing() && ackStatus(userCode) == 1);
    }

    /** The key library's stored key of a user, or null. */
    protected static UserField key(String userCode) {
        for (UserField key : AppContext.getKeyApi().GetUserList(null)) {
            if (key.userCode.equals(userCode)) return key;
        }
        return null;
    }

    /** The stored ack status of a user's key, or null when there is none. */
    protected static Integer ackStatus(String userCode) {
        UserField key = key(userCode);
        return key == null ? null : key.ackStatus;
    }

    /** Opens a row's swipe menu and taps its item, as a swipe and a tap would. */
    protected static void menu(IndexActivity index, int row, int item) {
        RecyclerView list = index.findViewById(R.id.recyclerview);
        SwipeMenuLayout layout = (SwipeMenuLayout) list.getLayoutManager().findViewByPosition(row);
        layout.smoothOpenRightMenu(0);
        layout.computeScroll();
        layout.findViewById(R.id.swipe_right).findViewById(item).performClick();
    }

    /** Opens the screen started last, leaving out permission requests; fails when there is none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen was started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main loop until the condition holds, while requests are answered. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Every visible text of a view tree, one per line. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
