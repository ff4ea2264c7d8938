/*
 * Builds the feeds view for a host screen and starts a one-off feed request. onCreate inflates the
 * layout without attaching it, binds the list to the adapter field, sends a GET request, and then
 * adds the view to the container itself. The response handler parses the reply and hides the
 * loading indicator, while the error handler also shows a toast. The context passed in must be a
 * BaseActivity, because the request goes onto that activity's queue.
 */
package com.galrirex.client.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.R;
import com.galrirex.client.adapter.FeedsAdapter;
import com.galrirex.client.http.VolleyRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

public class FeedsComponent {

	String filter;
	
	Context mContext;

	FeedsAdapter mAdapter;
	
	public View onCreate(Context mContext, ViewGroup container) {

		this.mContext = mContext;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		ViewGroup fragmentView = (ViewGroup)inflater
				.inflate(R.layout.fragment_feeds_pager, container, false);

		final ProgressBar progressBar = (ProgressBar) fragmentView
				.findViewById(R.id.pb_loading_data);

		ListView lvFeeds = (ListView) fragmentView.findViewById(R.id.lv_feeds);
		// A divider height of zero removes the gap between rows.
		lvFeeds.setDividerHeight(0);
		lvFeeds.setAdapter(mAdapter);
		
		// The JSON-RPC call is sent inside the query string and asks for the main category with
		// itemshow set to 6.
		String urlHttp = "https://feeds-api.example:81/__api/?request={\"jsonrpc\":\"2.0\",\"method\":\"discovery.get_feed\",\"full_text\":1,\"params\":{\"category\":\"main\",\"itemshow\":6},\"id\":1395121500000}";
		
		// Sent on the host screen's queue, which the screen stops when it is destroyed.
		((BaseActivity) mContext).mRequestQueue.add(new VolleyRequest(Request.Method.GET, urlHttp, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// The length of the rating array is computed and then discarded; this line
					// only checks that the reply has the expected shape.
					JSONObjectInstrumentation.init(response).getJSONObject("result").getJSONArray("rating").length();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The indicator is hidden after the try/catch, so it is hidden whether or not
				// parsing succeeds.
				progressBar.setVisibility(View.INVISIBLE);
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(FeedsComponent.this.mContext, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		}));
		// The layout was inflated with attachToRoot false, so this is the single place it joins
		// the container; the same view is also returned to the caller.
		container.addView(fragmentView);
		
		return fragmentView;
	}
	
}
