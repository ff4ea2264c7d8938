// Stand-in for the app's com.handmark.pulltorefresh.library.PullToRefreshSwipeListView (an addition to
// the Android-PullToRefresh library, not served by any registry): pull to refresh around a SwipeListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.fortysevendeg.swipelistview.SwipeListView;

public class PullToRefreshSwipeListView extends PullToRefreshBase<SwipeListView> {

	public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SwipeListView createRefreshableView(Context context) {
		return new SwipeListView(context);
	}
}
