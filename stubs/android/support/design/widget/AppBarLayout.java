// Stand-in for the support library's app bar: a vertical LinearLayout that collapses by moving up
// under its top margin, telling its listeners the offset (0 when expanded, minus its height when
// collapsed).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<b> listeners = new ArrayList<>();

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds an offset listener. */
    public void a(b listener) {
        listeners.add(listener);
    }

    public void setExpanded(boolean expanded) {
        a(expanded, true);
    }

    /** Expands or collapses the bar. */
    public void a(boolean expanded, boolean animate) {
        int offset = expanded ? 0 : -getHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).topMargin = offset;
            setLayoutParams(params);
        }
        for (b listener : new ArrayList<>(listeners)) {
            listener.a(this, offset);
        }
    }

    public interface b {
        void a(AppBarLayout appBarLayout, int verticalOffset);
    }
}
