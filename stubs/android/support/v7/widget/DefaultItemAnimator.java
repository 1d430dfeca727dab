// Stand-in for the support library's default item animator: moves are not animated, and
// onMoveFinished() is called when an item's move has finished.
package android.support.v7.widget;

/**
 * Animates nothing, unlike the support library's.
 */
public class DefaultItemAnimator {
    public void onMoveFinished(RecyclerView.ViewHolder holder) {
    }
}
