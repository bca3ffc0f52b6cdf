package com.solmevik.eBrokerKey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmevik.eBrokerKey.business.activity.InitDisclaimerActivity;
import com.solmevik.eBrokerKey.common.util.StringUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.BrokerServer;

/** The start, the guide and the start-up terms. */
public class StartRouteTest extends AppTestBase {

    /** Fresh install: guide after 1 s, counts down to the terms; ticked and agreed, the index opens, and next start at once. */
    @Test
    public void firstStartLeadsThroughGuideAndTermsToIndex() {
        Robolectric.buildActivity(AppSplash.class).setup();
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        LaunchActivity guide = next();
        TextView count = guide.findViewById(R.id.count);
        assertEquals("Skip 3", count.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Skip 2", count.getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        InitDisclaimerActivity terms = next();
        assertTrue(guide.isFinishing());
        assertEquals("file:///android_asset/eBroker_TC_en.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        ((CheckBox) terms.findViewById(R.id.checkbox)).setChecked(true);
        terms.findViewById(R.id.agreeBn).performClick();
        Intent index = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, index.getFlags());
        assertTrue(next() instanceof IndexActivity);
        assertTrue(terms.isFinishing());
        assertTrue(launch() instanceof IndexActivity);
    }

    /** Disagree (box ticked) closes the terms and clears the flag; agree unticked opens the index; both bring the guide back. */
    @Test
    public void termsChoicesDecideTheNextStart() {
        InitDisclaimerActivity terms = terms();
        ((CheckBox) terms.findViewById(R.id.checkbox)).setChecked(true);
        terms.findViewById(R.id.disagreeBn).performClick();
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(AppContext.isFristStart());
        terms = terms();
        terms.findViewById(R.id.agreeBn).performClick();
        assertTrue(next() instanceof IndexActivity);
        assertTrue(launch() instanceof LaunchActivity);
    }

    /** The client info is asked at the start; a broker list missed then comes when the network returns. */
    @Test
    public void brokerListComesWithTheNetwork() throws Exception {
        waitFor(() -> !StringUtils.isEmpty(AppContext.getApiInfo().deviceInfo.clientIP));
        server.stop();
        try {
            AppContext.setNOShowTc(true);
            launch();
            waitFor(() -> ShadowLog.getLogsForTag("CommonHandle").stream().anyMatch(log -> log.msg.startsWith("getXMLInfo,")));
        } finally {
            server = new BrokerServer(18765);
            server.start();
        }
        assertFalse(AppContext.isIsinitXml());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(AppContext::isIsinitXml);
    }

    /** Starts the app and skips the guide by tapping its count. */
    private static InitDisclaimerActivity terms() {
        LaunchActivity guide = (LaunchActivity) launch();
        guide.findViewById(R.id.count).performClick();
        return next();
    }
}
