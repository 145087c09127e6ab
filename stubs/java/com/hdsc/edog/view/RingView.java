/*
 * Stand-in for the edog library's ring view (its speed limit ring), which can't be had here.
 */
package com.hdsc.edog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {

    public RingView(Context context) {
        super(context);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }
}
