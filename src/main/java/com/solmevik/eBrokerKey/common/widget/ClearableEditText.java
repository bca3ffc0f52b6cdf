/*
 * Shows a clear icon at the end of the field while it holds text and empties the field when an up
 * touch lands on that icon. The icon is refreshed on every text change, and the touch test reads
 * it back from the compound drawables.
 */
package com.solmevik.eBrokerKey.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText with a clear control at its end, shown while it holds text; a tap on it empties the
 * field.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // The icon is present only while there is text, and onTouchEvent relies on that null to
        // ignore taps on an empty field.
        Drawable icon = length() > 0
                ? ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel) : null;
        // All four compound drawables are replaced, so any start, top or bottom drawable set in
        // XML is cleared.
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        Drawable icon = getCompoundDrawables()[2];
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - icon.getIntrinsicWidth()) {
            setText("");
            // Consuming the event keeps the EditText from treating the tap as a cursor placement.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
