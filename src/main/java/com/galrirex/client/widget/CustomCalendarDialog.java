/*
 * Shows a date picker for picking a date whose year is more than 13 years before the current one.
 * The constructor inflates the layout and sets up the views, then shows the dialog immediately.
 * settupView starts the picker at today with a listener that keeps two string forms of the chosen
 * date in sync. It then passes the incoming date to setTime. getTime and getTimeForShowView return
 * those strings, falling back to the current moment when they are empty.
 */
package com.galrirex.client.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomCalendarDialog extends Dialog {

	public Button bt_ok;
	public Button bt_cancel;
	TextView tv_title_dialog;			
	Activity mContext;
	Typeface typeface;
	private DatePicker calendar;
	/**
	 * Selected date in formatSave form (date plus time of day).
	 */
	private String time = "";
	/**
	 * Selected date in formatShowView form, for display.
	 */
	private String timeShowView = "";
	private String currentDate = "";
	/**
	 * Display pattern. It is also the only pattern setTime parses, so incoming dates must match
	 * it, and month names follow the default locale.
	 */
	SimpleDateFormat formatShowView = new SimpleDateFormat("MMM dd, yyyy");
	SimpleDateFormat formatSave= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public CustomCalendarDialog(Activity context,String currentDate) {
		super(context, R.style.Theme_DialogCustom);
		
		mContext = context;
		
		typeface = Utils.getTypeface(mContext);

		this.currentDate  = currentDate;
		setContentView(R.layout.view_dialog_calendar);
		setCancelable(true);
		settupView();
		// The dialog shows itself; callers need not call show().
		show();
	}

	private void settupView() {
		tv_title_dialog = (TextView) findViewById(R.id.tv_title_dialog);
		tv_title_dialog.setTypeface(typeface);
		bt_ok  = (Button)findViewById(R.id.bt_ok);
		bt_cancel   = (Button)findViewById(R.id.bt_cancel);
		calendar = (DatePicker)findViewById(R.id.calendar);
			

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		// The picker opens at today; the listener rebuilds both strings and re-checks OK on every
		// change the user makes.
		calendar.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// set(year, month, day) keeps the hour, minute and second taken from getInstance,
				// so time carries the current time of day.
				calendar.set(year, monthOfYear, dayOfMonth);
				timeShowView = formatShowView.format(calendar.getTime());
				time = formatSave.format(calendar.getTime());
				checkShowButton(year);
			}
		});
		// Must run after init, because setTime updates the picker and reads it back.
		setTime(currentDate);
	}

	public void setTitle(String title) {
		tv_title_dialog.setText(title);
	}
	public void setTime(String time){
		// An empty date leaves the picker at today with OK disabled.
		if(!TextUtils.isEmpty(time)){
		    Calendar c = Calendar.getInstance();
			try {
				Date date = formatShowView.parse(time);
				c.setTime(date);
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				calendar.updateDate(mYear, mMonth, mDay);
				checkShowButton(mYear);
			} catch (ParseException e) {
				// Text that doesn't parse is handled like an empty date: today is shown and OK is
				// disabled.
				setCurrentDate();
				bt_ok.setEnabled(false);
				
				e.printStackTrace();
			}
		}else{
			setCurrentDate();
			bt_ok.setEnabled(false);
		}
		// Reads the picker back so both strings match what is shown, whichever branch ran.
		getTimeValue();
	}
	
	private void setCurrentDate(){
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		calendar.updateDate(mYear, mMonth, mDay);
	}

	public String getTime() {
		if(TextUtils.isEmpty(time)){
			// With no selection stored, the current moment is formatted, cached and returned.
			time = formatSave.format(Calendar.getInstance().getTimeInMillis());
			return time;
		}
		return time;
	}
	
	public String getTimeForShowView() {
		if(TextUtils.isEmpty(timeShowView)){
			timeShowView = formatShowView.format(Calendar.getInstance().getTimeInMillis());
			return timeShowView;
		}
		return timeShowView;
	}
	// OK is only enabled for a birth year more than 13 years back
	private void  checkShowButton(int year){
		Time today = new Time(Time.getCurrentTimezone());

	    today.setToNow();

	    int yearNow = today.year;
	    // Only years are compared. With Y the current year, Y-14 gives 14 and enables OK, while
	    // Y-13 gives 13 and disables it, whatever the month and day.
	    if(yearNow - year > 13){
	    	bt_ok.setEnabled(true);
	    }else{
	    	bt_ok.setEnabled(false);
	    }
	}
	/**
	 * Rebuilds time and timeShowView from the picker's current year, month and day.
	 */
	private void getTimeValue(){
		int mYear = calendar.getYear();
		int mMonth = calendar.getMonth();
		int mDay = calendar.getDayOfMonth();
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay);
		time = formatSave.format(c.getTime());
		timeShowView = formatShowView.format(c.getTime());
	}
}
