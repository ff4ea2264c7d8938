/*
 * Shows one journal's events full-screen without a title bar. It builds an EventsListTab from the
 * intent's journal name and type and routes the tab's listener callbacks to the XML-RPC and image
 * service helpers. Results come back through two DetachableResultReceivers, whose inner receivers
 * pass loaded events, images and userpics back to the tab. Receivers are attached in onCreate
 * before the tab can issue requests and cleared in onDestroy. Navigation callbacks start the post,
 * comment and comment-list activities, and cache lookups go through the ORMLite database helper.
 */
package com.rennevo.ljclient.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.analysis.UserActionAnalysis;

import java.util.List;

public class JournalViewActivity extends OrmLiteBaseActivity<DatabaseHelper> {
	private EventsListTab mEventsList;
    private DetachableResultReceiver mXmlRpcServiceReceiver;
    private DetachableResultReceiver mImageServiceReceiver;
    static {
		// Set HelperFactory class. 
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
    }
	
    private String mJournalName;
    private String mJournalType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // new Handler() here binds to the main looper because onCreate runs on the UI thread, so
        // the receivers' callbacks can safely touch mEventsList.
        mXmlRpcServiceReceiver = new DetachableResultReceiver(new Handler());
        mImageServiceReceiver = new DetachableResultReceiver(new Handler());
        registerReceivers();
        mJournalName = getIntent().getStringExtra("JOURNAL");
        mJournalType = getIntent().getStringExtra("JOURNAL_TYPE");
        // A missing JOURNAL_TYPE defaults to "p"; the type is only forwarded to the list tab and
        // to the analytics calls.
        if (mJournalType == null)
        	mJournalType = "p";
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The display metrics are read first because the tab takes them in its constructor,
        // together with the listener and the constant 2.
        mEventsList = new EventsListTab(this, new EventsListener(), 2, dm);
        mEventsList.setJournalName(mJournalName, mJournalType);
        mEventsList.setLoadPageOnStart(true);
        
        setContentView(mEventsList);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clears the receivers attached by registerReceivers, pairing the attach done in onCreate.
    	unregisterReceivers();
    }
    
    private void registerReceivers() {
    	mXmlRpcServiceReceiver.setReceiver(new XmlRpcServiceReceiver());
    	mImageServiceReceiver.setReceiver(new ImageServiceReceiver());
    }
    private void unregisterReceivers() {
    	mXmlRpcServiceReceiver.clearReceiver();
    	mImageServiceReceiver.clearReceiver();
    }
    
    
	private class ImageServiceReceiver implements DetachableResultReceiver.Receiver {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// The request intent travels back in the result bundle: its action picks the branch
			// below and its PLACEHOLDER_ID tells the tab which element to update; any other action
			// is ignored.
			Intent i = (Intent) resultData.get("CALLING_INTENT");
			String placeholder_id = i.getStringExtra("PLACEHOLDER_ID");
			String message = i.getAction();
			if (message.equals("LOAD_FRIENDSPAGE_IMAGE")) {
				String img_port = "file://"+resultData.getString("PATH_PORT");
				String img_land = "file://"+resultData.getString("PATH_LAND");
				mEventsList.setImage(
						resultCode, 
						img_port,
						img_land,
						placeholder_id, 
						resultData.getBoolean("IS_INLINE")
						);

			}
			else if (message.equals("LOAD_USERPIC")) {
				String post_id = i.getStringExtra("POST_ID");
				// Userpics use only the PATH_PORT variant and are matched back to their post by
				// POST_ID.
				String path = "file://"+resultData.getString("PATH_PORT");
				mEventsList.setUserpic(resultCode, path, placeholder_id, post_id);

			}
			
			
		}
	}
	private class XmlRpcServiceReceiver implements DetachableResultReceiver.Receiver {
		@Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
			@SuppressWarnings("unchecked")
			List<LJJournalEntry> new_entries = (List<LJJournalEntry>)resultData.getSerializable("RESULT_EVENTS");
			mEventsList.addEventsJournal(resultCode, new_entries);
		}
	}

	private class EventsListener implements EventsListTab.EventListTabListener {

		@Override
		public void updatePage(int page_size) {
            // A refresh always requests from offset 0 so the first page is fetched again;
            // page_size is not passed to the helper.
            XmlRpcServiceHelper.getEvents(JournalViewActivity.this, mJournalName, 0, mXmlRpcServiceReceiver);
			UserActionAnalysis.getInstance().onRefreshJournal(mJournalName, mJournalType);
		}

		@Override
		public void loadMoreEvents(int page_size, int skip, String blockId) {
			// skip is passed as the fetch offset, and the results come back through the same
			// receiver as a refresh.
			XmlRpcServiceHelper.getEvents(JournalViewActivity.this, mJournalName, skip, mXmlRpcServiceReceiver);
			UserActionAnalysis.getInstance().onMoreEvents(mJournalName, mJournalType);
		}

		@Override
		public void loadImage(String path, String placeholder_id) {
			ImageServiceHelper.loadFriendpageImage(JournalViewActivity.this, path, placeholder_id, mImageServiceReceiver);
		}

		@Override
		public void loadUserpicImage(String url, String poster_name,
				String userpic_id, String post_id) {
			ImageServiceHelper.loadUserpicImage(JournalViewActivity.this, url, userpic_id, post_id, mImageServiceReceiver);
		}

		@Override
		public void loadUserpicImageForUser(String username,String userpic_name,String element_id, String post_id) {
			ImageServiceHelper.loadUserpicImageForUser(JournalViewActivity.this, username, userpic_name, element_id, post_id, mImageServiceReceiver);
		}

		@Override
		public void showEvent(int event_id) {
			Intent i = new Intent(JournalViewActivity.this, PostViewActivity.class);
			i.putExtra("POST_ID", event_id);
			// Besides the post id, the tab's currently selected entry and this journal's name go
			// into the extras.
			i.putExtra("POST_DATA", mEventsList.getSelectedJournal());
			i.putExtra("JOURNAL", mJournalName);
			UserActionAnalysis.getInstance().onViewEvent(mJournalName, mJournalType, event_id);
			startActivity(i);
		}

		@Override
		public void editEvent(int event_id) {
		}

		@Override
		public void addComment(int event_id, String event_poster) {
			Intent i = new Intent(JournalViewActivity.this, EditCommentActivity.class);
			i.putExtra("POST_ID", event_id);
			// Here JOURNAL is the event's poster, not mJournalName; the analytics call still logs
			// mJournalName, while viewComments logs event_poster instead.
			i.putExtra("JOURNAL", event_poster);
			UserActionAnalysis.getInstance().onAddComment(mJournalName, mJournalType, event_id);
			startActivity(i);			
		}

		@Override
		public void viewComments(int event_id, String event_poster, int replies_count) {
			Intent i = new Intent(JournalViewActivity.this, CommentsViewActivity.class);
			i.putExtra("POST_ID", event_id);
			i.putExtra("JOURNAL", event_poster);
			i.putExtra("REPLIES", replies_count);
			UserActionAnalysis.getInstance().onViewComments(event_poster, mJournalType, event_id, replies_count);
			startActivity(i);			
		}

		@Override
		public void openJournal(String journalName, String type) {
		}

		@Override
		public LJUserpic getUserpicByName(String poster_name, String userpic_name) {
			// Runs a database query on the calling thread through the activity's ORMLite helper;
			// the next two lookups do the same.
			return getHelper().getUserpicByUser(poster_name, userpic_name);
		}

		@Override
		public LJLocalCachedImage getImageCacheInfo(String src) {
			return getHelper().getLocalImageCacheInfo(src);
		}

		@Override
		public LJUserpic getUserpicByUrl(String imgUrl) {
			return getHelper().getUserpicByUrl(imgUrl);
		}
	}
}
