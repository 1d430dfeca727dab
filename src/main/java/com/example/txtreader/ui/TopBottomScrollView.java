/*
 * ScrollView that forwards each scroll change to one listener and adds two edge signals:
 * appendPages when a downward scroll reaches the bottom of the content, prependPages when an
 * upward scroll lands on the top.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of every scroll, and of reaching its bottom or its top.
 */
public class TopBottomScrollView extends ScrollView {
    private ScrollListener scrollListener;

    public TopBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling behaves as in a plain ScrollView.
        if (scrollListener == null) {
            return;
        }
        scrollListener.onScrolled(this, l, t, oldl, oldt);
        View child = getChildAt(0);
        // Bottom test: offset plus view height reaches the child's height, e.g. 1500 + 500 >=
        // 2000; it needs a downward change, so it fires only while moving down.
        if (t > oldt && child != null && t + getHeight() >= child.getHeight()) {
            scrollListener.appendPages(this, l, t);
        } else if (t < oldt && t == 0) {
            scrollListener.prependPages(this, l, t);
        }
    }

    public interface ScrollListener {
        void onScrolled(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void appendPages(View scrollView, int scrollX, int scrollY);

        void prependPages(View scrollView, int scrollX, int scrollY);
    }
}
