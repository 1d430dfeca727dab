/*
 * Horizontal scroll row that snaps either closed or fully open when the finger lifts, revealing
 * whatever sits to the right of its content. onMeasure stretches the content to the row's width,
 * so the extra scroll range is exactly the trailing views' width, which menuWidth reads after
 * layout. Only a release or cancel is handled here; other touches scroll as in a plain
 * HorizontalScrollView.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A row that slides left to show the buttons after its content. Its only child is a horizontal
 * layout whose first child, the content, is as wide as the row; a slide past half the buttons'
 * width opens the menu, a shorter one closes it.
 */
public class SlidingButtonView extends HorizontalScrollView {

    public SlidingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requires the single child to be a ViewGroup with at least one child; the width goes into
        // the layout params before super measures, so this same pass already uses it.
        View content = ((ViewGroup) getChildAt(0)).getChildAt(0);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (content.getLayoutParams().width != width) {
            content.getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int menuWidth() {
        // Child width minus visible width, e.g. a 1080 px row with 240 px of buttons gives 1320 -
        // 1080 = 240; before layout both are 0.
        return getChildAt(0).getWidth() - getWidth();
    }

    public boolean isMenuOpen() {
        // Any offset above zero counts as open, including a row only partly dragged.
        return getScrollX() > 0;
    }

    private void openMenu() {
        scrollTo(menuWidth(), 0);
    }

    public void closeMenu() {
        scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // ends the drag as a cancel, which starts no fling to move the row after the snap
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            // Half of menuWidth is the threshold: with 240 px of buttons a release at 120 px or
            // more opens the menu and one at 119 closes it.
            if (getScrollX() >= menuWidth() / 2) {
                openMenu();
            } else {
                closeMenu();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
