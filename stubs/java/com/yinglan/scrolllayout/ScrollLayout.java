// Stand-in for the yinglan ScrollLayout bottom sheet: no dragging or animation, scrollToOpen() and scrollToExit() jump to their state.
package com.yinglan.scrolllayout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrollLayout extends FrameLayout {
    public static final int STATUS_OPENED = 0;
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_EXIT = 2;

    public interface OnScrollChangedListener {
        void onScrollProgressChanged(float progress);

        void onScrollFinished(int status);
    }

    public int status = STATUS_CLOSED;
    private int minOffset;
    private int maxOffset;
    private int exitOffset;
    private boolean supportExit;
    private OnScrollChangedListener listener;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dim behind the sheet; the screen fades it with the scroll progress.
        if (getBackground() == null)
            setBackground(new ColorDrawable(0x99000000));
    }

    public void setMinOffset(int offset) {
        minOffset = offset;
    }

    public void setMaxOffset(int offset) {
        maxOffset = offset;
    }

    public void setExitOffset(int offset) {
        exitOffset = offset;
    }

    public void setIsSupportExit(boolean support) {
        supportExit = support;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener l) {
        listener = l;
    }

    /** Shows the sheet: its content takes the lower maxOffset pixels, never above minOffset from the top. */
    public void scrollToOpen() {
        int top = Math.max(minOffset, getHeight() - maxOffset);
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        setTranslationY(0);
        setVisibility(VISIBLE);
        settle(1f, STATUS_OPENED);
    }

    /** Closes the sheet to its exit position (off screen), when exit is supported. */
    public void scrollToExit() {
        if (!supportExit)
            return;
        setTranslationY(getHeight() - exitOffset);
        setVisibility(GONE);
        settle(0f, STATUS_EXIT);
    }

    private void settle(float progress, int newStatus) {
        status = newStatus;
        if (listener != null) {
            listener.onScrollProgressChanged(progress);
            listener.onScrollFinished(newStatus);
        }
    }
}
