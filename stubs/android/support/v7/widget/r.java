// Stand-in for the support library's default item animator: moves are not animated, and o() is
// called when an item's move has finished.
package android.support.v7.widget;

public class r {
    /** An item's move has finished. */
    public void o(RecyclerView.v holder) {
    }
}
