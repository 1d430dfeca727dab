// Stand-in for the support library's navigation drawer view: a vertical list of a header and one
// row per item of the menu resource named by its "menu" attribute.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class NavigationView extends LinearLayout {
    private final Menu menu;
    private int headerCount = 0;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new PopupMenu(context, this).getMenu();
        int menuAttr = context.getResources().getIdentifier("menu", "attr", context.getPackageName());
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{menuAttr});
        int menuId = array.getResourceId(0, 0);
        array.recycle();
        if (menuId != 0) {
            new MenuInflater(context).inflate(menuId, menu);
        }
    }

    public Menu getMenu() {
        return menu;
    }

    /** Adds a header view above the items. */
    public void addHeaderView(View header) {
        addView(header, headerCount++);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The rows are made when the view is shown, so they carry the titles set after inflation. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeViews(headerCount, getChildCount() - headerCount);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            // Rows carry only the title, with no icon or checked state, unlike the support
            // library's rows.
            row.setText(item.getTitle());
            row.setTextSize(16);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's result is ignored; in the support library true marks the item
                    // as selected.
                    if (listener != null) listener.onNavigationItemSelected(item);
                }
            });
            addView(row);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
