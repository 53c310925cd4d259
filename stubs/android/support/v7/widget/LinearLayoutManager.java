package android.support.v7.widget;

import android.content.Context;

/**
 * A small stand-in for the Android support library class
 * android.support.v7.widget.LinearLayoutManager: the vertical list layout of the RecyclerView
 * stand-in, whose rows a framework android.widget.LinearLayout lays out. It scrolls that
 * RecyclerView (a framework android.widget.ScrollView) and reports which rows it shows.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	/**
	 * Puts the item's row at the top of the list (as far as the list can scroll), at the next
	 * layout when rows are still to be laid out.
	 */
	public void scrollToPosition(int position) {
		recyclerView.scrollToRow(position);
	}

	/**
	 * The position of the first item whose row is wholly on screen, or -1 when there is none (or
	 * the list is not laid out yet).
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView.findFirstCompletelyVisibleRow();
	}
}
