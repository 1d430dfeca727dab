/*
 * Turns touches on a RecyclerView into row taps and long presses: onInterceptTouchEvent feeds
 * every event to a GestureDetector and never claims the stream, so scrolling and the rows' own
 * handling go on as usual.
 */
package com.example.txtreader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Taps and long presses on the rows of a RecyclerView.
 */
public abstract class ItemClickListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;

    public ItemClickListener(final RecyclerView recyclerView) {
        detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A touch between rows or below the last one finds no holder and is ignored.
                RecyclerView.ViewHolder holder = recyclerView.findHolderUnder(e.getX(), e.getY());
                if (holder != null) {
                    onItemClick(holder);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is found by the detector's own timer after ACTION_DOWN, and the
                // holder under the press point at that moment is reported.
                RecyclerView.ViewHolder holder = recyclerView.findHolderUnder(e.getX(), e.getY());
                if (holder != null) {
                    onItemLongClick(holder);
                }
            }
        });
    }

    public abstract void onItemClick(RecyclerView.ViewHolder vh);

    public abstract void onItemLongClick(RecyclerView.ViewHolder vh);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning false keeps the events flowing to the RecyclerView and its rows, so this
        // class's onTouchEvent is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }
}
