// Stand-in for com.fortysevendeg.swipelistview.SwipeListView of the SwipeListView library (not served by
// any registry): a ListView whose rows open by a swipe to the left. In a row, the view with id
// "lay_main_view" is the front view, which slides aside; the back view (the app's "lay_option") lies
// beneath it. Swipe modes: 0 none, any other value opens to the left (the callers use 3).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SwipeListView extends ListView {

	final SwipeListViewTouchListener touchListener;
	final int frontViewId;
	BaseSwipeListViewListener listener;
	int swipeMode = 1;
	int offsetLeft;
	boolean closeAllItemsWhenMoveList = true;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontViewId = getResources().getIdentifier("lay_main_view", "id", context.getPackageName());
		touchListener = new SwipeListViewTouchListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return touchListener.onTouch(this, ev) || super.dispatchTouchEvent(ev);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** The width of the front view that stays in sight while a row is open. */
	public void setOffsetLeft(int offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeCloseAllItemsWhenMoveList(boolean close) {
		closeAllItemsWhenMoveList = close;
	}

	public SwipeListViewTouchListener getMakeScrollListener() {
		return touchListener;
	}

	public void closeOpenedItems() {
		touchListener.closeOpenedItems();
	}
}
