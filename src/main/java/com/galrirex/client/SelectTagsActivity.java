/*
 * Lets the user pick tags for a journal post from the tags the server returns for that journal.
 * show() starts it for a result, passing the post's current tags as one ", "-joined string.
 * onCreate binds an empty list and the search box, then sends one XML-RPC request; its response
 * marks each tag as checked when its name is among those current tags. Typing in the search box
 * builds a new filtered array for the adapter, holding the same objects as arrayTags, and leaves
 * arrayTags unchanged. The done action returns the adapter's selection as the "objectTags" extra,
 * while back or home cancels.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.adapter.PostCustomGroupAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class SelectTagsActivity extends BaseActivity {

	/**
	 * Stays null until a response carrying a "tags" array arrives, and the search watcher does
	 * nothing while it is null.
	 */
	JSONArray arrayTags;
	PostCustomGroupAdapter mAdapter;
	ListView lv_group;
	EditText ed_search;
	/**
	 * tags is the ", "-separated string from the caller and is also handed to the adapter when
	 * building the result; journal is sent as the usejournal parameter.
	 */
	String journal,tags;
	
	/**
	 * Shows activity
	 * activity Parent
	 */
	public static void show(BaseActivity activity,String _tags,String _journal){
		Intent intent = new Intent(activity, SelectTagsActivity.class);
		intent.putExtra("tags", _tags);
		intent.putExtra("journal", _journal);
		// The caller's onActivityResult has to match request code 103 to pick up the "objectTags"
		// result.
		activity.startActivityForResult(intent, 103);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_custom_group);
		tags = getIntent().getStringExtra("tags");
		journal =getIntent().getStringExtra("journal");
		getSupportActionBar().setTitle(getString(R.string.add_tag));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView)findViewById(R.id.tv_name_title)).setText(getString(R.string.tag_suggestion));
		lv_group = (ListView) findViewById(R.id.lv_group);
		ed_search = (EditText) findViewById(R.id.ed_search);
		ed_search.addTextChangedListener(mTextWatcher);
		// The adapter starts empty so the list can be bound before the network reply;
		// onPostExecute and the search watcher later replace its data through setData.
		mAdapter = new PostCustomGroupAdapter(this, new JSONArray());
		lv_group.setAdapter(mAdapter);
		// Runs only after mAdapter exists, because the response handler pushes the tag array
		// straight into it.
		excuteAsyncTask();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.post_setting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home and the back key both end with RESULT_CANCELED, and only the done action
			// returns a selection.
			back(false);
			break;
		case R.id.action_done:
			back(true);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		back(false);
	}

	/**
	 * Both paths call finish(). With isCheck true the result is built by getListTags(tags), which
	 * receives the original tag string along with the adapter's state; with isCheck false the
	 * result is RESULT_CANCELED.
	 */
	private void back(boolean isCheck) {
		
		if (isCheck){
			if (mAdapter!=null){
				String tag=mAdapter.getListTags(tags);
				Utils.log("ListTagSelect",tag);
				Intent intent = new Intent();
				intent.putExtra("objectTags",tag);
				setResult(RESULT_OK, intent);
			}
			else{
				// RESULT_OK with a null intent, so a caller reading "objectTags" must allow for
				// missing data.
				setResult(RESULT_OK, null);
			}
		}
		else setResult(RESULT_CANCELED);
		finish();
	}
	
	private TextWatcher mTextWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Matching is a case-insensitive substring test, so the query "Ca" keeps both "cats"
			// and "Vacation", and an empty query keeps every tag, which restores the full list.
			if (arrayTags != null) {
				JSONArray arraySearch = new JSONArray();
				JSONObject object=null;
				for (int i = 0; i < arrayTags.length(); i++) {
					object = arrayTags.getJSONObject(i);
					String nameGroup = "";
					// Appending "" turns any name value, including a non-string one, into text
					// before it is lowercased.
					nameGroup = object.get("name")+"";
					nameGroup = nameGroup.toLowerCase();
					if (nameGroup.contains(s.toString().toLowerCase()))
						arraySearch.put(object);
				}
				mAdapter.setData(arraySearch);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	private void excuteAsyncTask(){
		String url="https://api.example:81/interface/xmlrpc";
		// The body and OAuth signature are attached in onPreExecute rather than here.
		RequestTagsAsyncTask task=new RequestTagsAsyncTask(this, mRequestQueue, Request.Method.POST, url);
		task.execute();
	}

	private class RequestTagsAsyncTask extends VolleyAsyncTask{
		
		public RequestTagsAsyncTask(Context context, RequestQueue request_queue,
				int method, String url) {
			super(context, request_queue, method, url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// The spinner is hidden again by onPostExecute and onErrorExecute.
			findViewById(R.id.pb_loading_data).setVisibility(View.VISIBLE);
			XMLBodyRequest mXMLBody=new XMLBodyRequest();
			mXMLBody.put("usejournal", "string", journal);
			// The oauth auth_method is added only for a logged-in user, but the request is signed
			// below in both cases.
			if (LJSharedPreference.isLogin(SelectTagsActivity.this)){
				mXMLBody.put("auth_method","string","oauth");
			}
			String xml=mXMLBody.createXMLRequest("LJ.XMLRPC.getusertags");
			// The XML body goes onto this slot's request before it is signed.
			arrayRequest.get(position).setPostData(xml);
			Utils.log("XMLBodyRequest",xml);
			OAuth.getInstance().signVolleyRequest(arrayRequest.get(position));
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			try{
				if (!Utils.isStringEmpty(result)){
				JSONObject objectResponse=XMLBodyResponse.parseXMLResponse(result);
				JSONObject dataResponse= objectResponse.getJSONObject("value");
				Utils.log("ResponseRequestTags", objectResponse.toString());
				// Only an array under "tags" is accepted; any other shape produces a toast and
				// leaves arrayTags as it was.
				if (dataResponse.has("tags")&&dataResponse.get("tags") instanceof JSONArray){
					arrayTags=dataResponse.getJSONArray("tags");
					// The split is on exactly ", ", so "cats, dogs" gives ["cats","dogs"] while
					// "cats,dogs" stays a single entry.
					String[] listTags=tags.split(", ");
					for (int i=0;i<arrayTags.length();i++){
						JSONObject object=arrayTags.getJSONObject(i);
						boolean isCheck=false;
						boolean isOldValue=false;
						String tagName=object.get("name")+"";
						// Every entry is checked, and a match sets both flags. isOldValue records
						// that the tag was already on the post when this screen opened.
						for (int j=0;j<listTags.length;j++){
							if (Utils.isStringsEquals(tagName,listTags[j])){
								isCheck=true;
								isOldValue=true;
							}
						}
						object.put("checked", isCheck);	
						object.put("isOldValue", isOldValue);
					}
					mAdapter.setData(arrayTags);
				}
				else{
						Utils.showToast(SelectTagsActivity.this, "Data not is a JSONArray");
					}
				}
				else{
					Utils.showToast(SelectTagsActivity.this, "Data Null or Empty");
				}
			}
			catch(Exception ex){
				// Any parse or lookup failure shows its message, and execution still reaches the
				// spinner hide below.
				Utils.showToast(SelectTagsActivity.this, ex.getMessage());
				ex.printStackTrace();
			}
			findViewById(R.id.pb_loading_data).setVisibility(View.GONE);
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			if (error!=null)
				Utils.showToast(SelectTagsActivity.this, error.getMessage());
			findViewById(R.id.pb_loading_data).setVisibility(View.GONE);
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			Utils.showToast(SelectTagsActivity.this, "Error Before Run");
		}

	}

}
