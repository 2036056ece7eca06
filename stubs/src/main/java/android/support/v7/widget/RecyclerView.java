// Stand-in for the Android support library's RecyclerView: a vertical scrolling list (a ScrollView
// holding one vertical LinearLayout) whose rows an Adapter creates and binds, all at once.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private Adapter<?> adapter;
    private LinearLayoutManager layoutManager;
    private boolean hasFixedSize;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Records the hint; every row is laid out by the LinearLayout either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        if (this.layoutManager != null && this.layoutManager.recycler == this) {
            this.layoutManager.recycler = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recycler = this;
        }
    }

    /** Shows the adapter's rows; the adapter's notifyDataSetChanged() rebuilds them. */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null && this.adapter.recyclerView == this) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // Only the last RecyclerView given this adapter is rebuilt by notifyDataSetChanged;
            // the library notifies every one.
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    private void rebuildRows() {
        rows.removeAllViews();
        if (adapter != null) {
            bindRows(adapter);
        }
    }

    private <VH extends ViewHolder> void bindRows(Adapter<VH> adapter) {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            // Each rebuild creates a holder per row; the library creates only what the visible
            // rows need and reuses them.
            VH holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            ((ViewHolder) holder).position = position;
            adapter.onBindViewHolder(holder, position);
            rows.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebuilds the rows of the RecyclerView showing this adapter (main thread only). */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this holder was last bound at, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
