/*
 * Hosts two NotificationFragment tabs in a pager with a stretched tab strip: one built with 0 and
 * titled notifications, one built with 1 and titled messages. Successful results from activities
 * started here are passed to both fragments. The send action opens SendMessageActivity when the
 * user is logged in and LoginActivity otherwise.
 */
package com.galrirex.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.galrirex.client.adapter.ViewPagerStateAdapter;
import com.galrirex.client.fragment.BaseFragment;
import com.galrirex.client.fragment.NotificationFragment;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity {

	private NotificationFragment notiFragment;
	private NotificationFragment messageFragment;
	public static final int REQUEST_MESSAGE = 100;
	public static final int TOTAL_NOTIFICATION_PAGE = 30;

	private boolean reloadNotification = false;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_notification);
		PagerSlidingTabStrip tab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tab.setShouldExpand(true);
		ViewPager viewPaper = (ViewPager) findViewById(R.id.pager);
		notiFragment = new NotificationFragment(0);
		notiFragment.setTitle(getResources().getString(R.string.notifications));
		messageFragment = new NotificationFragment(1);
		messageFragment.setTitle(getResources().getString(R.string.messages_tab));
		ArrayList<BaseFragment> list = new ArrayList<BaseFragment>();
		list.add(notiFragment);
		list.add(messageFragment);
		viewPaper.setAdapter(new ViewPagerStateAdapter(getSupportFragmentManager(), list));
		tab.setViewPager(viewPaper);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.notifications));
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK results are passed on, to both fragments alike, whatever the request
		// code.
		if (resultCode == RESULT_OK) {
			notiFragment.onActivityResult(requestCode, resultCode, data);
			messageFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		if (reloadNotification) {
			reloadNotification = false;
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_message_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_send:
			if (LJSharedPreference.isLogin(getApplicationContext())) {
				Intent intentLogin = new Intent(getApplicationContext(), SendMessageActivity.class);
				// A logged-in user gets a compose screen whose subject and display_name start
				// empty.
				JSONObject data = new JSONObject();
				data.put("subject", "");
				data.put("display_name", "");
				intentLogin.putExtra("data", data.toString());
				startActivity(intentLogin);
			} else {
				Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
				JSONObject data = new JSONObject();
				// The login screen is told where it came from through a from field holding this
				// class's simple name.
				data.put("from", NotificationActivity.class.getSimpleName());
				intentLogin.putExtra("data", data.toString());
				startActivity(intentLogin);
			}
			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ones, without calling super.
		return true;
	}

}
