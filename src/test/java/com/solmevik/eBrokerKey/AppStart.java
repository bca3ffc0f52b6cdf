package com.solmevik.eBrokerKey;

import android.app.Activity;
import android.widget.CheckBox;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): runs it from its launcher intent against the stand-in server, as a
 * user would on the first start, and prints what each screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity guide = launch();
        print(guide);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Activity terms = next();
        print(terms);
        ((CheckBox) terms.findViewById(R.id.checkbox)).setChecked(true);
        terms.findViewById(R.id.agreeBn).performClick();
        final Activity index = next();
        waitFor(() -> AppContext.isIsinitXml());
        print(index);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts(screen.getWindow().getDecorView()));
    }
}
