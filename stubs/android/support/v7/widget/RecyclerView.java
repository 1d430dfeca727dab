// Stand-in for the support library's RecyclerView: a ScrollView holding one vertical column that
// creates, binds and shows a view for every item of its adapter. As in the support library, change
// notifications wait for the next layout pass (or a posted pass), so a handler may notify before it
// changes the data; every change but a move then rebinds all items. Touch listeners see each event
// first and may take over a gesture. An app bar beside the list collapses before the list scrolls
// up and expands once the list is pulled down at its top, as the support library's coordinator ties
// them.
package android.support.v7.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout column;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeListener;
    private Adapter adapter;
    private DefaultItemAnimator itemAnimator;
    /** The holder being dragged; its moves finish when it is dropped. */
    private ViewHolder dragged;
    /** Notified inserts (count > 0) and removes (count < 0) at a position, waiting for a layout. */
    private final List<int[]> pendingUpdates = new ArrayList<>();
    private final Runnable applyUpdates = new Runnable() {
        @Override
        public void run() {
            applyUpdates();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context) {
            @Override
            public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
                return new RecyclerView.LayoutParams(getContext(), attrs);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        // A null adapter throws here, where the support library accepts null and empties the list.
        adapter.recyclerView = this;
        holders.clear();
        pendingUpdates.clear();
        rebind();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        applyUpdates();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The layout manager is ignored and items always show; the support library lays out nothing
     * until one is set.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    public void setItemAnimator(DefaultItemAnimator animator) {
        itemAnimator = animator;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < holders.size()) {
                    scrollTo(0, holders.get(position).itemView.getTop());
                }
            }
        });
    }

    /** The holder whose view is under this point of the RecyclerView, or null. */
    public ViewHolder findHolderUnder(float x, float y) {
        return holderAt(y + getScrollY(), null);
    }

    /** The holder whose view spans this height of the column, the skipped view aside. */
    public ViewHolder holderAt(float columnY, View skip) {
        for (ViewHolder holder : holders) {
            View view = holder.itemView;
            if (view != skip && columnY >= view.getTop() && columnY < view.getBottom()) return holder;
        }
        return null;
    }

    public void setDragged(ViewHolder holder) {
        dragged = holder;
    }

    int positionOf(ViewHolder holder) {
        return holders.indexOf(holder);
    }

    void itemMoved(int from, int to) {
        // A move is applied at once, after the queued updates, where the support library queues it
        // for the next layout like the other notifications.
        applyUpdates();
        final ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        column.removeView(holder.itemView);
        column.addView(holder.itemView, to);
        if (dragged == null && itemAnimator != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    itemAnimator.onMoveFinished(holder);
                }
            });
        }
    }

    /** The dragged holder was dropped after moving. */
    public void moveFinished(ViewHolder holder) {
        if (itemAnimator != null) itemAnimator.onMoveFinished(holder);
    }

    /** Keeps a notification for the next layout; a count of 0 only rebinds. */
    void itemsChanged(int position, int count) {
        pendingUpdates.add(new int[]{position, count});
        if (pendingUpdates.size() == 1) {
            post(applyUpdates);
            requestLayout();
        }
    }

    private void applyUpdates() {
        if (pendingUpdates.isEmpty()) return;
        for (int[] update : pendingUpdates) {
            int position = update[0];
            for (int k = 0; k < update[1] && position <= holders.size(); k++) holders.add(position, null);
            for (int k = 0; k > update[1] && position < holders.size(); k--) holders.remove(position);
        }
        pendingUpdates.clear();
        removeCallbacks(applyUpdates);
        rebind();
    }

    /** Brings the holders in line with the adapter and binds every item again. */
    void rebind() {
        int count = adapter.getItemCount();
        while (holders.size() > count) holders.remove(holders.size() - 1);
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.viewType != type) {
                holder = adapter.onCreateViewHolder(column, type);
                holder.viewType = type;
                holder.recyclerView = this;
                if (position < holders.size()) holders.set(position, holder);
                else holders.add(holder);
            }
            adapter.onBindViewHolder(holder, position);
        }
        column.removeAllViews();
        for (ViewHolder holder : holders) {
            if (holder.itemView.getParent() != null) ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            column.addView(holder.itemView);
        }
    }

    /** The shown app bar beside the list, or null. */
    private AppBarLayout appBar() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int k = 0; parent != null && k < parent.getChildCount(); k++) {
            View child = parent.getChildAt(k);
            if (child instanceof AppBarLayout && child.getVisibility() == VISIBLE) return (AppBarLayout) child;
        }
        return null;
    }

    /** Beside a bar, the list takes every vertical drag, as the support library's list does, also when its rows fit. */
    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction) || appBar() != null;
    }

    /** The bar takes what it can of a scroll up; the list, which it moves, scrolls the rest. */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        AppBarLayout bar = appBar();
        int taken = bar == null || dy < 0 ? 0 : bar.scrollWith(dy);
        consumed[0] = 0;
        consumed[1] = taken;
        return movedBy(taken, offsetInWindow);
    }

    /** A pull down that the list, at its top, could not scroll expands the bar. */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        AppBarLayout bar = appBar();
        return movedBy(bar == null || dyUnconsumed > 0 ? 0 : bar.scrollWith(dyUnconsumed), offsetInWindow);
    }

    /** Gives how far the list moves in the window when the bar takes a scroll; false when it took none. */
    private boolean movedBy(int taken, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = -taken;
        }
        return taken != 0;
    }

    /** A fling that the list cannot take, at an end, expands or collapses the bar. */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        AppBarLayout bar = appBar();
        if (bar == null || consumed) return super.dispatchNestedFling(velocityX, velocityY, consumed);
        bar.setExpanded(velocityY < 0, true);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (activeListener == null) {
            for (OnItemTouchListener listener : touchListeners) {
                if (listener.onInterceptTouchEvent(this, event)) {
                    activeListener = listener;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    break;
                }
            }
            if (activeListener == null) {
                super.dispatchTouchEvent(event);
                return true;
            }
        }
        activeListener.onTouchEvent(this, event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) activeListener = null;
        return true;
    }

    public interface OnItemTouchListener {
        /** Sees every event first; true takes the rest of the gesture. */
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent event);
    }

    public static class ViewHolder {
        public final View itemView;
        int viewType;
        RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getPosition() {
            return recyclerView == null ? -1 : recyclerView.positionOf(this);
        }

        public int getLayoutPosition() {
            return getPosition();
        }

        /**
         * Same as the layout position here; the support library adjusts it for adapter updates not
         * yet laid out.
         */
        public int getAdapterPosition() {
            return getPosition();
        }
    }

    public static abstract class Adapter {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.itemsChanged(0, 0);
        }

        public void notifyItemMoved(int from, int to) {
            if (recyclerView != null) recyclerView.itemMoved(from, to);
        }

        public void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public void notifyItemRangeInserted(int position, int count) {
            if (recyclerView != null) recyclerView.itemsChanged(position, count);
        }

        public void notifyItemRangeRemoved(int position, int count) {
            if (recyclerView != null) recyclerView.itemsChanged(position, -count);
        }
    }

    /** Layout params of an item view, with its margins. */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        /**
         * Built on LinearLayout's params here, so layout_weight and layout_gravity on item roots
         * act in the column; the support library's params are plain margin params.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
