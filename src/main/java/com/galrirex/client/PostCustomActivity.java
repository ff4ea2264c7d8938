/*
 * Lets the user pick custom groups for a post. It receives the groups as a JSON array string along
 * with the current allowmask, marks a group checked when its id is among the ids
 * Utils.getGroupMask derives from the mask, and lists them. Typing filters the list by a
 * case-insensitive substring of the group name. Done returns RESULT_OK with the adapter's
 * allowmask, while home and back return RESULT_CANCELED.
 */
package com.galrirex.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.galrirex.client.adapter.PostCustomGroupAdapter;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class PostCustomActivity extends BaseActivity {

	JSONArray arrayGroup;
	PostCustomGroupAdapter mAdapter;
	ListView lv_group;
	EditText ed_search;
	String data;
	int allowmask;
	
	/**
	 * Starts this screen for a result under PostSettingActivity.REQUEST_POST_CUSTOM, so the caller
	 * gets the chosen mask in onActivityResult.
	 */
	public static void show(BaseActivity activity,String data, int allowmask) {
		Intent intent = new Intent(activity,PostCustomActivity.class);
		intent.putExtra("data",data);
		intent.putExtra("allowmask", allowmask);
		activity.startActivityForResult(intent, PostSettingActivity.REQUEST_POST_CUSTOM);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_custom_group);
		data = getIntent().getStringExtra("data");
		// Falls back to -1 when the extra is absent.
		allowmask = getIntent().getIntExtra("allowmask",-1);
		// With empty or missing data, no array, adapter or list is created, and the search watcher
		// does nothing.
		if(!TextUtils.isEmpty(data)){
			arrayGroup = new JSONArray(data);
		}
		getSupportActionBar().setTitle(getString(R.string.custom));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		lv_group = (ListView) findViewById(R.id.lv_group);
		ed_search = (EditText) findViewById(R.id.ed_search);
		ed_search.addTextChangedListener(mTextWatcher);
		if(!TextUtils.isEmpty(data)){
			ArrayList<Integer> array = Utils.getGroupMask(allowmask);
			for(int i = 0;i < array.size();i++){
				Utils.log("idGroup",""+String.valueOf(array.get(i)));
			}
			for(int i = 0;i < arrayGroup.length();i++){
				// A group is checked when its id equals any id from the mask: ids [3, 7] check the
				// groups with ids 3 and 7 and leave the rest unchecked.
				int parent = arrayGroup.getJSONObject(i).getInt("id");
				boolean isCheck = false;
				for(int j = 0;j < array.size();j++){
					if(array.get(j).intValue() == parent){
						isCheck = true;
					}
				}
				// The flag is written into the arrayGroup objects themselves, so the filtered
				// lists built later share it.
				arrayGroup.getJSONObject(i).put("checked", isCheck);
			}
			mAdapter = new PostCustomGroupAdapter(this, arrayGroup);
			lv_group.setAdapter(mAdapter);
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(data)) {
				// Each keystroke builds a fresh array from the full arrayGroup with the same
				// objects, so check states carry across searches; an empty query matches every
				// group.
				JSONArray arraySearch = new JSONArray();
				for (int i = 0; i < arrayGroup.length(); i++) {
					JSONObject object = arrayGroup.getJSONObject(i);
					// Converted to a string so a non-string name can still be compared; the query
					// "fam" matches a group named "Family".
					String nameGroup = ("" + object.get("name")).toLowerCase();
					if (nameGroup.contains(s.toString().toLowerCase())) {
						arraySearch.put(object);
					}
				}
				mAdapter.setData(arraySearch);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.post_setting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back(false);
			break;
		case R.id.action_done:
			back(true);
			break;
		default:
			break;
		}
		// Home and done both reach this line as well, after back has already called finish.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		back(false);
	}

	private void back(boolean isCheck) {
		if(isCheck){
			if(mAdapter != null){
				// The mask comes from the adapter's current check states, not from the mask passed
				// in.
				int value = mAdapter.getAllowMask();
				Utils.log("AllowMask", value+"");
				Intent intent = new Intent();
				intent.putExtra("allowmask", value);
				setResult(RESULT_OK,intent);
			}else{
				// With no adapter, done still reports RESULT_OK, but with no intent, so no
				// allowmask comes back.
				setResult(RESULT_OK, null);
			}
		}else{
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
