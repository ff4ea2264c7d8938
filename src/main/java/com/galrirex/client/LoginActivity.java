/*
 * Runs a two-step login from the form: AccessTokenTask trades the typed user name and password for
 * an OAuth token, and only on its success starts LoginTask, which fetches the user with that
 * token. The token lives in two places, the static OAuth.ACCESS_OAUTH_TOKEN and the stored
 * preference, and both are set together and cleared together by fail. LoginTask reads that token,
 * so it must not be started on its own. Only a fully parsed user reply sets the login flag,
 * answers the caller and finishes the screen.
 */
package com.galrirex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.galrirex.client.http.VolleyAsyncTask;
import com.galrirex.client.http.VolleyRequest;
import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.XMLBodyRequest;
import com.galrirex.client.utils.XMLBodyResponse;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Logs in: the user name and password are exchanged for an access token (xAuth), then
 * LJ.XMLRPC.login gives the user. Every screen then gets notifyLogin with the "data" extra
 * ({"from": the caller's simple class name, ...}), and a caller waiting for a result gets
 * RESULT_OK.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * The same constant is both the request's address and the URL handed to the signer in
	 * AccessTokenTask, so the signed URL and the requested one cannot drift apart.
	 */
	static final String URL_ACCESS_TOKEN = "https://api.example:81/oauth/access_token";
	static final String URL_XMLRPC = "https://api.example:81/interface/xmlrpc";

	/**
	 * Read afresh on each press of the login button.
	 */
	EditText ed_username, ed_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setTitle(getString(R.string.login));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ed_username = (EditText) findViewById(R.id.ed_username);
		ed_password = (EditText) findViewById(R.id.ed_password);
		findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
			}
		});
	}

	/**
	 * The checks run in order and the first that fails shows its alert and stops. Only the user
	 * name is trimmed, so "  bob " becomes "bob", while a password is sent exactly as typed.
	 */
	private void login() {
		hideSoftKeyboard();
		String username = ed_username.getText().toString().trim();
		String password = ed_password.getText().toString();
		if (username.length() == 0) {
			showAlertDialog(getString(R.string.please_enter_username));
		} else if (password.length() == 0) {
			showAlertDialog(getString(R.string.login_enter_password));
		} else if (!isOnline()) {
			showAlertDialog(getString(R.string.network_problem));
		} else {
			// Starts the chain: LoginTask is started only from this task's onPostExecute.
			new AccessTokenTask(this, mRequestQueue, username, password).execute(true);
		}
	}

	/**
	 * POSTs the xAuth form, signed with the consumer alone; the reply is
	 * "oauth_token=..&oauth_token_secret=..".
	 */
	class AccessTokenTask extends VolleyAsyncTask {
		/**
		 * The user name is kept so it can be passed to LoginTask as the fallback name.
		 */
		String username, password;

		AccessTokenTask(Context context, RequestQueue queue, String username, String password) {
			super(context, queue, Request.Method.POST, URL_ACCESS_TOKEN);
			this.username = username;
			this.password = password;
		}

		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			// Any token left from an earlier login is dropped before the header below is built, so
			// it is absent while this request is signed.
			OAuth.ACCESS_OAUTH_TOKEN = null;
			// The encoded form is both signed and sent as the body, so any change to it reaches
			// the signature and the post data alike.
			String body = "x_auth_username=" + OAuth.encode(username) + "&x_auth_password="
					+ OAuth.encode(password) + "&x_auth_mode=client_auth";
			VolleyRequest request = arrayRequest.get(index);
			try {
				// This header map entry also becomes the body's content type through
				// VolleyRequest.getBodyContentType.
				request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
				request.getHeaders().put("Authorization",
						OAuth.getInstance().createHeaderSignRequest(URL_ACCESS_TOKEN, "POST", body));
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			request.setPostData(body);
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response) {
			// Each pair is split at its first "=" only, so a value that itself contains "=" is
			// kept whole, and a pair with no "=" is skipped. For example,
			// "oauth_token=ab&oauth_token_secret=c%3D" gives
			// {"oauth_token":"ab","oauth_token_secret":"c="}. An empty reply gives {}, which is
			// still stored.
			JSONObject token = new JSONObject();
			for (String pair : response.trim().split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2)
					token.put(nameValue[0], URLDecoder.decode(nameValue[1]));
			}
			LJSharedPreference.setAccessToken(LoginActivity.this, token.toString());
			// Must be in place before LoginTask runs, since that task fetches the user with this
			// token.
			OAuth.ACCESS_OAUTH_TOKEN = token;
			new LoginTask(LoginActivity.this, mRequestQueue, username).execute(true);
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error) {
			// a refused login answers with its own message
			if (error.networkResponse != null && error.networkResponse.data != null
					&& error.networkResponse.data.length > 0) {
				// The error body is shown as received, decoded with the platform's default
				// charset.
				showAlertDialog(new String(error.networkResponse.data));
			} else {
				showAlertDialog(getString(R.string.network_problem));
			}
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			hideProgressDialog();
		}
	}

	/**
	 * Fetches the user with the new token and keeps it as user_info.
	 */
	class LoginTask extends VolleyAsyncTask {
		String username;

		LoginTask(Context context, RequestQueue queue, String username) {
			super(context, queue, Request.Method.POST, URL_XMLRPC);
			this.username = username;
		}

		@Override
		public void onPreExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			VolleyRequest request = arrayRequest.get(index);
			OAuth.getInstance().signVolleyRequest(request);
			XMLBodyRequest xmlBody = new XMLBodyRequest();
			// Both flags ask the login call to include the user's picture keywords and their
			// picture addresses.
			xmlBody.setOauth(true);
			xmlBody.put("getpickwurls", "boolean", 1);
			xmlBody.put("getpickws", "boolean", 1);
			request.setPostData(xmlBody.createXMLRequest("LJ.XMLRPC.login"));
		}

		@Override
		public void onPostExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, String response) {
			try {
				// The login reply is read from its "value" member. A fault reply carries faultCode
				// there, so fail drops the token and shows the server's faultString.
				JSONObject userInfo = XMLBodyResponse.parseXMLResponse(response).getJSONObject("value");
				if (userInfo.has("faultCode")) {
					fail(userInfo.getString("faultString"));
					return;
				}
				// Falls back to the typed name when the reply has no user name.
				if (!userInfo.has("username"))
					userInfo.put("username", username);
				// The user info is stored before the friend groups are walked, so an exception
				// there still leaves it saved while fail clears the token.
				LJSharedPreference.setUserInfo(LoginActivity.this, userInfo.toString());
				// Only a JSONArray is walked. The first group named like either favorites_group
				// string is stored, and break keeps later matches out.
				if (userInfo.has("friendgroups") && userInfo.get("friendgroups") instanceof JSONArray) {
					JSONArray groups = userInfo.getJSONArray("friendgroups");
					for (int i = 0; i < groups.length(); i++) {
						String name = groups.getJSONObject(i).getString("name");
						if (name.equals(getString(R.string.favorites_group_en))
								|| name.equals(getString(R.string.favorites_group_ru))) {
							LJSharedPreference.setFavoriteGroup(LoginActivity.this, groups.getJSONObject(i).toString());
							break;
						}
					}
				}
				// also stores the login time
				LJSharedPreference.setIsLogin(LoginActivity.this, true);
				// The caller's "data" extra goes back unchanged both as the result and to every
				// screen through notifyLoginAll. finish comes last.
				String data = getIntent().getStringExtra("data");
				Intent intent = new Intent();
				intent.putExtra("data", data);
				setResult(RESULT_OK, intent);
				BaseActivity.notifyLoginAll(data);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				fail(getString(R.string.error_data));
			}
		}

		@Override
		public void onErrorExecute(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index, VolleyError error) {
			fail(getString(R.string.network_problem));
		}

		@Override
		public void onErrorBeforeRun(RequestQueue queue, ArrayList<VolleyRequest> arrayRequest, int index) {
			hideProgressDialog();
		}
	}

	/**
	 * Drops the token of a login that did not finish and shows why.
	 */
	private void fail(String message) {
		// Stores an empty string rather than removing the preference.
		LJSharedPreference.setAccessToken(this, "");
		OAuth.ACCESS_OAUTH_TOKEN = null;
		showAlertDialog(message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item counts as handled. Only home does anything, which is to close the
		// screen.
		return true;
	}
}
