// Stand-in for the support library's item touch helper, drag only: once a drag of a holder starts,
// the held view follows the finger, the callback's b(rv, held, target) is called for the item that
// the held view's leading edge is over, and on release its c(rv, held) ends the drag.
package android.support.v7.widget.a;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class a_2 implements RecyclerView.OnItemTouchListener {
    private final a_3 callback;
    private RecyclerView recyclerView;
    private RecyclerView.v held;
    private float lastY;
    private float grabY;
    private float grabTop;
    private boolean moved;

    public a_2(a_3 callback) {
        this.callback = callback;
    }

    /** Attaches to the RecyclerView. */
    public void a(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.a(this);
    }

    /** Starts a drag of this holder. */
    public void a(RecyclerView.v holder) {
        if (recyclerView == null || (callback.a(recyclerView, holder) >> 16) == 0) return;
        held = holder;
        moved = false;
        grabY = lastY;
        grabTop = holder.a.getTop();
        recyclerView.setDragged(holder);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        lastY = event.getY();
        return held != null;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        lastY = event.getY();
        if (held == null) return;
        View view = held.a;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = grabTop + lastY - grabY;
                view.setTranslationY(y - view.getTop());
                // the leading edge: the top when the view is below its own slot, else the bottom
                float edge = y > view.getTop() ? y : y + view.getHeight() - 1;
                RecyclerView.v target = (RecyclerView.v) rv.holderAt(edge, view);
                if (target != null) {
                    int before = held.d();
                    callback.b(rv, held, target);
                    moved |= held.d() != before;
                    view.setTranslationY(y - view.getTop());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RecyclerView.v drop = held;
                held = null;
                rv.setDragged(null);
                callback.c(rv, drop);
                if (moved) rv.moveFinished(drop);
                break;
            default:
                break;
        }
    }

    public static abstract class a_3 {
        /** Long-press drag enabled. */
        public boolean a() {
            return true;
        }

        /** Movement flags. */
        public abstract int a(RecyclerView recyclerView, RecyclerView.v holder);

        /** Makes movement flags from drag and swipe directions. */
        public static int b(int dragFlags, int swipeFlags) {
            return (dragFlags << 16) | swipeFlags;
        }

        /** Clears the held view. */
        public void c(RecyclerView recyclerView, RecyclerView.v holder) {
            holder.a.setTranslationY(0);
        }

        /** The held holder is over another one. */
        public abstract boolean b(RecyclerView recyclerView, RecyclerView.v held, RecyclerView.v target);

        /** Swiped. */
        public abstract void a(RecyclerView.v holder, int direction);
    }
}
