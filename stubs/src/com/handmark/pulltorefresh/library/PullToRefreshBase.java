// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh library
// (not served by any registry): wraps a list; dragging down while the list is at its top shows a header
// row (the list's first header view, built in code) and, released far enough, starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends ListView> extends LinearLayout {

	public interface OnRefreshListener<V extends ListView> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T list;
	private final LinearLayout headerHolder, header;
	private final ProgressBar progress;
	private final TextView label;
	private final int slop, threshold;
	private OnRefreshListener<T> listener;
	private boolean refreshing, pulling;
	private float downX, downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = createRefreshableView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		header.setPadding(pad, pad, pad, pad);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		label = new TextView(context);
		label.setPadding(pad, 0, 0, 0);
		header.addView(progress);
		header.addView(label);
		headerHolder = new LinearLayout(context);
		headerHolder.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		list.addHeaderView(headerHolder, null, false);
		showHeader(false, 0);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (64 * getResources().getDisplayMetrics().density);
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return list;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		list.setOnScrollListener(l);
	}

	public void setRefreshing() {
		setRefreshing(true);
	}

	/** Shows the refreshing header (scrolled into sight when doScroll) and calls the listener. */
	public void setRefreshing(boolean doScroll) {
		if (refreshing) return;
		refreshing = true;
		pulling = false;
		label.setText("Loading\u2026");
		showHeader(true, 0);
		if (doScroll) list.setSelection(0);
		if (listener != null) listener.onRefresh(this);
	}

	public void onRefreshComplete() {
		refreshing = false;
		// Hides the header at once, while the library scrolls it out of sight with an animation.
		showHeader(false, 0);
	}

	private void showHeader(boolean visible, int extra) {
		header.setVisibility(visible ? View.VISIBLE : View.GONE);
		progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		headerHolder.setPadding(0, extra, 0, 0);
	}

	/**
	 * A pull can start only at the top of the list, while the library's modes can also allow a
	 * pull from the bottom.
	 */
	private boolean isReadyForPull() {
		return list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && !pulling) {
			float dy = ev.getY() - downY;
			if (dy > slop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
				pulling = true;
				downY = ev.getY();
			}
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) return false;
		float dy = ev.getY() - downY;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			label.setText(dy >= threshold ? "Release to refresh" : "Pull to refresh");
			showHeader(dy > 0, (int) Math.max(0, dy / 2));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			if (action == MotionEvent.ACTION_UP && dy >= threshold) setRefreshing(false);
			else showHeader(false, 0);
		}
		return true;
	}
}
