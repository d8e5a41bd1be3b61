/*
 * Makes a TextView act as if it always has focus, so focus-driven behaviour such as marquee
 * scrolling of single-line text keeps running when another view or window takes focus.
 */
package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, so TextView code that checks focus acts as though this view holds it.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; losses are dropped so focus-driven state is never
        // turned off.
        if (focused) {
            super.onFocusChanged(true, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        // A window focus loss is ignored, and a gain is passed on as focused.
        if (windowFocused) {
            super.onWindowFocusChanged(true);
        }
    }
}
