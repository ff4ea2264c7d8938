/*
 * Shows the settings screen: the signed-in profile or a login button, the chosen alphabet/region,
 * and entries that open detail pages or an email chooser. onCreate builds the image options, binds
 * the views and then fills the profile, in that order. The region dialog writes the choice to
 * LJSharedPreference and reports through setResult whether it changed. notifyLogin refreshes the
 * profile when a login started from this screen completes, matched by the "from" marker placed in
 * the login intent's JSON.
 */
package com.galrirex.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.widget.CustomConntryDialog;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	View headerView;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * These keep their defaults until a logged-in user's stored info is parsed in loadProfileInfo
	 * or notifyLogin.
	 */
	String username = "";
	String userAvatar = "";
	int userId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().setTitle(getResources().getString(R.string.settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageLoader = ImageLoader.getInstance();
        // An empty or failing avatar URL falls back to empty_userpic, and loaded images are cached
        // on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_userpic)
                .showImageOnFail(R.drawable.empty_userpic)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
		// settupView must run first because loadProfileInfo writes to the views it looks up.
		settupView();
		loadProfileInfo();
	}

	private View v_type;
	private View v_about;
	private View v_temrs;
	private View v_dmca;
	private View v_privacy;
	private View v_support;
	private TextView tv_type;
	private TextView tv_name;
	
	private ImageView img_avatar;
	private LinearLayout lay_profleinfor;
	private Button bt_login;

	private void settupView() {

		v_type = findViewById(R.id.v_type);
		v_about = findViewById(R.id.v_about);
		v_temrs = findViewById(R.id.v_temrs);
		v_dmca = findViewById(R.id.v_dmca);
		v_privacy = findViewById(R.id.v_privacy);
		v_support = findViewById(R.id.v_support);

		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_name = (TextView) findViewById(R.id.tv_name);

		img_avatar = (ImageView) findViewById(R.id.img_avatar);
		lay_profleinfor = (LinearLayout) findViewById(R.id.lay_profleinfor);
		bt_login = (Button) findViewById(R.id.bt_login);

		v_type.setOnClickListener(this);
		v_about.setOnClickListener(this);
		v_temrs.setOnClickListener(this);
		v_dmca.setOnClickListener(this);
		v_privacy.setOnClickListener(this);
		v_support.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		
		// The stored code selects the label: "cyr" and "noncyr" have their own strings, and any
		// other value shows the Ukraine label.
		String type = LJSharedPreference.getCountry(this);
		showCheckImage(type);
		
	}
	
	 /**
	  * Only "cyr" and "noncyr" are matched exactly, so every other code falls through to the
	  * Ukraine text.
	  */
	 public void showCheckImage(String type){
		 if(type.equals("cyr")){
			 tv_type.setText(getResources().getString(R.string.txt_cylliric));
		 }else if(type.equals("noncyr")){
			 tv_type.setText(getResources().getString(R.string.txt_none_cylliric));
		 }else{
			 tv_type.setText(getResources().getString(R.string.txt_ukraine));
		 }
	 }
	 
	private void loadProfileInfo() {

		// When logged out, only the login button shows and the user fields keep their defaults.
		boolean isLogined = LJSharedPreference.isLogin(getApplicationContext());
		if (isLogined) {
            JSONObject userInfo = new JSONObject(LJSharedPreference.getUserInfo(this));
			// Concatenating with "" makes the parse work whether userid is stored as a number or a
			// string, for example 42 becomes "42" and then 42. A non-numeric value throws
			// NumberFormatException.
			userId = Integer.parseInt("" + userInfo.get("userid"));
			username = userInfo.getString("fullname");
			userAvatar = userInfo.getString("defaultpicurl");
			lay_profleinfor.setVisibility(View.VISIBLE);
			bt_login.setVisibility(View.GONE);
			tv_name.setText(username.toUpperCase());
			// An empty avatar URL uses the local drawable as the background instead of going
			// through the image loader.
			if (TextUtils.isEmpty(userAvatar)) {
				img_avatar.setBackgroundResource(R.drawable.img_avatar);
			} else {
				imageLoader.displayImage(userAvatar, img_avatar, options);
			}
		} else {
			lay_profleinfor.setVisibility(View.GONE);
			bt_login.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The JSON {"from":"SettingActivity"} goes to LoginActivity so that notifyLogin can
		// recognise that this screen started the login.
		case R.id.bt_login:
  		   Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
  		   JSONObject data = new JSONObject();
		   data.put("from", SettingActivity.class.getSimpleName());

  		   loginIntent.putExtra("data", data.toString());
  		   startActivity(loginIntent);
			break;
		case R.id.v_type:
			 showDialogCountry();
			break;
		case R.id.v_about:
			intent = new Intent(this, SettingDetaisActivity.class);
			// The type_details values 0 to 3 select about, terms, DMCA and privacy in
			// SettingDetaisActivity.
			intent.putExtra("type_details", 0);
			startActivity(intent);
			break;
		case R.id.v_temrs:
			intent = new Intent(this, SettingDetaisActivity.class);
			intent.putExtra("type_details", 1);
			startActivity(intent);
			break;
		case R.id.v_dmca:
			intent = new Intent(this, SettingDetaisActivity.class);
			intent.putExtra("type_details", 2);
			startActivity(intent);
			break;
		case R.id.v_privacy:
			intent = new Intent(this, SettingDetaisActivity.class);

			intent.putExtra("type_details", 3);
			startActivity(intent);

			break;
		case R.id.v_support:
			// Sends a mail-typed intent through a chooser. If no app can handle it,
			// ActivityNotFoundException is caught and a toast is shown instead.
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, "");
			try {
				startActivity(
						Intent.createChooser(email, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(SettingActivity.this,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
	}


	/**
	 * Ignores logins that started elsewhere, with "from" compared case-insensitively. For a match
	 * it rereads the stored user info and refreshes the profile views.
	 */
	@Override
	public void notifyLogin(Object object) {
		JSONObject jsonData = new JSONObject(object.toString());
		if(jsonData.has("from") && jsonData.getString("from").equalsIgnoreCase(SettingActivity.class.getSimpleName())) {
			JSONObject userInfo = new JSONObject(LJSharedPreference.getUserInfo(getApplicationContext()));
			userId = Integer.parseInt("" + userInfo.get("userid"));
			username = userInfo.getString("fullname");
			userAvatar = userInfo.getString("defaultpicurl");
			loadProfileInfo();
		}
	}

	/**
	 * Each of the three buttons follows the same steps: set the result, save the code, move the
	 * dialog's check mark, update the label, then dismiss after a delay.
	 */
	private void showDialogCountry(){
		String type = LJSharedPreference.getCountry(this);
		final CustomConntryDialog dialog = new CustomConntryDialog(this, type) ;
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.bt_cylliric.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RESULT_OK is set only when the stored choice actually changes. Tapping the
				// current choice sets RESULT_CANCELED.
				if(!LJSharedPreference.getCountry(getApplicationContext()).equals("cyr")){
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				LJSharedPreference.setCountry(getApplicationContext(), "cyr");
				dialog.showCheckImage("cyr");
				tv_type.setText(getResources().getString(R.string.txt_cylliric));
				// Dismissing 350 ms later lets the moved check mark show briefly before the dialog
				// closes.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						 dialog.dismiss();
					}
				}, 350);
			}
		});
		dialog.bt_non_cylliric.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The change check is done before setCountry overwrites the stored value, so the
				// order of these steps matters.
				if(!LJSharedPreference.getCountry(getApplicationContext()).equals("noncyr")){
					setResult(RESULT_OK);

				}else{
					setResult(RESULT_CANCELED);

				}
				LJSharedPreference.setCountry(getApplicationContext(), "noncyr");
				dialog.showCheckImage("noncyr");
				tv_type.setText(getResources().getString(R.string.txt_none_cylliric));
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				}, 350);
			}
		});
		dialog.bt_ukraine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares against "ua", the same code saved just below.
				if(!LJSharedPreference.getCountry(getApplicationContext()).equals("ua")){
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				LJSharedPreference.setCountry(getApplicationContext(), "ua");
				dialog.showCheckImage("ua");
				tv_type.setText(getResources().getString(R.string.txt_ukraine));
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 dialog.dismiss();
					}
				}, 350);
			}
		});
	}

    /**
     * The same add menu is inflated whether or not the user is logged in. The add action decides
     * what to do.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_comment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add: {
                // A logged-in user opens the add-post screen. Otherwise login is started with this
                // screen's "from" marker.
                if (LJSharedPreference.isLogin(getApplicationContext())) {
                    AddPostActivity.showAddPost(SettingActivity.this);
                } else {
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    JSONObject data = new JSONObject();
                    data.put("from", SettingActivity.class.getSimpleName());

                    intentLogin.putExtra("data", data.toString());
                    startActivity(intentLogin);
                }
            }
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
}
