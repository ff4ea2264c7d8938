/*
 * Shows a pull-to-refresh list of inbox items fetched by signed XML-RPC POST calls: notifications
 * when type is 0, message items otherwise. The first page is requested from onCreateView, and
 * pull-to-refresh or an OK activity result requests it again; both replace the shared list.
 * Scrolling to the bottom asks for the next page, which is appended to that same list. The
 * loadingMore flag makes these requests take turns, offset tracks how far paging has reached, and
 * stopLoadingData ends paging once a page comes back empty or with a fault.
 */
package com.galrirex.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galrirex.client.NotificationActivity;
import com.galrirex.client.R;
import com.galrirex.client.adapter.NotificationAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyAsyncTask.TYPE_LOADING;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class NotificationFragment extends BaseFragment {
	View rootView;
	PullToRefreshListView pullToRefreshListView;
	ListView listView;
	NotificationAdapter adapter;
	private Context context;
	ProgressBar progressBar;
	/**
	 * Count of items skipped beyond the first page; it is reset to 0 by every full load and grows
	 * by one page size after each appended page.
	 */
	private int offset = 0;
	/**
	 * Starts true, so the scroll listener cannot fire and a pull-to-refresh is ended at once until
	 * the first load has finished and cleared it.
	 */
	private boolean loadingMore = true;
	/**
	 * Set when a load-more page is empty, carries a fault or has no value; only a full load or
	 * reload clears it, which lets paging start again.
	 */
	private boolean stopLoadingData = false;
	private View loadMoreView;
	TextView noResultLabel;
	private Parcelable state;
	int typeNotification;
	/**
	 * Items currently shown; full loads replace it and load-more appends to it, so it must be set
	 * by a full load before paging.
	 */
	private ArrayList<JSONObject> list;
	/**
	 * Per-correspondent summaries built by groupUnread, keyed by the item's "from" or "to" string
	 * and handed to the adapter when type is not 0.
	 */
	HashMap<Object, Notification> arrayMessage = new HashMap<Object, Notification>();
	private int type;

	public NotificationFragment() {
		
	}
	/**
	 * A type of 0 selects notifications; any other value selects messages, and the no-argument
	 * constructor leaves it at 0.
	 */
	public NotificationFragment(int type) {
		this.type = type;
	}

	
	public class Notification extends JSONObject implements Comparable<JSONObject> {
		
		/**
		 * Subtracts this item's "when" from the other's, so a larger "when" sorts first and items
		 * come out newest first.
		 */
		public int compareTo(JSONObject another) {	
			return (int) (another.getLong("when") - this.getLong("when"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		// The saved value wins, with the current field as the default, because a fragment rebuilt
		// by the system goes through the no-argument constructor and would otherwise drop back to
		// type 0.
		if(savedInstanceState!=null)
			type=savedInstanceState.getInt("type", type);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_notification, container,
				false);
		
		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		listView = pullToRefreshListView.getRefreshableView();
		loadMoreView=rootView.findViewById(R.id.lay_loading);
		progressBar=(ProgressBar)rootView.findViewById(R.id.progressBar);
		noResultLabel=(TextView)rootView.findViewById(R.id.lbl_noresult);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
   		 @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the last row is visible, no request is running, paging has not
                // stopped, and the list is longer than what is on screen. For example, with 10
                // rows, 5 visible and the first visible row at 5, this loads more; with all 10
                // rows visible it does not.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && !stopLoadingData && visibleItemCount < totalItemCount) {
                        loadMoreNotification();
                }
            }
        });
		pullToRefreshListView
		.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is running, the gesture is ended at once so the refresh
				// indicator does not stay spinning.
				if(!loadingMore)
				reloadNotification();
				else
				 pullToRefreshListView.onRefreshComplete();
			}

		});
		loadNotification();
		return rootView;
	}
	private void setNotification(ArrayList<JSONObject> arrayNotification){
		
		// A null or empty list removes the adapter so the next non-empty result builds a fresh
		// one.
		if(arrayNotification!=null && arrayNotification.size()>0){
			noResultLabel.setVisibility(View.GONE);
			// The adapter is created once; later results only swap its data and notify the list,
			// so the view keeps the same adapter.
			if(adapter==null){
			
				if(type==0)
				adapter=new NotificationAdapter(context, arrayNotification);
				else
				adapter=new NotificationAdapter(context, arrayNotification,arrayMessage);	
				adapter.setType(type);
				listView.setAdapter(adapter);
			}
			else
			{	adapter.setArrayNotifications(arrayNotification);
				adapter.notifyDataSetChanged();
			}	
		}
		else
		{
			
			showEmptyMessage();
			listView.setAdapter(null);
			adapter=null;
		}
	}
	
	public void showEmptyMessage(){
		// Exceptions here, for example when the label or context is not available, are logged
		// rather than thrown.
		try{
		noResultLabel.setVisibility(View.VISIBLE);
		
		if(type==0)
			noResultLabel.setText(context.getString(R.string.no_notification));
		else
			noResultLabel.setText(context.getString(R.string.no_message));
		}
		catch(Exception e)
		{
			LJLog.log(e);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from a started activity reloads the first page, following the same busy
		// check as pull-to-refresh.
		if(resultCode==Activity.RESULT_OK){
			if(!loadingMore)
				reloadNotification();
				else
				 pullToRefreshListView.onRefreshComplete();
		}
	}
	private void loadNotification(){
		
		// Clearing the stop flag lets scrolling page again after a new first page arrives.
		stopLoadingData=false;
		new LoadNotificationTask(context, mRequestQueue, Request.Method.POST, "https://xmlrpc.example:81/interface/xmlrpc", TYPE_LOADING.FIRST_LOAD).execute(false);
		
	}
	private void reloadNotification(){
		
		stopLoadingData=false;
		new LoadNotificationTask(context, mRequestQueue, Request.Method.POST, "https://xmlrpc.example:81/interface/xmlrpc", TYPE_LOADING.REFRESH).execute(false)	;
		
	}
	private void loadMoreNotification(){
		
		new LoadMoreNotificationTask(context, mRequestQueue, Request.Method.POST, "https://xmlrpc.example:81/interface/xmlrpc").execute(false);
		
	}
	/**
	 * Fetches the first page with skip 0 and replaces the list, the grouped messages and the
	 * offset. loadingType decides whether the full-screen progress bar is shown.
	 */
	private class LoadNotificationTask extends VolleyAsyncTask{
		TYPE_LOADING loadingType;
		public LoadNotificationTask(Context context,
				RequestQueue request_queue, int method, String url, TYPE_LOADING loadType) {
			super(context, request_queue, method, url);
			loadingType=loadType;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				final ArrayList<VolleyRequest> arrayRequest, final int position) {
			// Only the first load shows the progress bar, because a refresh already shows the
			// pull-to-refresh indicator.
			if(loadingType==TYPE_LOADING.FIRST_LOAD)
				progressBar.setVisibility(View.VISIBLE);
			// Marking the fragment busy here blocks the scroll listener and refresh handler until
			// one of the completion callbacks clears it.
			loadingMore=true;
			VolleyRequest request = arrayRequest.get(position);
			try {
				request.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
				OAuth.getInstance().createHeaderSignRequest("https://xmlrpc.example:81/interface/xmlrpc", "POST");
				OAuth.getInstance().signVolleyRequest(request);
				XMLBodyRequest requestBody=new XMLBodyRequest();
				requestBody.setOauth(true);
				requestBody.put("lastsync", "string",0);
				ArrayValue gettype=new ArrayValue();
				// Type 0 asks for two item kinds in one request, and any other type asks for one.
				if(type==0)
				{
					gettype.setData("i4", 9);
					gettype.setData("i4",22);
				}
				else
					gettype.setData("i4",18);
				requestBody.put("itemshow", "i4", NotificationActivity.TOTAL_NOTIFICATION_PAGE);
				requestBody.put("skip", "i4", 0);
				requestBody.put("sort_order", "desc");
				requestBody.put("gettype", gettype);
				requestBody.put("extended", "boolean", 1);
				String body=requestBody.createXMLRequest("LJ.XMLRPC.getinbox");
				LJLog.log("body",body);
				request.setPostData(body);
			} catch (Exception e) {
				LJLog.log(e);
			}

		}
		
		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// Both error callbacks clear the busy flag and hide every indicator, so a later
			// refresh or scroll can start a new request.
			loadingMore=false;
			pullToRefreshListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
		}
		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, final int position, VolleyError error) {
			loadingMore=false;
			pullToRefreshListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
		}
		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			try {
			XMLBodyResponse response=new XMLBodyResponse();
			JSONObject responseObject = response.parseXMLResponse(result);
			String str_result=responseObject.toString();
			if(type==0)
				LJLog.log("NotificationFragment", str_result);
			else
				LJLog.log("MessageFragment", str_result);
			// Only an "items" array replaces the list; a "faultString" shows its text in a dialog,
			// and anything else shows the empty label.
			if(responseObject.getJSONObject("value")!=null){
				if(responseObject.getJSONObject("value").has("items")){
					Object notifications=responseObject.getJSONObject("value").get("items");
					if(notifications instanceof JSONArray){
						JSONArray arrayResult=(JSONArray)notifications;
						list=new ArrayList<JSONObject>();
						// The grouped messages and the offset restart with the list, so paging
						// after a refresh counts again from the first page.
						arrayMessage.clear();
						offset=0;
						for(int i=0;i<arrayResult.length();i++){
							JSONObject noti=arrayResult.getJSONObject(i);
							int typeFilter=noti.getInt("type");
							// Items of these two types are first added to the per-correspondent
							// summaries and are then still added to the list below.
							if(typeFilter==18 || typeFilter==19){
								groupUnread(noti, typeFilter);
							}
									// Items of type 9 and 22 are skipped when marked as deleted
									if(typeFilter==9 || typeFilter==22){
										if(!noti.has("action")||!noti.getString("action").equals("deleted")){
											list.add(noti);
										}
									}
									else
										list.add(noti);
						}	
							setNotification(list);
							
					}else
						showEmptyMessage();
				}
				else if(responseObject.getJSONObject("value").has("faultString")){
					showEmptyMessage();
					showAlertDialog(responseObject.getJSONObject("value").getString("faultString"));
				}
				else
					showEmptyMessage();
			}
			else
				showEmptyMessage();
			}catch(UnsupportedEncodingException e){
				LJLog.log(e);
			}
			// These resets sit after the try block, so they also run when the response cannot be
			// decoded.
			loadingMore=false;
			pullToRefreshListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
		}
		
	}
	
	// Groups message items by correspondent, collecting unread ids and the item time
	private void groupUnread(JSONObject noti,int typeFilter) {
		// Only message mode groups items, using the sender ("from") for type 18 and the recipient
		// ("to") for type 19. An existing summary gains the item's qid in "new_messages" when its
		// state is "N", and its "when" becomes the later of the two times. For example, items from
		// one sender with when 100 (state "N", qid 5) and when 200 (another state) give
		// new_messages [5] and when 200. An unseen key gets a new Notification holding an empty
		// array.
		if(type==1){
			if(typeFilter==18){

				if(arrayMessage.containsKey(noti.getString("from")))
				{
				JSONObject js=arrayMessage.get(noti.getString("from"));
				if(noti.getString("state").equals("N"))
				{
					js.getJSONArray("new_messages").put(noti.getInt("qid"));
				}
				js.put("when", Math.max(js.getLong("when"), noti.getLong("when")));
				}
				else{
					Notification js=new Notification();
					js.put("new_messages", new JSONArray());
					if(noti.getString("state").equals("N"))
					{
						js.getJSONArray("new_messages").put(noti.getInt("qid"));
					}
					js.put("when", noti.getLong("when"));
					arrayMessage.put(noti.getString("from"), js);
				}
			}
			else
		if(typeFilter==19){
			if(arrayMessage.containsKey(noti.getString("to")))
				{
				JSONObject js=arrayMessage.get(noti.getString("to"));
				if(noti.getString("state").equals("N"))
				{
					js.getJSONArray("new_messages").put(noti.getInt("qid"));
				}
				
				js.put("when", Math.max(js.getLong("when"), noti.getLong("when")));
				}
				else{
					Notification js=new Notification();
					js.put("new_messages", new JSONArray());
					if(noti.getString("state").equals("N"))
					{
						js.getJSONArray("new_messages").put(noti.getInt("qid"));
					}
				
					js.put("when", noti.getLong("when"));
					arrayMessage.put(noti.getString("to"), js);
				}
			}
		}
	}	
	
	/**
	 * Requests the next page and appends it to the list. It leaves the grouped messages in place,
	 * so summaries keep collecting across pages.
	 */
	private class LoadMoreNotificationTask extends VolleyAsyncTask{

		public LoadMoreNotificationTask(Context context,
				RequestQueue request_queue, int method, String url) {
			super(context, request_queue, method, url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				final ArrayList<VolleyRequest> arrayRequest, final int position) {
			loadingMore=true;
			// loadingMore was just set to true, so this shows the footer view while the page
			// loads.
			onLoadMoreComplete(loadingMore?false:true);
			VolleyRequest request = arrayRequest.get(position);
			
			try{ 
				request.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
				OAuth.getInstance().createHeaderSignRequest("https://xmlrpc.example:81/interface/xmlrpc", "POST");
				OAuth.getInstance().signVolleyRequest(request);
				XMLBodyRequest requestBody=new XMLBodyRequest();
				requestBody.setOauth(true);
				requestBody.put("lastsync", "string",0);
				ArrayValue gettype=new ArrayValue();
				if(type==0)
				{
					gettype.setData("i4", 9);
					gettype.setData("i4",22);
				}
				else
					gettype.setData("i4",18);
				requestBody.put("itemshow", "i4", NotificationActivity.TOTAL_NOTIFICATION_PAGE);
				// With a page size N, the first load skips 0, the first load-more skips N, and
				// because offset then becomes N, the next one skips 2N.
				requestBody.put("skip", "i4", offset+NotificationActivity.TOTAL_NOTIFICATION_PAGE);
				requestBody.put("gettype", gettype);
				requestBody.put("sort_order", "desc");
				requestBody.put("extended", "boolean", 1);
				String body=requestBody.createXMLRequest("LJ.XMLRPC.getinbox");
				request.setPostData(body);
			 } catch (Exception e) {
				LJLog.log(e);
			}

		}
		
		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// Clearing the flag hides the footer, yet stopLoadingData stays as it was, so the next
			// scroll to the bottom retries the same page.
			loadingMore=false;
			onLoadMoreComplete(loadingMore?false:true);
		}
		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, final int position, VolleyError error) {
			loadingMore=false;
			onLoadMoreComplete(loadingMore?false:true);
		}
		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
				XMLBodyResponse response=new XMLBodyResponse();
				JSONObject responseObject;
				try {
					responseObject = response.parseXMLResponse(result);
				
				String str_result=responseObject.toString();
				if(type==0)
					LJLog.log("NotificationFragment", str_result);
				else
					LJLog.log("MessageFragment", str_result);
				if(responseObject.getJSONObject("value")!=null){
					if(responseObject.getJSONObject("value").has("items")){
						Object notifications=responseObject.getJSONObject("value").get("items");
						if(notifications instanceof JSONArray){
							JSONArray arrayResult=(JSONArray)notifications;
							
							// An empty page ends paging; a page with items moves offset forward
							// only after those items have been appended.
							if(arrayResult.length()>0)
							{
								for(int i=0;i<arrayResult.length();i++){
									JSONObject noti=arrayResult.getJSONObject(i);
									int typeFilter=noti.getInt("type");
									if(typeFilter==18 || typeFilter==19){
										groupUnread(noti, typeFilter);
									}
									if(typeFilter==9 || typeFilter==22){
										if(!noti.has("action")||!noti.getString("action").equals("deleted")){
											list.add(noti);
										}
									}
									else
										list.add(noti);
								}
								offset=offset+NotificationActivity.TOTAL_NOTIFICATION_PAGE;
								// Keep the scroll position while the list is refreshed
								state = listView.onSaveInstanceState();
								// setNotification passes the list to the adapter again, and the
								// saved list state put back afterwards keeps the rows the user was
								// viewing.
								setNotification(list);
								listView.onRestoreInstanceState(state);
							}
							else
								stopLoadingData=true;
						}
						}
					else if(responseObject.getJSONObject("value").has("faultString")){
						// A fault also stops paging, but unlike a full load it shows no dialog and
						// leaves the list as it is.
						stopLoadingData=true;
					}
				}else
					stopLoadingData=true;
				} catch (UnsupportedEncodingException e) {
					LJLog.log(e);
				}
				// This runs for every decoded result and for encoding failures, and it clears the
				// busy flag and hides the footer.
				loadingMore=false;
				onLoadMoreComplete(loadingMore?false:true);
	}

		
	}
	/**
	 * Called with the negation of loadingMore, so the footer is visible only while a page request
	 * is running.
	 */
	private void onLoadMoreComplete(boolean isHide){
		if(isHide)
			loadMoreView.setVisibility(View.GONE);
		else
			loadMoreView.setVisibility(View.VISIBLE);
	}
}
