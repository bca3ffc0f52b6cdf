/*
 * Reserves a strip below every row and paints it light grey, so rows in a vertical list are
 * separated by a thin line about one density-independent pixel high.
 */
package com.solmevik.eBrokerKey.common.widget.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line below each row of a vertical list (LinearLayoutManager.VERTICAL, the only orientation
 * the app uses).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * The line height in pixels, fixed at construction.
     */
    private final int size;

    public DividerItemDecoration(Context context, int orientation) {
        paint.setColor(Color.LTGRAY);
        // One dp is rounded to whole pixels with a floor of 1. For example, density 2.625 gives 3
        // px and density 0.75 gives 1 px.
        size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Leaving the strip empty under each item is what gives onDraw room to paint without
        // covering row content.
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The line spans the parent's inner width and starts at the row's bottom, inside the
            // offset reserved above.
            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + size, paint);
        }
    }
}
