// Stand-in for the support library's app bar: a vertical LinearLayout that collapses by moving up
// under its top margin, telling its listeners the offset (0 when expanded, minus its height when
// collapsed). A list below it hands it the scroll it takes first (see RecyclerView), as the support
// library's coordinator does.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        listeners.add(listener);
    }

    public void setExpanded(boolean expanded) {
        setExpanded(expanded, true);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        // The animate flag is ignored and the bar jumps at once, while the support library
        // animates when it is true.
        moveTo(expanded ? 0 : -getHeight());
    }

    /**
     * Moves the bar up by dy, or down when dy is negative, between expanded and collapsed; returns
     * the part of dy that it took.
     */
    public int scrollWith(int dy) {
        int offset = ((MarginLayoutParams) getLayoutParams()).topMargin;
        int taken = offset - Math.max(-getHeight(), Math.min(0, offset - dy));
        if (taken != 0) moveTo(offset - taken);
        return taken;
    }

    private void moveTo(int offset) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).topMargin = offset;
            setLayoutParams(params);
        }
        for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
            listener.onOffsetChanged(this, offset);
        }
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
