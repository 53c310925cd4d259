package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small stand-in for the Android support library class android.support.v7.widget.RecyclerView,
 * built on the framework class android.widget.ScrollView. It scrolls a vertical LinearLayout that
 * holds one row per adapter item: the Adapter creates each row's ViewHolder and binds the item to
 * it. notifyDataSetChanged binds every row again, creating rows for added items and removing those
 * past the end. Rows are not recycled while scrolling.
 */
public class RecyclerView extends ScrollView {
	private LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private Adapter adapter;
	/**
	 * Item to bring to the top at the next layout; -1 means none.
	 */
	private int pendingScrollPosition = -1;

	public RecyclerView(Context context) {
		super(context);
		addRows(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addRows(context);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		addRows(context);
	}

	private void addRows(Context context) {
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A size hint for the support library's own layout; here the LinearLayout measures the rows
	 * either way, so it changes nothing.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		// Null throws here, while the library accepts it; the library also refuses a manager
		// already set on another list.
		layout.recyclerView = this;
	}

	/**
	 * Builds one row per item of the adapter. The screens set their adapter once.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// A null adapter throws here, while the library's setAdapter accepts null and clears the
		// list.
		adapter.recyclerView = this;
		// Rows made by an earlier adapter are kept and bound by the new one; the library drops
		// them when the adapter changes.
		bindRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	private void bindRows() {
		int count = adapter.getItemCount();
		while (holders.size() > count) {
			ViewHolder holder = holders.remove(holders.size() - 1);
			holder.position = -1;
			rows.removeView(holder.itemView);
		}
		for (int i = 0; i < count; i++) {
			ViewHolder holder;
			if (i < holders.size()) {
				holder = holders.get(i);
			} else {
				// The view type is always 0; the library passes getItemViewType(position).
				holder = adapter.onCreateViewHolder(rows, 0);
				holders.add(holder);
				rows.addView(holder.itemView);
			}
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
	}

	void scrollToRow(int position) {
		pendingScrollPosition = position;
		if (isLaidOut() && !isLayoutRequested()) {
			applyPendingScroll();
		} else {
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyPendingScroll();
	}

	/**
	 * A position with no row (the list is shorter) is dropped; ScrollView stops the scroll at the
	 * end of the list.
	 */
	private void applyPendingScroll() {
		int position = pendingScrollPosition;
		pendingScrollPosition = -1;
		if (position >= 0 && position < holders.size()) {
			scrollTo(0, rows.getTop() + holders.get(position).itemView.getTop() - getPaddingTop());
		}
	}

	int findFirstCompletelyVisibleRow() {
		if (!isLaidOut()) {
			return -1;
		}
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < holders.size(); i++) {
			View row = holders.get(i).itemView;
			int rowTop = rows.getTop() + row.getTop();
			if (rowTop >= bottom) {
				break;
			}
			if (row.getVisibility() != GONE && rowTop >= top && rowTop + row.getHeight() <= bottom) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a row (a ViewHolder) for each item and binds the item to it.
	 */
	public static abstract class Adapter<VH extends ViewHolder> {
		private RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/**
		 * Binds every row of the list that shows this adapter again, adding or removing rows to
		 * match getItemCount().
		 */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				// Rebinds at once; the library rebinds at its next layout pass.
				recyclerView.bindRows();
			}
		}
	}

	/**
	 * One row's view, and the position of the item bound to it.
	 */
	public static abstract class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/**
		 * The position of the item bound to this row, or -1 once the row has left the list.
		 */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/**
	 * Places the rows and scrolls the list it is set on.
	 */
	public static abstract class LayoutManager {
		RecyclerView recyclerView;
	}
}
