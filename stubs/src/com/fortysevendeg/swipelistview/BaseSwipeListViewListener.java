// Stand-in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener of the SwipeListView library
// (not served by any registry). Positions are list positions (header views included).
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onClickFrontView(int position) {
	}
}
