/*
 * Composes and sends a private message over XML-RPC. An incoming "data" extra that has a subject
 * prefills the recipient and a "Re:" title, and a stored draft triggers a dialog that restores or
 * discards it. The send menu item is enabled only while both the recipient and the body are
 * non-blank. sendMessage packs the fields into a JSON object for SendMessageTask, which posts
 * LJ.XMLRPC.sendmessage. A reply with a msgid clears the draft and finishes with RESULT_OK, and
 * faults are cleaned up into alert text. Back saves the draft. LoadFriendsTask fills the recipient
 * autocomplete from a friends feed and leaves out communities.
 */
package com.galrirex.client;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.adapter.ArrayFriendsAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

public class SendMessageActivity extends BaseActivity {
	/**
	 * Maps text shown in the recipient field to a user name. It is filled from the reply source
	 * and from the friends list.
	 */
	Hashtable<String,String> mapUserName=new Hashtable<String, String>();
	EditText ed_message;
	MultiAutoCompleteTextView ed_to;
	/**
	 * Set in onCreateOptionsMenu; the watcher checks it for null because text can change before
	 * the menu exists.
	 */
	MenuItem item;
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_send_message);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		ed_to=(MultiAutoCompleteTextView) findViewById(R.id.ed_to);
		EditText ed_title=(EditText) findViewById(R.id.ed_title);
		ed_message=(EditText) findViewById(R.id.ed_message);
		if (getIntent()!=null&&getIntent().hasExtra("data")){
			// The extra is a JSON string describing a received message.
			JSONObject data=new JSONObject(getIntent().getStringExtra("data"));
			if (data!=null&&data.has("subject")){
				if (data.has("from")){
					String from=data.getString("from");
					// A sender starting with "ext" is shown as-is and mapped to itself; any other
					// sender is shown by display_name, which maps to the real "from" value.
					if (from.startsWith("ext")){
						ed_to.setText(from);
						mapUserName.put(from,from);
					}
					else{
						ed_to.setText(data.getString("display_name"));
						mapUserName.put(data.getString("display_name"),from);
					}
				}
				// A subject already starting with "re:" in any case is kept, so "RE: Hi" stays as
				// it is; "Hello" becomes "Re:Hello", and an empty subject leaves the title blank.
				if (data.getString("subject").toLowerCase().startsWith("re:"))
					ed_title.setText(data.getString("subject"));
				else
					if (!data.getString("subject").equals("")) ed_title.setText("Re:"+data.getString("subject"));
			}
		}
		if (!LJSharedPreference.getDraftMessage(this).equals("")){
			final ConfirmDialog dialog=new ConfirmDialog(this);
			dialog.setMessage(getString(R.string.do_you_want_to_restore_draft));
			dialog.setOkButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDraftMessage();
					dialog.dismiss();
				}
			});
			dialog.setCancelButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining the restore wipes the stored draft, so the prompt will not appear
					// the next time.
					LJSharedPreference.setDraftMessage(getApplicationContext(), "");
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		ed_message.requestFocus();
		// The watchers are attached after prefilling, so the setText calls above do not reach
		// them.
		ed_to.addTextChangedListener(Listener);
		ed_message.addTextChangedListener(Listener);
	}
	
	private TextWatcher Listener=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (item != null) {
				// Trimming means whitespace-only input, such as "   ", counts as empty and keeps
				// send disabled.
				if (TextUtils.isEmpty(ed_to.getText().toString().trim())
						|| TextUtils.isEmpty(ed_message.getText().toString()
								.trim())) {
					item.setEnabled(false);
				} else {
					item.setEnabled(true);
				}
			}
		}
	};
	JSONArray listFriends;
	public class LoadFriendsTask extends VolleyAsyncTask {

		public LoadFriendsTask(Context context, RequestQueue request_queue,
				int method, String url) {
			super(context, request_queue, method, url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			VolleyRequest request = arrayRequest.get(position);
			try {
				// Builds an OAuth header for the request URL as a GET and then signs the request;
				// exceptions are only printed and are not rethrown.
				OAuth.getInstance().createHeaderSignRequest(request.getUrl(),
						"GET");
				OAuth.getInstance().signVolleyRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			JSONObject data = new JSONObject(result);
			// Without an "entry" key, listFriends keeps whatever value it held before.
			if (data != null && data.has("entry"))
				listFriends = data.getJSONArray("entry");
			if (listFriends != null) {
				JSONArray newListFriends=new JSONArray();
				for (int i=0;i<listFriends.length();i++){
					JSONObject friend=listFriends.getJSONObject(i);
					// Entries whose lj_journalType is "community" are dropped, so only personal
					// journals are offered as recipients.
					if (!friend.getString("lj_journalType").equals("community")) newListFriends.put(friend);
				}
				listFriends=newListFriends;
				if (listFriends.length() > 0) {

					String[] nameFriends = new String[listFriends.length()];
					for (int i = 0; i < nameFriends.length; i++) {
						JSONObject friend = listFriends.getJSONObject(i);
						nameFriends[i] = friend.getString("preferredUsername");
						// Friends are keyed by preferredUsername, mapping to that same name.
						mapUserName.put(nameFriends[i], friend.getString("preferredUsername"));
					}
					ArrayFriendsAdapter adapter = new ArrayFriendsAdapter(
							SendMessageActivity.this, listFriends, nameFriends);
					MultiAutoCompleteTextView ed_to = (MultiAutoCompleteTextView) findViewById(R.id.ed_to);
					ed_to.setAdapter(adapter);
					// CommaTokenizer lets the field complete several recipients separated by
					// commas.
					ed_to.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
					// The filtered list, without communities, is what gets stored through
					// setTempFriends.
					LJSharedPreference.setTempFriends(SendMessageActivity.this,
							listFriends.toString());
				}

			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {

		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

	}

	public class SendMessageTask extends VolleyAsyncTask {
		/**
		 * Holds the subject, body and to fields built by sendMessage.
		 */
		JSONObject data;
		public SendMessageTask(Context context, RequestQueue request_queue,
				int method, String url,JSONObject data) {
			super(context, request_queue, method, url);
			this.data=data;
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			try {
				showProgressDialog("",null);
				VolleyRequest request = arrayRequest.get(position);
				// The XML content type is set and the request is signed before the body is
				// attached below.
				request.getHeaders().put("Content-Type", "text/xml;charset=UTF-8");
				OAuth.getInstance().signVolleyRequest(request);
				XMLBodyRequest xmlBody=new XMLBodyRequest();
				xmlBody.setOauth(true);
				// An empty recipient cancels the request instead of posting it.
				if (data.getString("to").equals("")){
					this.setCancelRequest(true);
				}
				else {
					ArrayValue valueData=new ArrayValue();
					// Commas are stripped from the recipient text, so "alice, bob" is sent as the
					// single string "alice bob".
					valueData.setData("string",data.getString("to").replace(",",""));
					String body=xmlBody
							.put("subject", "string", data.getString("subject"))
							.put("body", "string", data.getString("body"))
							.put("to", valueData)
							.createXMLRequest("LJ.XMLRPC.sendmessage");
					request.setPostData(body);
				}
			} catch (Exception e) {
				// Any failure while preparing the request goes to onErrorBeforeRun, which only
				// hides the progress dialog.
				onErrorBeforeRun(queue, arrayRequest, position);
			}
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			hideProgressDialog();
			XMLBodyResponse responseBody=new XMLBodyResponse();
			try {
				JSONObject jsonResult=XMLBodyResponse.parseXMLResponse(result);
				if (jsonResult.has("value")&&jsonResult.get("value") instanceof JSONObject){
					JSONObject json=jsonResult.getJSONObject("value");
					// A msgid in the reply counts as success: the draft is cleared and the screen
					// closes with RESULT_OK.
					if (json.has("msgid")){
						LJSharedPreference.setDraftMessage(getApplicationContext(), "");
						setResult(RESULT_OK);
						finish();
					}
					else
						/*
						 * {"value":{"faultCode":"100","faultString":"Invalid username: unknow"}}
						 */
						if (json.has("faultCode")&&json.getInt("faultCode")==100){
							String faultString=json.getString("faultString");
								// "Invalid username: unknow" becomes the localized
								// invalid-username prefix followed by "unknow".
								faultString=getString(R.string.invalid_username)+faultString.replace("Invalid username:","").trim();
							showAlertDialog(faultString);
							
						}
						else {
							String errorMsg = json.getString("faultString");
							// Removes the first <img .../> tag before the HTML is converted to
							// text; for example "Bad <img src='x'/> text" becomes "Bad  text".
							int startIndex = errorMsg.indexOf("<img");
							int endIndex = -1;
							if (startIndex != -1) {
								endIndex = errorMsg.indexOf("/>", startIndex);
							}

							if (startIndex != -1 && endIndex != -1) {
								String img = errorMsg.substring(startIndex,
										endIndex + 2);
								errorMsg = errorMsg.replace(img, "");
							}

							// The HTML is turned into plain text, and the generic "Client error:
							// Invalid argument(s): " prefix is dropped.
							errorMsg = Html
									.fromHtml(errorMsg)
									.toString()
									.replace("Client error: Invalid argument(s): ",
											"");

							if (errorMsg
									.startsWith("This message cannot be sent to")) {
								// The fixed English wording is cut away to leave the recipient's
								// name, so "This message cannot be sent to bob because the
								// recipient has enabled the privacy options for their messages."
								// leaves "bob", which is then wrapped in localized text.
								errorMsg = errorMsg
										.replace("This message cannot be sent to ",
												"");
								errorMsg = errorMsg
										.replace(" because the recipient has enabled the privacy options for their messages.",
												"");
								showAlertDialog(getResources().getString(R.string.this_message_can_not) + " "
												+ errorMsg + getResources().getString(R.string.because_the_recipient));
							} else if (errorMsg
									.startsWith("Stop trying to message yourself")) {
								showAlertDialog(getResources().getString(R.string.stop_trying_to_message_yourself));
							} else {
								// Other faults show the raw faultString, not the cleaned errorMsg.
								showAlertDialog(json.getString("faultString"));
							}
						}
				}
			} catch (UnsupportedEncodingException e) {
				// Only UnsupportedEncodingException is caught here, and it is only logged.
				LJLog.log(e);
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			hideProgressDialog();
			// A transport error hides the progress dialog and shows a generic network message
			// instead of the server's text.
			showAlertDialog(getString(R.string.network_problem));
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			hideProgressDialog();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_send) {
			sendMessage();
			return true;
		}
		else
		if (id==android.R.id.home){
			// Home goes through onBackPressed, so it also saves the draft.
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Checks the fields without trimming, unlike the watcher, so a body of spaces passes here and
	 * is sent as-is.
	 */
	public void sendMessage(){
		EditText ed_to=(EditText) findViewById(R.id.ed_to);
		EditText ed_title=(EditText) findViewById(R.id.ed_title);
		EditText ed_message=(EditText) findViewById(R.id.ed_message);
		JSONObject message=new JSONObject();
		if (ed_to.getText().toString().equals(""))
			showAlertDialog(getString(R.string.please_enter_username));
		else
			if (ed_message.getText().toString().equals("")) 
				showAlertDialog(getString(R.string.please_input_your_message));
			else
				{

					message.put("subject",ed_title.getText().toString());
					message.put("body",ed_message.getText().toString());
					message.put("to",ed_to.getText().toString());
					SendMessageTask task = new SendMessageTask(
							SendMessageActivity.this, mRequestQueue,
							Request.Method.POST, "https://api.example:81/interface/xmlrpc",message);
					task.execute();
				}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_message_option_menu, menu);
		item = menu.findItem(R.id.action_send);
		// Send starts disabled until the watcher sees both the recipient and the body filled.
		item.setEnabled(false);
		return true;
	}
	
	public void saveDraftMessage(){
		EditText ed_to=(EditText) findViewById(R.id.ed_to);
		EditText ed_title=(EditText) findViewById(R.id.ed_title);
		EditText ed_message=(EditText) findViewById(R.id.ed_message);
		/* Don't save message if empty */
		if (ed_message.getText().toString().equals("")) {
			LJSharedPreference.setDraftMessage(getApplicationContext(), "");
		}
		else {
			JSONObject message = new JSONObject();
			message.put("subject", ed_title.getText().toString());
			message.put("body", ed_message.getText().toString());
			message.put("to", ed_to.getText().toString());

			LJSharedPreference.setDraftMessage(getApplicationContext(),
					message.toString());
		}
	}
	
	public void loadDraftMessage(){
		JSONObject data = new JSONObject(LJSharedPreference.getDraftMessage(getApplicationContext()));
		EditText ed_to=(EditText) findViewById(R.id.ed_to);
		EditText ed_title=(EditText) findViewById(R.id.ed_title);
		EditText ed_message=(EditText) findViewById(R.id.ed_message);
		// The draft's recipient is applied only when the field is empty, so a prefilled reply
		// target is kept; the title and body are always overwritten.
		if (ed_to.getText().toString().equals("")){
			ed_to.setText(data.getString("to"));
		}
		ed_title.setText(data.getString("subject"));
		ed_message.setText(data.getString("body"));		
	}
	
	@Override
	public void onBackPressed() {
		// Every exit through back first saves the draft or clears it.
		saveDraftMessage();
		finish();
	}

}
