/*
 * Wraps one or more Volley string requests so that a subclass only has to implement four
 * callbacks, and each callback is told the index of the request it concerns. Every constructor
 * builds all of its requests up front into arrayRequest. Each request is uncached and tagged with
 * the activity's or fragment's TAG_REQUEST. Its listeners may hide the progress dialog and toast
 * an error message before forwarding to onPostExecute or onErrorExecute. execute enqueues the list
 * in order after calling onPreExecute for each entry. execute(boolean) can also show a cancelable
 * dialog and skips enqueuing when isCancelRequest is set.
 */
package com.galrirex.client.http;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.R;
import com.galrirex.client.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * Base class that can run one or more request by using Volley
 * 
 */
public abstract class VolleyAsyncTask {
	public enum TYPE_LOADING {
		REFRESH, LOAD_MORE, FIRST_LOAD, NO_SHOW_LOADING
	};

	/**
	 * May be null, which the error toasts check for; the fragment constructors take it from
	 * getActivity().
	 */
	Context mContext;
	RequestQueue queue;
	/**
	 * Holds the requests in constructor order; a request's list index is the index passed to every
	 * callback for it.
	 */
	ArrayList<VolleyRequest> arrayRequest = new ArrayList<VolleyRequest>();
	/**
	 * Set only by execute(boolean); plain execute leaves it as it was, which is false unless an
	 * earlier execute(true) set it.
	 */
	boolean autoProgess = false;
	/**
	 * Checked only by execute(boolean): when true, no dialog is shown and no request is queued,
	 * though onPreExecute still runs for each index.
	 */
	boolean isCancelRequest = false;

	public VolleyAsyncTask(Context context, RequestQueue queue, int method, String activeUrl) {
		this.mContext = context;
		this.queue = queue;
		VolleyRequest volleyRequestWOP = new VolleyRequest(method, activeUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// With a single request, any response ends the only request, so the dialog
						// is hidden whenever autoProgess is on.
						if (autoProgess && mContext instanceof BaseActivity) {
							BaseActivity mActivity = (BaseActivity) mContext;
							mActivity.hideProgressDialog();
						}
						onPostExecute(VolleyAsyncTask.this.queue, arrayRequest, 0, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (autoProgess && mContext instanceof BaseActivity) {
							BaseActivity mActivity = (BaseActivity) mContext;
							mActivity.hideProgressDialog();
						}
						// A 4xx status, for example 404, shows the network_problem string, while
						// 5xx and any other status show the error's own message. With no network
						// response at all, only a NoConnectionError gets a toast and other errors
						// stay silent.
						if (mContext != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode >= 400
									&& error.networkResponse.statusCode < 500) {
								Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
							} else if (error.networkResponse.statusCode >= 500
									&& error.networkResponse.statusCode < 600) {
								Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
						}else if (mContext != null && error instanceof NoConnectionError){
							Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
						}
						// Runs after the toast step, whether or not a toast was shown.
						onErrorExecute(VolleyAsyncTask.this.queue, arrayRequest, 0, error);
					}
				});
		if (mContext instanceof BaseActivity) {
			BaseActivity mActivity = (BaseActivity) mContext;
			volleyRequestWOP.setTag(mActivity.TAG_REQUEST);
		}
		// Volley neither serves nor stores a cached response for this request.
		volleyRequestWOP.setShouldCache(false);
		arrayRequest.add(volleyRequestWOP);
	}

	/**
	 * Builds one request per param, in param order; an empty array leaves arrayRequest empty, so
	 * execute does nothing.
	 */
	public VolleyAsyncTask(Context context, RequestQueue queue, VolleyParam... params) {
		this.mContext = context;
		this.queue = queue;
		for (int i = 0; i < params.length; i++) {
			// Captured per iteration so that each listener reports its own position; for example,
			// the second param reports 1.
			final int requestIndex = i;
			VolleyRequest volleyRequestWOP = new VolleyRequest(params[i].method, params[i].url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Hides the dialog only when the last request's callback fires. With
							// three params that is index 2, so if index 2 answers before index 0,
							// the dialog closes while index 0 is still pending.
							if (autoProgess && requestIndex == getTotalRequest() - 1 && mContext instanceof BaseActivity) {
								BaseActivity mActivity = (BaseActivity) mContext;
								mActivity.hideProgressDialog();
							}
							onPostExecute(VolleyAsyncTask.this.queue, arrayRequest, requestIndex, response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (autoProgess && requestIndex == getTotalRequest() - 1 && mContext instanceof BaseActivity) {
								BaseActivity mActivity = (BaseActivity) mContext;
								mActivity.hideProgressDialog();
							}
							if (mContext != null && error.networkResponse != null) {
								if (error.networkResponse.statusCode >= 400
										&& error.networkResponse.statusCode < 500) {
									Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
								} else if (error.networkResponse.statusCode >= 500
										&& error.networkResponse.statusCode < 600) {
									Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
								} else
									Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
							}else if (mContext != null && error instanceof NoConnectionError){
								Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
							}
							onErrorExecute(VolleyAsyncTask.this.queue, arrayRequest, requestIndex, error);
						}
					});
			if (mContext instanceof BaseActivity) {
				BaseActivity mActivity = (BaseActivity) mContext;
				volleyRequestWOP.setTag(mActivity.TAG_REQUEST);
			}
			volleyRequestWOP.setShouldCache(false);
			arrayRequest.add(volleyRequestWOP);
		}
	}

	/**
	 * Works like the context form, except that the context is the fragment's activity and the tag
	 * is the fragment's TAG_REQUEST.
	 */
	public VolleyAsyncTask(BaseFragment fragment, RequestQueue queue, int method, String activeUrl) {
		this.mContext = fragment.getActivity();
		this.queue = queue;
		VolleyRequest volleyRequestWOP = new VolleyRequest(method, activeUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (autoProgess && mContext instanceof BaseActivity) {
							BaseActivity mActivity = (BaseActivity) mContext;
							mActivity.hideProgressDialog();
						}
						onPostExecute(VolleyAsyncTask.this.queue, arrayRequest, 0, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (autoProgess && mContext instanceof BaseActivity) {
							BaseActivity mActivity = (BaseActivity) mContext;
							mActivity.hideProgressDialog();
						}
						if (mContext != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode >= 400
									&& error.networkResponse.statusCode < 500) {
								Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
							} else if (error.networkResponse.statusCode >= 500
									&& error.networkResponse.statusCode < 600) {
								Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
						}else if (mContext != null && error instanceof NoConnectionError){
							Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
						}
						onErrorExecute(VolleyAsyncTask.this.queue, arrayRequest, 0, error);
					}
				});
		if (fragment != null) {
			volleyRequestWOP.setTag(fragment.TAG_REQUEST);
		}
		volleyRequestWOP.setShouldCache(false);
		arrayRequest.add(volleyRequestWOP);
	}

	/**
	 * Fragment counterpart of the params constructor; each request is tagged with
	 * fragment.TAG_REQUEST.
	 */
	public VolleyAsyncTask(BaseFragment fragment, RequestQueue queue, VolleyParam... params) {
		this.mContext = fragment.getActivity();
		this.queue = queue;
		for (int i = 0; i < params.length; i++) {
			final int requestIndex = i;
			VolleyRequest volleyRequestWOP = new VolleyRequest(params[i].method, params[i].url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (autoProgess && requestIndex == getTotalRequest() - 1 && mContext instanceof BaseActivity) {
								BaseActivity mActivity = (BaseActivity) mContext;
								mActivity.hideProgressDialog();
							}
							onPostExecute(VolleyAsyncTask.this.queue, arrayRequest, requestIndex, response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (autoProgess && requestIndex == getTotalRequest() - 1 && mContext instanceof BaseActivity) {
								BaseActivity mActivity = (BaseActivity) mContext;
								mActivity.hideProgressDialog();
							}
							if (mContext != null && error.networkResponse != null) {
								if (error.networkResponse.statusCode >= 400
										&& error.networkResponse.statusCode < 500) {
									Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
								} else if (error.networkResponse.statusCode >= 500
										&& error.networkResponse.statusCode < 600) {
									Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
								} else
									Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
							}else if (mContext != null && error instanceof NoConnectionError){
								Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
							}
							onErrorExecute(VolleyAsyncTask.this.queue, arrayRequest, requestIndex, error);
						}
					});
			volleyRequestWOP.setShouldCache(false);
			if (fragment != null) {
				volleyRequestWOP.setTag(fragment.TAG_REQUEST);
			}
			arrayRequest.add(volleyRequestWOP);
		}
	}

	/**
	 * Counts the built requests; the multi-request listeners subtract one from it to find the last
	 * index.
	 */
	public int getTotalRequest() {
		return arrayRequest.size();
	}

	public boolean isCancelRequest() {
		return isCancelRequest;
	}

	/**
	 * Takes effect only at the next execute(boolean) call and does not cancel requests that are
	 * already queued.
	 */
	public void setCancelRequest(boolean isCancelRequest) {
		this.isCancelRequest = isCancelRequest;
	}

	/**
	 * Enqueues without a dialog and ignores isCancelRequest. onPreExecute for index i runs before
	 * request i is queued, and a null queue or null entry sends that index to onErrorBeforeRun
	 * instead.
	 */
	public void execute() {
		for (int i = 0; i < arrayRequest.size(); i++) {
			onPreExecute(queue, arrayRequest, i);
			if (queue != null && arrayRequest.get(i) != null) {
				queue.add(arrayRequest.get(i));
			} else
				onErrorBeforeRun(queue, arrayRequest, i);
		}
	}

	/**
	 * Shows a cancelable loading dialog only when autoProgess is true, isCancelRequest is false
	 * and the context is a BaseActivity. Cancelling it cancels every request in arrayRequest.
	 */
	public void execute(boolean autoProgess) {
		// Stored before enqueuing so that the listeners, which read the field when a response
		// arrives, see the new value.
		this.autoProgess = autoProgess;
		if (autoProgess && !isCancelRequest && mContext instanceof BaseActivity) {
			BaseActivity mActivity = (BaseActivity) mContext;
			mActivity.showProgressDialog(mContext.getString(R.string.loading), new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					for (int i = 0; i < arrayRequest.size(); i++) {
						arrayRequest.get(i).cancel();
					}
				}
			});
		}
		for (int i = 0; i < arrayRequest.size(); i++) {
			onPreExecute(queue, arrayRequest, i);
			if (queue != null && arrayRequest.get(i) != null) {
				// A cancelled task still gets onPreExecute for each index, but nothing reaches the
				// network, so neither onPostExecute nor onErrorExecute is called.
				if (!isCancelRequest) {
					queue.add(arrayRequest.get(i));
				}
			} else
				onErrorBeforeRun(queue, arrayRequest, i);
		}

	}

	/**
	 * Called once per request index, in ascending order, just before that request is handed to the
	 * queue.
	 */
	public abstract void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index);

	public abstract void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response);

	/**
	 * Receives the error after any toast has been shown and, when autoProgess applies, after the
	 * dialog has been hidden.
	 */
	public abstract void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error);

	/**
	 * Called instead of enqueuing when the queue or the request at index is null; the loop then
	 * continues with the next index.
	 */
	public abstract void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index);

}
