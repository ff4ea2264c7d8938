/*
 * Shows a conversation with one correspondent whose details arrive as a JSON string in the "data"
 * intent extra. Loading sends two signed GET requests: the outbox filtered to that correspondent
 * as recipient, and the inbox filtered to that correspondent as sender. LoadMessageTask merges
 * both replies into arrayMessage, sorts them newest first and binds them to the list. Once both
 * replies are in, and if the data lists new message ids, SetReadMessageTask posts those ids in an
 * XML-RPC call. A successful reply from SendMessageActivity sets a flag that onResume uses to
 * reload the thread.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.adapter.MessageAdapter;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyParam;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.utils.ArrayValue;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONException;
import com.galrirex.client.xml2json.JSONObject;
import com.galrirex.client.xml2json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class MessageActivity extends BaseActivity {

	/**
	 * Request code for the reply screen; onActivityResult checks it before flagging a reload.
	 */
	public static int REQUEST_SEND_MESSAGE = 101;
	/**
	 * Both load replies add to this list, and loadMessage clears it, so each reload starts from an
	 * empty list.
	 */
	ArrayList<Message> arrayMessage = new ArrayList<Message>();
	/**
	 * Parsed intent extra: "last_notification" supplies the title, the correspondent id and the
	 * reply fields, and "new_messages" holds the ids to mark read.
	 */
	JSONObject data;
	ListView lv_chat;
	MessageAdapter adapter;
	/**
	 * Set by onActivityResult after a successful send and cleared by onResume when it reloads.
	 */
	boolean reLoadMessage = false;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_message);
		// The calls below read last_notification.from and last_notification.from_id from this
		// object.
		data = new JSONObject(getIntent().getStringExtra("data"));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		String name = data.getJSONObject("last_notification").getString("from");
		getSupportActionBar().setTitle(name.toUpperCase());
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		loadMessage();
	}

	public void loadMessage() {
		arrayMessage.clear();
		// Methods pair with the urls by index: entry 0 is the outbox whose recipients contain the
		// correspondent id, and entry 1 is the inbox whose sender equals it.
		int[] methods = { Method.GET, Method.GET };
		String[] urls = {
				"https://api.example:81/"
				+ "os/1.0/rest/messages/@me/@outbox?"
				+ "filterBy=recipients&filterOp=contains&"
				+ "filterValue="
			    + data.getJSONObject("last_notification").getInt("from_id"),
				"https://api.example:81/"
				+ "os/1.0/rest/messages/@me/@inbox?"
				+ "filterBy=senderId&filterOp=equals&"
				+ "filterValue=" 
				+ data.getJSONObject("last_notification").getInt("from_id") };
		VolleyParam[] params = VolleyParam.getVolleyParams(methods, urls);
		// Each load creates a new task, so its response counter starts again at zero.
		new LoadMessageTask(this, mRequestQueue, params).execute(true);
	}

	/**
	 * Async task to load the messages sent to and received from the sender.
	 * */

	public class LoadMessageTask extends VolleyAsyncTask {

		/**
		 * Counts replies, successes and errors alike, so onPostExecute can tell when the last
		 * request has answered.
		 */
		int count = 0;

		public LoadMessageTask(Context context, RequestQueue request_queue,
				VolleyParam[] params) {
			super(context, request_queue, params);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			// Each request is OAuth-signed for a GET on its own url before it is sent; exceptions
			// are printed and not rethrown.
			VolleyRequest request = arrayRequest.get(position);

			try {
				OAuth.getInstance().createHeaderSignRequest(request.getUrl(),
						"GET");
				OAuth.getInstance().signVolleyRequest(request);
				request.getHeaders().put("Content-Type", "application/json");

			} catch (AuthFailureError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			// Incremented before parsing, so a reply without status OK still counts toward
			// completion.
			count++;

			JSONObject object = new JSONObject(result);

			// Only a reply with status OK contributes; each result entry is wrapped as a Message
			// so the merged list can be sorted by time.
			if (object.has("status")
					&& object.getString("status").equals("OK")) {
				JSONArray array = object.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					Message message = (new Message(array.getJSONObject(i).toString()));
					arrayMessage.add(message);
				}
			}

			// Runs once, after the second reply: if the outbox answers first (count 1) nothing is
			// shown, and when the inbox answers (count 2) the merged list is sorted and shown.
			if (count == arrayRequest.size()) {
				Collections.sort(arrayMessage);
				// The first load builds the adapter with the correspondent id; later reloads only
				// hand it the new list.
				if (adapter == null) {
					adapter = new MessageAdapter(arrayMessage, data
							.getJSONObject("last_notification").getInt(
									"from_id"),MessageActivity.this);
					lv_chat.setAdapter(adapter);
				} else {
					adapter.setMessage(arrayMessage);
				}
				// Scrolls to the top, where the newest message sits after the sort.
				lv_chat.setSelection(0);
				// Marking read only starts when the data lists new message ids; SetReadMessageTask
				// reads the same ids again to build its body.
				JSONArray array = data.getJSONArray("new_messages");
				if (array.length() > 0) {
					new SetReadMessageTask(MessageActivity.this, mRequestQueue,
							Method.POST, "https://api.example:81/"
							+ "interface/xmlrpc")
							.execute();
				}

			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {
			// An error is fed through as an empty object, which has no status, so nothing is added
			// but the count still advances and the list is still shown.
			onPostExecute(queue, arrayRequest, position, "{}");
		}
	}

	/**
	 * A JSONObject that orders itself by its timeSent value, descending; each constructor only
	 * forwards to JSONObject.
	 */
	public class Message extends JSONObject implements Comparable<JSONObject> {

		
		public Message (){
			super();
		}
		public Message(JSONObject jo, String[] names) {
			super(jo, names);
		}
		public Message(JSONTokener x) throws JSONException {
			super(x);
		}
		public Message(Map<String, Object> map) {
			super(map);
		}
		public Message(Object object, String[] names) {
			super(object, names);
		}
		public Message(Object bean) {
			super(bean);
		}
		public Message(String baseName, Locale locale) throws JSONException {
			super(baseName, locale);
		}
		public Message(String source) throws JSONException {
			super(source);
		}
		@Override
		public int compareTo(JSONObject another) {
			// Subtracts this time from the other's, so later messages sort first: if this has
			// timeSent 200 and the other 100, the result is 100 - 200 = -100 and this comes first.
			return (int) (another.getLong("timeSent") - this.getLong("timeSent"));
		}
	}

	/**
	 * Async task to mark the new messages as read.
	 * */

	public class SetReadMessageTask extends VolleyAsyncTask {

		public SetReadMessageTask(Context context, RequestQueue request_queue,
				int method, String url) {
			super(context, request_queue, method, url);
		}

		@Override
		public void onPreExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {
			VolleyRequest request = arrayRequest.get(position);

			// With no loaded messages the request is cancelled instead of being built.
			if (arrayMessage.size() == 0) {
				setCancelRequest(true);
			} else {
				try {
					request.getHeaders().put("Content-Type",
							"text/xml;charset=UTF-8");
					OAuth.getInstance().signVolleyRequest(request);
					XMLBodyRequest xmlBody = new XMLBodyRequest();
					xmlBody.setOauth(true);
					// Each new message id becomes an i4 integer value under the qid parameter of
					// the setmessageread call.
					ArrayValue valueData = new ArrayValue();
					JSONArray array = data.getJSONArray("new_messages");
					for (int i = 0; i < array.length(); i++) {
						valueData.setData("i4", Integer.valueOf(array.getInt(i)));
					}

					String body = xmlBody
							.put("qid", valueData)
							.createXMLRequest("LJ.XMLRPC.setmessageread");
					request.setPostData(body);

				} catch (AuthFailureError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onPostExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				String result) {
			new XMLBodyResponse();
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position) {

		}

		@Override
		public void onErrorExecute(RequestQueue queue,
				ArrayList<VolleyRequest> arrayRequest, int position,
				VolleyError error) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Reply copies the correspondent's name and subject; display_name uses
		// poster_identity_display when last_notification has a poster_identity_type key, and from
		// otherwise.
		if (id == R.id.action_reply) {
			Intent intent = new Intent(this,SendMessageActivity.class);
			JSONObject last_notification = data.getJSONObject("last_notification");
			JSONObject messageData = new JSONObject();
			if(last_notification.has("poster_identity_type")){
				messageData.put("display_name", last_notification.getString("poster_identity_display"));			
			}else{
				messageData.put("display_name", last_notification.getString("from"));
			}
			messageData.put("from", last_notification.getString("from"));
			messageData.put("subject", last_notification.getString("subject"));
			intent.putExtra("data", messageData.toString());
			// Started for a result so that onActivityResult can flag a reload after a send.
			startActivityForResult(intent,REQUEST_SEND_MESSAGE);
			return true;
		}
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful reply sets the flag; the reload itself waits for onResume.
		if(resultCode == RESULT_OK &&  requestCode == REQUEST_SEND_MESSAGE){
			reLoadMessage = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(reLoadMessage){
			lv_chat.setSelection(0);
			// The flag is cleared before loading, so a later resume does not load again.
			reLoadMessage = false;
			loadMessage();
		}
	}
}
