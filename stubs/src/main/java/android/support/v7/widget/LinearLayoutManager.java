// Stand-in for the Android support library's LinearLayoutManager: scrolls a RecyclerView to a row
// and finds the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager {

    /** The RecyclerView this manager is set on; RecyclerView.setLayoutManager sets it. */
    RecyclerView recycler;

    private int pendingPosition = RecyclerView.NO_POSITION;
    private boolean waitingForLayout;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row is at the top (as far as the list allows); before the RecyclerView
     * is laid out, this happens right after its next layout.
     */
    public void scrollToPosition(int position) {
        final RecyclerView view = recycler;
        // The library keeps the position for a later layout; with no RecyclerView set, this drops
        // it.
        if (view == null) {
            return;
        }
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            pendingPosition = RecyclerView.NO_POSITION;
            scrollNow(view, position);
            return;
        }
        pendingPosition = position;
        if (!waitingForLayout) {
            waitingForLayout = true;
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    waitingForLayout = false;
                    int target = pendingPosition;
                    pendingPosition = RecyclerView.NO_POSITION;
                    if (target != RecyclerView.NO_POSITION && recycler == v) {
                        scrollNow(recycler, target);
                    }
                }
            });
        }
    }

    /** The first row whose top and bottom are both within the visible part, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler == null || recycler.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        ViewGroup list = (ViewGroup) recycler.getChildAt(0);
        int visibleTop = recycler.getScrollY();
        int visibleBottom = visibleTop + recycler.getHeight();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int top = list.getTop() + row.getTop();
            int bottom = list.getTop() + row.getBottom();
            if (top >= visibleTop && bottom <= visibleBottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private static void scrollNow(RecyclerView view, int position) {
        if (view.getChildCount() == 0) {
            return;
        }
        ViewGroup list = (ViewGroup) view.getChildAt(0);
        if (position < 0 || position >= list.getChildCount()) {
            return;
        }
        View row = list.getChildAt(position);
        // The row goes to the top; the library scrolls only enough to show it.
        view.scrollTo(0, list.getTop() + row.getTop());
    }
}
