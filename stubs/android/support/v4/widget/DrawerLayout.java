// Stand-in for the support library's drawer: a FrameLayout whose drawer child stays hidden until
// it is opened; a touch outside the open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private View openDrawer;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity > 0) {
                child.setVisibility(GONE);
            }
        }
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(View drawer) {
        // Shown at once, without the support library's slide animation or drawer listeners.
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        openDrawer = drawer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (openDrawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect bounds = new Rect();
            openDrawer.getHitRect(bounds);
            if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
                // Closes on the down, where the support library waits for the tap's release.
                openDrawer.setVisibility(GONE);
                openDrawer = null;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
