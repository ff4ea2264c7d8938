/*
 * Options panel that inflates more_tab into itself and fills its list with two fixed rows: system
 * settings and about. The constructor needs an Activity context for the inflater, and the row
 * clicks cast it further to MainActivity, so the panel only works when hosted by MainActivity.
 */
package com.rennevo.ljclient.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.R;

public class MoreTab extends LinearLayout {
    
    private ListView mOptionsList;

    public MoreTab(Context context) {
        super(context);
        
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.more_tab, this, true);
        // The lookup works only after inflate has attached more_tab to this layout.
        mOptionsList = (ListView) findViewById(R.id.listViewOptions);
        mOptionsList.setAdapter(new OptionsListAdapter());
    }
    
    private class OptionsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is fixed at 2 to match the two cases in getView; adding a row needs both
            // changes.
            return 2;
        }

        @Override
        public Object getItem(int pos) {
            // No backing data: every row is built from its position alone, so items are null and
            // ids 0.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView tv;

            // Styling is applied only to new views; a recycled TextView keeps it, so just text,
            // icon and click listener are set per position below.
            if (convertView == null) {
                tv = new TextView(getContext());

                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setCompoundDrawablePadding(10);

                // Size is in dip, so the text scales with screen density.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                tv = (TextView)convertView;
            }

            switch(pos) {
            case 0:
                tv.setText(R.string.menu_system_settings);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings_blue, 0, 0, 0);
                // The listener is set on every bind, so a recycled view always acts for the row it
                // currently shows.
                tv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The result comes back to MainActivity's onActivityResult with request
                        // code 8.
                        Intent prefintent = new Intent(getContext(), PreferencesActivity.class);
                        ((MainActivity)getContext()).startActivityForResult(prefintent, 8);
                        
                    }
                });
                break;
            case 1:
                tv.setText(R.string.menu_about);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_about_blue, 0, 0, 0);
                tv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity)getContext()).showAboutDialog();
                    }
                });
                break;
            }
            return tv;
        }
        
    }

}
