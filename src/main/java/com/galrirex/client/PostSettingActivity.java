/*
 * Edits the privacy, comment and repost settings of a post, held as a JSON object passed in the
 * "data" extra, and returns the edited object to the caller. onCreate parses that JSON, logs its
 * entries and sets the privacy indicators and switches from it. Privacy clicks only record a
 * choice in mType, while the custom choice first goes through PostCustomActivity, whose result
 * updates allowmask in the shared objectData. Nothing is written back until Done calls back(true),
 * which copies the switches and mType into objectData and returns it as "objectSetting"; Back and
 * Up call back(false) and cancel.
 */
package com.galrirex.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.Iterator;

public class PostSettingActivity extends BaseActivity {

    /**
     * Starts the screen for a result under request code 102, so the caller gets the edited JSON
     * string in the "objectSetting" extra of its onActivityResult, or RESULT_CANCELED if the user
     * leaves without Done.
     */
    public static void showPostSetting(BaseActivity xActivity,
                                       String xData) {
        Intent xIntent = new Intent(xActivity,
                PostSettingActivity.class);
        xIntent.putExtra("data",
                xData);
        xActivity.startActivityForResult(xIntent,
                102);
    }

    /**
     * Working copy of the settings, parsed once in onCreate and then changed in place by
     * onActivityResult and back(true), so the returned JSON keeps every key this screen does not
     * touch.
     */
    JSONObject objectData;
    /**
     * Privacy choice: 1 public, 2 friends, 3 only me, 4 custom; 0 means no choice made on this
     * screen, so back(true) leaves "security" as it was.
     */
    int mType = 0;
    int selectionSpinner = 0;
    public static final int REQUEST_POST_CUSTOM = 100;
    ImageView img_post_to;
    TextView tv_post_to;
    View v_public,
            v_friend,
            v_only_me,
            v_custom;

    @Override
    protected void onCreate(Bundle xSavedInstanceState) {
        super.onCreate(xSavedInstanceState);
        setContentView(R.layout.activity_post_setting);
        String xData = getIntent().getStringExtra("data");
        // The "data" extra must hold a JSON object, since it is parsed before any view is set up.
        objectData = new JSONObject(xData);
        // Logs every key and its value of the incoming settings.
        Iterator<String> iterator = objectData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = objectData.get(key);
            Utils.log("Key",
                    key);
            Utils.log("Value",
                    value.toString());
        }
        getSupportActionBar().setTitle(getString(R.string.post_setting_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        img_post_to = (ImageView) findViewById(R.id.img_post_to);
        tv_post_to = (TextView) findViewById(R.id.tv_post_to);
        ((RelativeLayout) findViewById(R.id.lay_location)).setEnabled(false);
        ((TextView) findViewById(R.id.tv_setting_location)).setEnabled(false);
        ((ToggleButton) findViewById(R.id.tb_my_location)).setEnabled(false);
        ((RelativeLayout) findViewById(R.id.lay_repost_facebook)).setEnabled(false);
        ((TextView) findViewById(R.id.tv_setting_repost_facebook)).setEnabled(false);
        ((ToggleButton) findViewById(R.id.tb_repost_facebook)).setEnabled(false);

        // Tags give the privacy type: 1 public, 2 friends, 3 only me, 4 custom
        v_public = findViewById(R.id.v_public);
        v_friend = findViewById(R.id.v_friend);
        v_only_me = findViewById(R.id.v_only_me);
        v_custom = findViewById(R.id.v_custom);
        // Tags are boxed Integers because mSelectTypeClick reads them back with an Integer cast;
        // the same values are set on the indicator images below.
        v_public.setTag(1);
        v_friend.setTag(2);
        v_only_me.setTag(3);
        v_custom.setTag(4);
        v_public.setOnClickListener(mSelectTypeClick);
        v_friend.setOnClickListener(mSelectTypeClick);
        v_only_me.setOnClickListener(mSelectTypeClick);
        v_custom.setOnClickListener(mCustomClick);

        ((ImageView) findViewById(R.id.img_select_post_public)).setTag(1);
        ((ImageView) findViewById(R.id.img_select_post_friends)).setTag(2);
        ((ImageView) findViewById(R.id.img_select_post_only_me)).setTag(3);
        ((ImageView) findViewById(R.id.img_select_post_custom)).setTag(4);
        ((ImageView) findViewById(R.id.img_select_post_public)).setOnClickListener(mSelectTypeClick);
        ((ImageView) findViewById(R.id.img_select_post_friends)).setOnClickListener(mSelectTypeClick);
        ((ImageView) findViewById(R.id.img_select_post_only_me)).setOnClickListener(mSelectTypeClick);
        ((ImageView) findViewById(R.id.img_select_post_custom)).setOnClickListener(mCustomClick);
        ((TextView) findViewById(R.id.tv_post_custom)).setOnClickListener(mCustomClick);
        ((ImageView) findViewById(R.id.img_go_custom)).setOnClickListener(mCustomClick);

        // Picks the initial indicator from "security": "private" is only me, "public" is public,
        // and "usemask" with allowmask 1 is friends while any other mask is custom; any other
        // value marks no indicator. mType stays 0 here, so pressing Done without clicking keeps
        // this security value.
        String mSecurity = objectData.getString("security");
        if (Utils.isStringsEquals(mSecurity,
                "private")) {
            img_post_to.setImageResource(R.drawable.img_post_setting_private);
            tv_post_to.setText(getString(R.string.only_for_me));
            ((ImageView) findViewById(R.id.img_select_post_only_me)).setImageResource(R.drawable.img_setting_selected);
        } else if (Utils.isStringsEquals(mSecurity,
                "public")) {
            img_post_to.setImageResource(R.drawable.img_post_setting_public);
            tv_post_to.setText(getString(R.string.txt_public));
            ((ImageView) findViewById(R.id.img_select_post_public)).setImageResource(R.drawable.img_setting_selected);
        } else if (Utils.isStringsEquals(mSecurity,
                "usemask")) {
            // Read only in the "usemask" branch, so allowmask has to be present only when security
            // is "usemask".
            int mAllowMask = objectData.getInt("allowmask");
            if (mAllowMask == 1) {
                img_post_to.setImageResource(R.drawable.img_post_setting_private);
                tv_post_to.setText(getString(R.string.only_for_friends));
                ((ImageView) findViewById(R.id.img_select_post_friends)).setImageResource(R.drawable.img_setting_selected);
            } else {
                img_post_to.setImageResource(R.drawable.img_post_setting_custom);
                tv_post_to.setText(getString(R.string.custom));
                ((ImageView) findViewById(R.id.img_select_post_custom)).setImageResource(R.drawable.img_setting_selected);
            }
        }

        // Comment and email options are stored as 1 or 0, not booleans; email notification is read
        // only when comments are on, otherwise its switch is cleared and disabled.
        int option_comment = objectData.getInt("option_comment");
        if (option_comment == 1) {
            ((Switch) findViewById(R.id.switch_comment)).setChecked(true);

            int option_email_notification = objectData.getInt("option_email_notification");
            if (option_email_notification == 1) {
                ((Switch) findViewById(R.id.switch_email_notification)).setChecked(true);
            } else {
                ((Switch) findViewById(R.id.switch_email_notification)).setChecked(false);
            }
        } else {
            ((Switch) findViewById(R.id.switch_comment)).setChecked(false);
            ((Switch) findViewById(R.id.switch_email_notification)).setChecked(false);
            ((Switch) findViewById(R.id.switch_email_notification)).setEnabled(false);
        }
        ((Switch) findViewById(R.id.switch_comment)).setOnCheckedChangeListener(mOptionCommentSwitch);

        // When twitter_visible is true the switch takes option_repost_twitter; in both branches
        // the row and its divider are hidden. back(true) still reads this switch, so its state is
        // what gets saved.
        boolean visible = objectData.getBoolean("twitter_visible");
        if (visible) {
            boolean option_repost_twitter = objectData.getBoolean("option_repost_twitter");
            ((Switch) findViewById(R.id.switch_repost_twitter)).setChecked(option_repost_twitter);
            ((RelativeLayout) findViewById(R.id.lay_repost_twitter)).setVisibility(View.GONE);
            findViewById(R.id.line_repost_twitter).setVisibility(View.GONE);
        } else {
            ((RelativeLayout) findViewById(R.id.lay_repost_twitter)).setVisibility(View.GONE);
            findViewById(R.id.line_repost_twitter).setVisibility(View.GONE);
        }
    }

    /**
     * Handles public, friends and only me: stores the tag in mType, clears all four indicators and
     * then marks only the chosen one and updates the summary image and text. A tag outside 1 to 3
     * leaves every indicator cleared.
     */
    private View.OnClickListener mSelectTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int xType = (Integer) v.getTag();
            mType = xType;
            ((ImageView) findViewById(R.id.img_select_post_public)).setImageResource(R.drawable.img_setting_not_selected);
            ((ImageView) findViewById(R.id.img_select_post_friends)).setImageResource(R.drawable.img_setting_not_selected);
            ((ImageView) findViewById(R.id.img_select_post_only_me)).setImageResource(R.drawable.img_setting_not_selected);
            ((ImageView) findViewById(R.id.img_select_post_custom)).setImageResource(R.drawable.img_setting_not_selected);

            switch (xType) {
                case 1:
                    ((ImageView) findViewById(R.id.img_select_post_public)).setImageResource(R.drawable.img_setting_selected);
                    ((ImageView) findViewById(R.id.img_post_to)).setImageResource(R.drawable.img_post_setting_public);
                    ((TextView) findViewById(R.id.tv_post_to)).setText(getString(R.string.txt_public));
                    break;
                case 2:
                    ((ImageView) findViewById(R.id.img_select_post_friends)).setImageResource(R.drawable.img_setting_selected);
                    ((ImageView) findViewById(R.id.img_post_to)).setImageResource(R.drawable.img_post_setting_private);
                    ((TextView) findViewById(R.id.tv_post_to)).setText(getString(R.string.only_for_friends));
                    break;
                case 3:
                    ((ImageView) findViewById(R.id.img_select_post_only_me)).setImageResource(R.drawable.img_setting_selected);
                    ((ImageView) findViewById(R.id.img_post_to)).setImageResource(R.drawable.img_post_setting_private);
                    ((TextView) findViewById(R.id.tv_post_to)).setText(getString(R.string.only_for_me));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the custom privacy screen with the user's friend groups as a JSON array string and the
     * current allowmask. If the user is not logged in, the stored user info has no "friendgroups",
     * or reading it throws, it passes an empty string; allowmask is -1 unless it was read from
     * objectData.
     */
    private View.OnClickListener mCustomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mData = "";
            int mAllowMask = -1;
            if (LJSharedPreference.isLogin(PostSettingActivity.this)) {
                JSONObject jsonObject = new JSONObject(LJSharedPreference.getUserInfo(PostSettingActivity.this.getApplicationContext()));
                if (jsonObject.has("friendgroups")) {
                    try {
                        JSONArray arrayGroup = jsonObject.getJSONArray("friendgroups");
                        mData = arrayGroup.toString();
                        if (objectData.has("allowmask")) {
                            mAllowMask = objectData.getInt("allowmask");
                        }
                    } catch (Exception e) {
                    }
                }
            }

            Utils.log("ArrayGroup",
                    mData);
            PostCustomActivity.show(PostSettingActivity.this,
                    mData,
                    mAllowMask);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result with request code REQUEST_POST_CUSTOM and a non-null Intent
        // changes anything; a cancelled custom screen leaves the earlier choice as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_POST_CUSTOM:
                    if (data != null) {
                        int xAllowMask = data.getIntExtra("allowmask", -1);
                        // Only a positive mask is kept; 0, a negative value or a missing extra
                        // (default -1) is stored as -1. For example, a result of 6 stores 6, while
                        // a result of 0 stores -1.
                        if (xAllowMask > 0) {
                            objectData.put("allowmask", xAllowMask);
                        } else {
                            objectData.put("allowmask", -1);
                        }
                        // Choosing custom sets mType 4, so back(true) writes "usemask" and keeps
                        // the allowmask just stored; on the next open any mask other than 1 shows
                        // as custom again.
                        mType = 4;
                        ((ImageView) findViewById(R.id.img_select_post_public)).setImageResource(R.drawable.img_setting_not_selected);
                        ((ImageView) findViewById(R.id.img_select_post_friends)).setImageResource(R.drawable.img_setting_not_selected);
                        ((ImageView) findViewById(R.id.img_select_post_only_me)).setImageResource(R.drawable.img_setting_not_selected);
                        ((ImageView) findViewById(R.id.img_select_post_custom)).setImageResource(R.drawable.img_setting_not_selected);
                        ((ImageView) findViewById(R.id.img_select_post_custom)).setImageResource(R.drawable.img_setting_selected);
                        ((ImageView) findViewById(R.id.img_post_to)).setImageResource(R.drawable.img_post_setting_custom);
                        ((TextView) findViewById(R.id.tv_post_to)).setText(getString(R.string.custom));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ends the screen. With true it copies the switches into objectData, applies the privacy
     * choice in mType and returns the whole object as a string with RESULT_OK; with false it
     * returns RESULT_CANCELED and discards all edits.
     */
    private void back(boolean xIsCheck) {
        if (xIsCheck) {
            Intent intent = new Intent();
            boolean option_comment = ((Switch) findViewById(R.id.switch_comment)).isChecked();
            boolean option_email_notification = ((Switch) findViewById(R.id.switch_email_notification)).isChecked();
            boolean option_post_to_twitter = ((Switch) findViewById(R.id.switch_repost_twitter)).isChecked();

            // Written as 1 or 0 to match the getInt reads in onCreate; option_repost_twitter below
            // stays a boolean to match its getBoolean read.
            if (option_comment) {
                objectData.put("option_comment",
                        1);
            } else {
                objectData.put("option_comment",
                        0);
            }
            if (option_email_notification) {
                objectData.put("option_email_notification",
                        1);
            } else {
                objectData.put("option_email_notification",
                        0);
            }

            objectData.put("option_repost_twitter",
                    option_post_to_twitter);
            // Friends is written as "usemask" with allowmask 1, the same pair onCreate reads as
            // friends. Custom writes only "usemask" and relies on the allowmask already in
            // objectData. mType 0 writes nothing, so the incoming security and allowmask are kept.
            switch (mType) {
                case 1:
                    objectData.put("security",
                            "public");
                    break;
                case 2:
                    objectData.put("security",
                            "usemask");
                    objectData.put("allowmask",
                            1);
                    break;
                case 3:
                    objectData.put("security",
                            "private");
                    break;
                case 4:
                    objectData.put("security",
                            "usemask");
                    break;
                default:
                    break;
            }

            intent.putExtra("objectSetting",
                    objectData.toString());
            setResult(RESULT_OK,
                    intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();

    }

    /**
     * Keeps email notification tied to comments: turning comments off clears and disables the
     * email switch, and turning them on checks and enables it. Because of this, back(true) never
     * saves email notification as 1 while comments are off.
     */
    private CompoundButton.OnCheckedChangeListener mOptionCommentSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (!isChecked) {
                ((Switch) findViewById(R.id.switch_email_notification)).setChecked(false);
                ((Switch) findViewById(R.id.switch_email_notification)).setEnabled(false);
            } else {
                ((Switch) findViewById(R.id.switch_email_notification)).setChecked(true);
                ((Switch) findViewById(R.id.switch_email_notification)).setEnabled(true);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The system back key cancels, so edits are saved only through the Done action.
        back(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu xMenu) {
        getMenuInflater().inflate(R.menu.post_setting_menu,
                xMenu);
        return super.onCreateOptionsMenu(xMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up cancels like the back key, and Done saves. Both call finish() through back before
        // super is called, and the method returns super's result.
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
        return super.onOptionsItemSelected(item);
    }
}
