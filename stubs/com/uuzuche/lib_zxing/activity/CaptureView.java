package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for lib_zxing's camera preview (its capture fragment), which needs a camera device:
 * a plain view that decodes each frame handed to decodeFrame and tells the callback the result.
 */
public class CaptureView extends View {
    private CodeUtils.AnalyzeCallback analyzeCallback;

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    /** Decodes one camera frame and reports it. */
    public void decodeFrame(Bitmap frame) {
        if (analyzeCallback != null) {
            CodeUtils.report(frame, analyzeCallback);
        }
    }
}
