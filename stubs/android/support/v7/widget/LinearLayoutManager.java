// Stand-in for the support library's linear layout manager: the RecyclerView stand-in always lays
// its items out in one vertical column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    /**
     * Empty body; nothing is kept.
     */
    public LinearLayoutManager(Context context) {
    }
}
