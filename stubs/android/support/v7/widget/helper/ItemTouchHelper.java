// Stand-in for the support library's item touch helper, drag only: once a drag of a holder starts,
// the held view follows the finger, the callback's onMove(rv, held, target) is called for the item
// that the held view's leading edge is over, and on release its clearView(rv, held) ends the drag.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder held;
    private float lastY;
    private float grabY;
    private float grabTop;
    private boolean moved;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    public void startDrag(RecyclerView.ViewHolder holder) {
        if (recyclerView == null || (callback.getMovementFlags(recyclerView, holder) >> 16) == 0) return;
        held = holder;
        moved = false;
        grabY = lastY;
        grabTop = holder.itemView.getTop();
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
        View view = held.itemView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = grabTop + lastY - grabY;
                view.setTranslationY(y - view.getTop());
                // the leading edge: the top when the view is below its own slot, else the bottom
                float edge = y > view.getTop() ? y : y + view.getHeight() - 1;
                RecyclerView.ViewHolder target = rv.holderAt(edge, view);
                if (target != null) {
                    int before = held.getLayoutPosition();
                    // The return value is ignored here, while the library calls onMoved when it is
                    // true.
                    callback.onMove(rv, held, target);
                    moved |= held.getLayoutPosition() != before;
                    view.setTranslationY(y - view.getTop());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RecyclerView.ViewHolder drop = held;
                held = null;
                rv.setDragged(null);
                callback.clearView(rv, drop);
                if (moved) rv.moveFinished(drop);
                break;
            default:
                break;
        }
    }

    public static abstract class Callback {
        /**
         * This is never read in this stub, so no long press starts a drag, unlike the library.
         */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder);

        /** Makes movement flags from drag and swipe directions. */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Swipe flags stay unshifted here, while the library shifts them up eight bits.
            return (dragFlags << 16) | swipeFlags;
        }

        /** Clears the held view. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // The library's default also clears the X translation and elevation.
            holder.itemView.setTranslationY(0);
        }

        /** The held holder is over another one. */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder held, RecyclerView.ViewHolder target);

        /**
         * This is never called, because this stub has no swipe.
         */
        public abstract void onSwiped(RecyclerView.ViewHolder holder, int direction);
    }
}
