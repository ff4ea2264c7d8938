// Stand-in for com.fortysevendeg.swipelistview.SwipeListViewTouchListener of the SwipeListView library
// (not served by any registry), with the app's OnCustomOnScrollListener: tracks a horizontal swipe on a
// row's front view, opens/closes rows, reports taps on the front view and scroll positions.
package com.fortysevendeg.swipelistview;

import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class SwipeListViewTouchListener implements View.OnTouchListener {

	public interface OnCustomOnScrollListener {
		void onCusomScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private final SwipeListView list;
	private final int slop;
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private OnCustomOnScrollListener customOnScrollListener;
	private View front;
	private int downPosition;
	private float downX, downY, startX;
	private boolean swiping, moved;

	SwipeListViewTouchListener(SwipeListView list) {
		this.list = list;
		slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	public void setCustomOnScrollListener(OnCustomOnScrollListener listener) {
		customOnScrollListener = listener;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			// Does nothing when the scroll state changes. The library, if set to, closes open rows
			// when a touch scroll starts; here onTouch does that on a vertical move instead.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (customOnScrollListener != null) {
					customOnScrollListener.onCusomScroll(firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		};
	}

	/** Returns true while a swipe is under way (the list then gets no more of the gesture). */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = moved = false;
			front = null;
			downPosition = list.pointToPosition((int) downX, (int) downY);
			if (downPosition != AdapterView.INVALID_POSITION) {
				front = list.getChildAt(downPosition - list.getFirstVisiblePosition()).findViewById(list.frontViewId);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (!swiping) {
				if (moved || front == null) return false;
				if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
					moved = true;
					if (list.closeAllItemsWhenMoveList) closeOpenedItems();
					return false;
				}
				boolean isOpen = opened.get(downPosition);
				if (Math.abs(dx) <= slop || (!isOpen && (dx > 0 || list.swipeMode == 0))) return false;
				// The list and its rows lose the gesture; from here on it is a swipe.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				list.dispatchTouchEvent(cancel);
				cancel.recycle();
				list.requestDisallowInterceptTouchEvent(true);
				swiping = moved = true;
				startX = front.getTranslationX();
			}
			front.setTranslationX(Math.max(openedX(), Math.min(0, startX + dx)));
			return true;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				// Past half of the way the row snaps open, otherwise it snaps shut.
				boolean open = front.getTranslationX() < openedX() / 2;
				boolean wasOpen = opened.get(downPosition);
				// The row jumps to its end position at once, with no animation, while the library
				// animates it open or shut. Only the distance moved decides whether it opens; the
				// library can also go by fling speed.
				front.setTranslationX(open ? openedX() : 0);
				if (open) opened.put(downPosition, true);
				else opened.delete(downPosition);
				if (list.listener != null && open != wasOpen) {
					if (open) list.listener.onOpened(downPosition, false);
					else list.listener.onClosed(downPosition, false);
				}
				return true;
			}
			if (!moved && front != null && list.listener != null) list.listener.onClickFrontView(downPosition);
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (swiping) front.setTranslationX(startX);
			swiping = false;
			moved = true;
			return false;
		}
		return false;
	}

	private float openedX() {
		return -(list.getWidth() - list.offsetLeft);
	}

	void closeOpenedItems() {
		for (int i = 0; i < list.getChildCount(); i++) {
			View f = list.getChildAt(i).findViewById(list.frontViewId);
			if (f != null) f.setTranslationX(0);
		}
		SparseBooleanArray was = opened.clone();
		opened.clear();
		for (int i = 0; i < was.size(); i++) {
			if (list.listener != null) list.listener.onClosed(was.keyAt(i), false);
		}
	}
}
