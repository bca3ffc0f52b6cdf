package com.solmevik.eBrokerKey.common.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that, once started, stays disabled for a set time and shows the seconds left.
 */
public class CountDownTimerButton extends AppCompatButton {
    private String clickBeffor = "";
    private String clickAfter = "";
    private long duration = 60000;
    private CountDownTimer timer;

    public CountDownTimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Text shown while idle. */
    public void setClickBeffor(String text) {
        clickBeffor = text;
        if (timer == null) setText(text);
    }

    /** Text shown while counting, followed by the seconds left. */
    public void setClickAfter(String text) {
        clickAfter = text;
    }

    /** Count-down length in milliseconds. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * True starts the count-down and disables the button until it ends; false stops it and leaves
     * the button idle.
     */
    public void setStartTimer(boolean start) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!start) {
            setEnabled(true);
            setText(clickBeffor);
            return;
        }
        setEnabled(false);
        showSeconds(duration);
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showSeconds(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setStartTimer(false);
            }
        }.start();
    }

    private void showSeconds(long millis) {
        setText(clickAfter + " " + ((millis + 999) / 1000) + "s");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
