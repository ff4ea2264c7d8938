/*
 * Lets the user pick tags for a post, either by checking boxes in a list of their stored tags or
 * by typing comma-separated names, and keeps the two views in step. The tag list is read from the
 * ORMLite database on create. A background task downloads it from the server when the download
 * flag is unset or when Refresh is chosen; the task sorts the tags, stores them and sets the flag.
 * Typing filters the list by the entry under the cursor, checking a box writes its tag into that
 * entry and unchecking removes it, while each row's checked state is read back from the text. Save
 * returns the normalised string under "SELECTED_TAGS" with RESULT_OK, and Back with changed tags
 * asks for confirmation first.
 */
package com.rennevo.ljclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJTag;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectTagsActivity extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener {
  private final String LOG_TAG = getClass().getSimpleName();

  
  private EditText mTagsText;
  private TextView mMessageText;
  private ListView mTagsList;
  private List<LJTag> mUserTags;
  private ListAdapter mAdapter;
  /**
   * The incoming "SELECTED_TAGS" string as placed in the field, with ", " appended when it is not
   * blank; Back compares the current text against it, and it stays null when no extra was passed.
   */
  private String mTags;
  
  private static final int MENU_REFRESH = 2;

  private static final int CONFIRM_DISCARD_DIALOG = 1;
  
  static {
    // The static initializer runs before any instance exists, so getHelper() in onCreate can
    // already open this helper class.
    OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Preferences.setContextLanguage(this);
    Log.v(LOG_TAG, "OnCreate");
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.select_tags_screen);
    
    // The tags are loaded and sorted before setupViews because the adapter built there wraps this
    // same list object.
    mUserTags = getHelper().getTableData(LJTag.class);
    Collections.sort(mUserTags);

    setupViews();
    
    // The flag is set only after a successful download and store, so later launches use the
    // database copy; the Refresh menu item forces a new download.
    if (!Preferences.getDownloadFlag("ljclient.download.flag.usertags")) {
      new updateTagsTask().execute();
    }
  }
  
  

  /******************************************************************************************
   * Frame Lifecycle Stuff
   */
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu
      .add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh)
      .setIcon(R.drawable.ic_menu_refresh);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
    case MENU_REFRESH:
      new updateTagsTask().execute();
      break;
    }
    return true;
  }  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaches the watcher that setupViews attached to the same field.
    mTagsText.removeTextChangedListener(filterTextWatcher);
  }
  
  
  /******************************************************************************************
   * Helper Methods
   */
  
  private void setupViews() {
    Resources res = getResources();
    
    mTagsText = (EditText) findViewById(R.id.text_tags);
    mTagsText.addTextChangedListener(filterTextWatcher);
    
    mMessageText = (TextView) findViewById(R.id.text_message);
    // With no stored tags, the message says the user has none if a download already happened, and
    // otherwise that the data was not loaded yet.
    if (mUserTags.size() == 0) {
      if (Preferences.getDownloadFlag("ljclient.download.flag.usertags")) {
        mMessageText.setText(res.getString(R.string.select_tags_view_notagsavailable));
      } else {
        mMessageText.setText(res.getString(R.string.common_data_not_loaded));
      }
    }
    
    mTagsList = (ListView) findViewById(R.id.list_tags);
    mTagsList.setItemsCanFocus(true);
    // getView inflates custom_list_line itself, so the layout id passed here does not decide how
    // rows look.
    mAdapter = new ListAdapter(this, android.R.layout.simple_list_item_multiple_choice, mUserTags);
    mTagsList.setAdapter(mAdapter);
    
    mTags = getIntent().getStringExtra("SELECTED_TAGS");
    if (mTags != null) {
      // The trailing ", " puts the cursor in a fresh empty entry, so the next check or typing adds
      // a tag instead of replacing the last one. For example, "a,,b" becomes "a,,b, " and then "a,
      // b, " after the replaces; a blank string gets nothing appended.
      if (mTags.trim().length() != 0) {
        mTags += ", ";
      }
      mTags = mTags.replace(",,", ", "); 
      mTags = mTags.replace(", ,", ", "); 
      mTagsText.setText(mTags);
      mTagsText.setSelection(mTags.length(), mTags.length());
    }
    
    Button save_button = (Button) findViewById( R.id.button_save );
    save_button.setOnClickListener( this );
    
    // Focus starts on the list rather than on the text field.
    mTagsList.requestFocus();
  }
  

  
  /******************************************************************************************
   * UI Stuff
   */
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;

    // Both sides are normalised and compared ignoring case, so "Foo,bar" and "foo, bar, " count as
    // unchanged. Returning true consumes Back, so the activity stays open until the dialog is
    // answered.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      String tags = prepareString(mTagsText.getText().toString());
      if (!equalTagSets(mTags == null ? "" : mTags, tags)) {
        Log.d(LOG_TAG, "Tags changed");
        showDialog(CONFIRM_DISCARD_DIALOG);
        return result;
      }
    }
    result = super.onKeyDown(keyCode, event);

    return result;
  }
  
  /**
   * Order still matters: "a, b" and "b, a" compare as different.
   */
  private boolean equalTagSets(String tagset_1, String tagset_2) {
    String tags_1 = prepareString(tagset_1);
    String tags_2 = prepareString(tagset_2);
    return tags_1.equalsIgnoreCase(tags_2);
  }  
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Activity's managed-dialog mechanism calls this once per id and reuses the dialog on later
    // showDialog calls. Yes finishes without calling setResult, so the caller gets
    // RESULT_CANCELED.
    switch(id) {
    case CONFIRM_DISCARD_DIALOG:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      Resources res = getResources();
      dialog = builder.setTitle(res.getString(R.string.common_confirm_discard_title))
             .setIcon(android.R.drawable.ic_dialog_alert)
             .setMessage(res.getString(R.string.selecttags_confirm_discard_message))
             .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                 finish();
                 }
             })
             .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() { 
               // No only closes the dialog and leaves the activity open.
               public void onClick(DialogInterface dialog, int whichButton) {
               }
             })
             .create();
      break;
    default:
        dialog = super.onCreateDialog(id);
    }; 
    return dialog;
  }  
  
  /**
   * Every entry equal to the name, ignoring case and surrounding spaces, is dropped, so duplicates
   * all go. For example, "foo, Bar, baz" with "bar" gives ["foo"," baz"] and then "foo, baz, ".
   */
  private void removeTag(String tag_name) {
    String[] tags_array = mTagsText.getText().toString().split(",");
    ArrayList<String> tags_list = new ArrayList<String>();
    String tag_name_trimmed = tag_name.trim();

    for (int i = 0; i < tags_array.length; i++) {
      if (!tags_array[i].trim().equalsIgnoreCase(tag_name_trimmed)) {
        tags_list.add(tags_array[i]);        
      }
    }
    String new_string = prepareString(tags_list) + ", ";
    mTagsText.setText(new_string);
    mTagsText.setSelection(new_string.length(), new_string.length());
  }

  private void replaceCurrentInputWithTag(String tag_name) {
    String input_str = mTagsText.getText().toString();
    int position = mTagsText.getSelectionStart();
    
    // A limit of -1 keeps trailing empty strings, so "foo, " splits to ["foo"," "] and the blank
    // slot after the last comma counts as an entry.
    String[] tags_array = input_str.split(",", -1);
    // Counts the commas before the cursor, giving the index of the entry the cursor is in. For
    // "foo, " it is 1, the blank entry after the comma, so the result is "foo, bar, ". For an
    // empty field it is 0, the single blank slot, so the result is "bar, ".
    int array_pos = input_str.substring(0, position).split(",", -1).length - 1;
  
    if (array_pos >= tags_array.length) {
      String[] new_array = new String[array_pos + 1];
      for (int i = 0; i < tags_array.length; i++) {
        new_array[i] = tags_array[i];
      }
      new_array[array_pos] = tag_name;
      
      String new_string = prepareString(new_array) + ", ";
      mTagsText.setText(new_string);
      mTagsText.setSelection(new_string.length(), new_string.length());
      return;
    }    
    
    // The entry under the cursor, including any partial text typed there, is overwritten. For
    // example, "foo, ba" with the cursor at the end and tag "bar" gives ["foo","bar"] and then
    // "foo, bar, ". prepareString trims the entries and drops blank ones.
    tags_array[array_pos] = tag_name;
    String new_string = prepareString(tags_array) + ", ";
    mTagsText.setText(new_string);
    mTagsText.setSelection(new_string.length(), new_string.length());
  }

  /**
   * Returns the trimmed text between the last comma before position and the next comma at or after
   * it. For example, "foo, ba" at position 7: the comma is at 3, so the start is 4, there is no
   * next comma, so the end is 7, giving "ba".
   */
  private CharSequence getFilterSequence(CharSequence s, int position) {
    String input_str = s.toString();
    int comma_pos;

    comma_pos = input_str.substring(0, position).lastIndexOf(",");
    if (comma_pos == -1) {
      comma_pos = 0;
    } else {
      comma_pos += 1; // skip ','
    }
      
    int next_comma_pos = input_str.indexOf(",", position);
    if (next_comma_pos == -1) {
      next_comma_pos = s.length(); 
    }
    CharSequence filter = input_str.substring(comma_pos, next_comma_pos).trim();

    return filter;
  }
  
  /**
   * The tag counts as selected only when it is followed by a comma, either at the very start of
   * the field or after ", ", and the match is case-sensitive. In "foo, bar" only foo is found, and
   * in "foo,bar" bar is not found; setupViews and the click handlers keep a trailing ", " after
   * every entry so each one ends in a comma.
   */
  private boolean checkTag(String input_tag) {
    boolean result = false;
    String input_str = mTagsText.getText().toString(); 
    input_tag = input_tag.trim() + ",";
    if (input_str.startsWith(input_tag)) {
      result = true;
    } else {
      input_tag = ", " + input_tag;
      if (input_str.contains(input_tag)) {
        result = true;
      }
    }   
      
    return result;
  }
  
  
  
  /******************************************************************************************
   * Implement UI Click Listener 
   */
  
  public void onClick( View v ) {
    switch( v.getId() ) { 
    case R.id.button_save:    
      // The returned string is normalised; for example, " foo,, bar , " becomes "foo, bar".
      String tags = prepareString(mTagsText.getText().toString());
      Intent intent = new Intent();
      intent.putExtra("SELECTED_TAGS", tags);
      setResult(RESULT_OK, intent);
      finish();
      break;
    default:
      // Any other clicked view is taken to be a row checkbox, since the adapter registers this
      // activity as their click listener. A CheckBox has already toggled when onClick runs, so
      // isChecked gives the new state.
      CheckBox checked_tag_box = (CheckBox) v;
      String tag_name = checked_tag_box.getText().toString();
      if (checked_tag_box.isChecked()) {
        replaceCurrentInputWithTag(tag_name);
      } else {
        removeTag(tag_name);
      }
    }
  }
  
  
  /******************************************************************************************
   * Helper Classes
   */  
  
  private  class ViewHolder {
    public CheckBox checkbox;
  }  
  
  /**
   * Each row is a CheckBox whose checked state is not stored but recomputed from the text field by
   * checkTag on every bind. Filtering uses ArrayAdapter's built-in filter, which matches on the
   * items' toString().
   */
  private class ListAdapter extends ArrayAdapter<LJTag> {
    LayoutInflater mInflater;

    public ListAdapter(Context context, int textViewResourceId, List<LJTag> objects) {
      super(context, textViewResourceId, objects);
      mInflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.custom_list_line, null);
        holder = new ViewHolder();
        holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

        // Adds 10dp of left padding converted to pixels; at density 1.5 it is (int)(15 + 0.5),
        // which is 15 px.
        final float scale = getResources().getDisplayMetrics().density;
        holder.checkbox.setPadding(holder.checkbox.getPaddingLeft() + (int) (10.0f * scale + 0.5f), 
                                   holder.checkbox.getPaddingTop(), 
                                   holder.checkbox.getPaddingRight(), 
                                   holder.checkbox.getPaddingBottom());        
        
        // Keeping the holder on the view lets recycled rows skip findViewById and listener setup.
        convertView.setTag(holder);
        holder.checkbox.setOnClickListener(SelectTagsActivity.this);

        // to simulate item selection, change background color on focus change
        holder.checkbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              ((View) v.getParent()).setBackgroundColor(0xFFCCCCCC);
            } else {
              ((View) v.getParent()).setBackgroundColor(0xFFFFFFFF);
            }
          }
        });

      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      
      LJTag tag = getItem(position);
      String tag_string = tag.toString();

      holder.checkbox.setText(tag_string);
      holder.checkbox.setChecked(checkTag(tag_string));
      return convertView;
    }
    
    @Override
    public void notifyDataSetChanged() {
      Log.d(LOG_TAG, "Dataset changed");
      // ArrayAdapter's filter calls notifyDataSetChanged when matches remain and
      // notifyDataSetInvalidated when none do, so the message hides or shows with the filter
      // result.
      if (getCount() != 0) {
        mMessageText.setVisibility(View.GONE);
      }
      super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated() {
      mMessageText.setVisibility(View.VISIBLE);
      super.notifyDataSetInvalidated();
    }
  }  
  
  /**
   * Runs the download off the UI thread. The list loaded in onCreate is replaced by a new list
   * object, which is why onPostExecute builds a new adapter.
   */
  private class updateTagsTask extends AsyncTask<Void, String, Boolean> implements DialogInterface.OnCancelListener {
    private ProgressDialog mDialog; 
    
    @Override
    protected void onPreExecute() {
      freezeOrientation();
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
      if (isCancelled()) {
        return true;
      }
      
      // publishProgress makes onProgressUpdate show a cancelable progress dialog on the UI thread.
      publishProgress(getResources().getString(R.string.login_loading_tags));
      mUserTags = LJServer.getUserTags();
      // A null result counts as failure, and onPostExecute then reports LJServer's error message.
      if (mUserTags == null) {
        return false;
      }
      Collections.sort(mUserTags);
      // writing to database
      getHelper().updateDataList(mUserTags, LJTag.class);
      // saving flag that tags were loaded
      Preferences.setDownloadFlag("ljclient.download.flag.usertags", true);      
      // Returns true even when the list is empty; onPostExecute shows the "no tags" text in that
      // case.
      return true;
    }
    
    @Override
    protected void onCancelled() {
      super.onCancelled();
      unfreezeOrientation();
      // The null check covers a cancel that arrives before any progress dialog was shown.
      if (mDialog != null) {
        mDialog.dismiss();
      }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      unfreezeOrientation();
      mDialog.dismiss();
      
      Resources res = getResources();
      String error_msg;
      // The failure toast joins the refresh-failed text with the server's error, or with the
      // no-connection text when the server gives none.
      if (!result) {
        error_msg = LJServer.getErrorMessage();
        if (error_msg == null) {
          error_msg = res.getString(R.string.common_no_connection);
        }
        Toast.makeText(SelectTagsActivity.this, res.getString(R.string.select_tags_view_refreshfailed) + " " + error_msg, Toast.LENGTH_LONG).show();
      } else { 
        if (mUserTags.size() == 0) {
          mMessageText.setText(res.getString(R.string.select_tags_view_notagsavailable));
          mMessageText.setVisibility(View.VISIBLE);
        } else {
          // The no-matches text is set now but hidden; notifyDataSetInvalidated shows it later
          // when a filter leaves no rows.
          mMessageText.setText(res.getString(R.string.select_tags_view_nomatchesfound));
          mMessageText.setVisibility(View.GONE);        
        }
        // A new adapter is needed because mUserTags now points to a different list from the one
        // the old adapter wraps.
        mAdapter = new ListAdapter(SelectTagsActivity.this, android.R.layout.simple_list_item_multiple_choice, mUserTags);
        mTagsList.setAdapter(mAdapter);
      }
    }
    
    @Override
    protected void onProgressUpdate(String... values) { 
      // Dismissing any earlier dialog keeps at most one progress dialog on screen.
      if (mDialog != null) {
        mDialog.dismiss();
      }
      mDialog = ProgressDialog.show(SelectTagsActivity.this, "", values[0]);
      mDialog.setCancelable(true);
      mDialog.setOnCancelListener(this);
    }

    public void onCancel(DialogInterface dialog) {
      // cancel(true) interrupts the worker, and onCancelled then restores orientation and
      // dismisses the dialog.
      cancel(true);
    }
  }
  
  private TextWatcher filterTextWatcher = new TextWatcher() {

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // start + count is the end of the text just inserted, which is the cursor position after
      // typing.
      CharSequence filter_str = getFilterSequence(s, start + count);
      mAdapter.getFilter().filter(filter_str);
    }

  }; 
  
  
  /** Prepares string for saving (removes extra commas and spaces) */
  private String prepareString(String s) {
    // split drops trailing empty strings, and the array version skips blank entries anyway.
    return prepareString(s.split(","));
  }
  

  /**
   * Joins the trimmed non-blank entries with ", ", then trims and drops the final comma. For
   * example, ["a"," ","b "] gives "a, b, ", then "a, b,", then "a, b"; with no non-blank entries
   * it returns "".
   */
  private String prepareString(String[] tags) {
    StringBuilder sb = new StringBuilder();
    for (String tag : tags) {
      if (tag.trim().length() != 0) {
        sb.append(tag.trim());
        sb.append(", ");
      }
    }
    String s = sb.toString().trim();
    if (s.length() != 0) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }  
  
  /**
   * Same join and trim as the array version, used by removeTag with its filtered list.
   */
  private String prepareString(ArrayList<String> tags) {
    StringBuilder new_str = new StringBuilder();
    for (String tag : tags) {
      if (tag.trim().length() != 0) {
        new_str.append(tag.trim());
        new_str.append(", ");
      }
    }
    String result = new_str.toString().trim();
    if (result.length() != 0) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  private void freezeOrientation() {
  }

  private void unfreezeOrientation() {
  }  

}
