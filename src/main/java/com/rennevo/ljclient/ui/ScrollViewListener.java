/*
 * Callback for an ObservableScrollView scroll change, giving the new and previous scroll
 * coordinates.
 */
package com.rennevo.ljclient.ui;

public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView,
			int x, int y, int oldx, int oldy);

}
