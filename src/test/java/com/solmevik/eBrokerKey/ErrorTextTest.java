package com.solmevik.eBrokerKey;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.solmevik.eBrokerKey.business.util.CommonHandle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Error texts from assets/messages.xml; the restful choice from the broker list. */
public class ErrorTextTest extends AppTestBase {

    /** Adding with an unknown broker or code shows the looked-up text; BRK01 is restful, BRK02 and unknown not. */
    @Test
    public void addScreenShowsLookedUpErrors() throws Exception {
        IndexActivity index = startIndex();
        assertTrue(CommonHandle.getRestfulStatusInfo("BRK01"));
        assertFalse(CommonHandle.getRestfulStatusInfo("BRK02"));
        assertFalse(CommonHandle.getRestfulStatusInfo("BRK99"));
        assertEquals("This broker is not supported.", add(index, "0IBYYURL65B4KJ4HBI6JBRK99"));
        assertEquals("Activation failed. Please check the activation code.", add(index, "AAAAAAAAAAAAAAAAAAAABRK01"));
        assertEquals("Activation failed. Please check the activation code.", add(index, "AAAAAAAAAAAAAAAAAAAABRK02"));
    }

    /** -1/-2 by code over the key, a request head, "SSM info not found" with no key; other text, or a key with no entry, as is. */
    @Test
    public void errorTextsByCodeKeyAndFallback() {
        assertEquals("The request could not be handled. Please try again later.", toast("acktoken", -1, "x"));
        assertEquals("The server is busy. Please try again later.", toast(null, -2, "x"));
        assertEquals("The key could not be confirmed. Please reactivate it.", toast("acktoken", 12, "x"));
        assertEquals("This broker is not supported.", toast("", 1, "ssm info NOT found"));
        assertEquals("Key not recognised", toast(null, 12, "Key not recognised"));
        assertEquals("x", toast("nosuchhead", 3, "x"));
    }

    /** Chinese CN gives CHS, HK gives CHT, another language the raw text. */
    @Test
    public void errorTextsByLanguage() {
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("不支持此券商。", toast("", 1, "SSM info not found"));
        RuntimeEnvironment.setQualifiers("zh-rHK");
        assertEquals("不支援此券商。", toast("", 1, "SSM info not found"));
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals("SSM info not found", toast("", 1, "SSM info not found"));
    }

    private static String toast(String key, int code, String message) {
        ShadowToast.reset();
        CommonHandle.doErrorMess(key, code, message);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the text on the add screen and returns the toast it ends with. */
    private static String add(IndexActivity index, String text) throws Exception {
        ShadowToast.reset();
        index.findViewById(R.id.addBn).performClick();
        Activity add = next();
        ((EditText) add.findViewById(R.id.codeText)).setText(text);
        add.findViewById(R.id.addBn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
