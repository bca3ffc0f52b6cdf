package com.solmevik.eBrokerKey;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A push click. */
public class PushClickTest extends AppTestBase {

    /** MipushTestActivity started with a body shows the index layout and logs the body. */
    @Test
    public void pushClickShowsIndexAndLogsBody() throws Exception {
        String body = "{\"msg\":\"hello\"}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipushTestActivity.class).putExtra("body", body);
        MipushTestActivity push = Robolectric.buildActivity(MipushTestActivity.class, intent).setup().get();
        assertNotNull(push.findViewById(R.id.recyclerview));
        // Umeng's click activity hands onMessage null for a plain intent (it only builds one from a
        // vendor channel's message), so the test hands it the intent as a parsed click would.
        push.onMessage(intent);
        assertTrue(ShadowLog.getLogsForTag(MipushTestActivity.class.getName()).stream().anyMatch(l -> body.equals(l.msg)));
    }
}
