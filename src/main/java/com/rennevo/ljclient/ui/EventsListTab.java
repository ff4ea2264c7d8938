/*
 * Shows a scrolling list of posts inside a WebView, either a friends page or one journal, by
 * loading a bundled HTML page and injecting rendered post markup through javascript: URLs that
 * call functions on the page's LJ object. Batches of entries arrive through addEventsFriends or
 * addEventsJournal and are merged by id into an insertion-ordered map. loadPageData then renders
 * every entry from a given position onward with preparePostHtml. Taps on the page come back
 * through the JavaScriptInterface bound as "Android", which looks the entry up by the id baked
 * into the markup and forwards to the EventListTabListener. Entries that arrive before the base
 * page has finished loading are only stored, and onBasePageLoad renders them once the first
 * onPageFinished fires.
 */
package com.rennevo.ljclient.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.htmlparser.GenUndercutHtml;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcService;
import com.galrirex.client.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lint suppression covers newer-API calls such as setOverScrollMode, which initView guards at
 * runtime by catching NoSuchMethodError.
 */
@SuppressLint("NewApi")
public class EventsListTab extends FrameLayout {
    /**
     * Caps when the "load more" button is offered: once 100 or more entries are stored,
     * loadPageData is told there are no more items. The map itself is never trimmed.
     */
    static private final int MAX_ENTRIES = 100;
	/**
	 * Number of entries requested per updatePage or loadMoreEvents call. It is also the threshold
	 * for more data: a batch shorter than 10 is treated as the last, so no "load more" button is
	 * appended.
	 */
	static private final int PAGE_SIZE = 10;
	
	/**
	 * The mode passed to the constructor decides which of the two entry maps is created. The other
	 * map stays null for the life of the view.
	 */
	public static final int MODE_FRIENDPAGE	 = 1;
	public static final int MODE_JOURNALS = 2;
	private int mViewMode = MODE_FRIENDPAGE;
	
	/**
	 * Friends-page entries keyed by ditem id. Insertion order is what lets loadPageData skip the
	 * first pos entries and render only newly added ones.
	 */
	private LinkedHashMap<Integer, LJFriendsPageEntry> mFriendsPageEntries;
	/**
	 * Journal entries keyed by item id, in insertion order. Created only in MODE_JOURNALS.
	 */
	private LinkedHashMap<Integer, LJJournalEntry> mJournalEntries;
	private EventListTabListener mListener;

	/**
	 * Journal type code used for the journal icon of every post in journal mode and passed to
	 * openJournal. It is set through setJournalName.
	 */
	private String mJournalType = "p";
	
	private WebView mWebView;
	/**
	 * True from initView until the first onPageFinished. While it is set, addEvents* only store
	 * data, because the page's LJ functions do not exist yet; onBasePageLoad does the first
	 * render.
	 */
	private boolean mLoadingBasePage = false;
	/**
	 * Id of the page block whose "load more" link was tapped. It is handed back to
	 * LJ.friendAddItems so new items go in the right place, and reset to "none" by refreshEvents.
	 */
	private String mBlockId = "none";
	/**
	 * Set by refreshEvents so that the next successful batch first empties the page and the map,
	 * and then appends.
	 */
	private boolean mRefreshingPage = false;
	private boolean mLoadImagesWifiOnly = true;	
	/**
	 * When false, an empty list after the base page loads shows a tap-to-refresh prompt instead of
	 * fetching data.
	 */
	private boolean mLoadPageOnStart = false;
	/**
	 * Progress overlay inflated from progress_toast. Its text view doubles as the refresh button.
	 */
	private View mProgressView;	
	private ProgressBar mProgressViewBar;
	private TextView mProgressViewText;
	/**
	 * Journal entry last touched through the JS bridge in journal mode. The listener reads it
	 * through getSelectedJournal after a callback.
	 */
	private LJJournalEntry mSelectedJournal;
	
	private String mDefaultUserpic;
	private String mDefaultComunity;
	private String mDefaultRss;
	private String mDefaultOpenId;

	/**
	 * Security icon URLs returned by GetSecurityPicture for "private" and "usemask" posts.
	 */
	private String mSecurityPicturePrivate;
	private String mSecurityPictureUseMask;

	
	/**
	 * Post header used when the poster owns the journal. preparePostHtml fills each {NAME}
	 * placeholder with String.replace. Every occurrence of {POST_ID} becomes the map key that the
	 * bridge methods receive.
	 */
	private String mUserNameDate = "<div class=\"user-date\"><a href=\"#\" onclick=\"Android.openUserJournal({POST_ID})\"><img src=\"{JOURNAL_TYPE}\" " +
			"width=\"22px\" height=\"22px\" /><span class=\"name\"> {POST_USER}</span></a>,&nbsp" +
			"<span class=\"date\" onclick=\"Android.showPost({POST_ID})\">{POST_DATE}</span>, <span class=\"time\" onclick=\"Android.showPost({POST_ID})\">{POST_TIME}</span></div>";
	/**
	 * Post header used when the poster writes in another journal. It shows the poster, the
	 * localized "writes in" text and the journal name, each with its own click handler.
	 */
	private String mUserJournalNameDate = "<div class=\"user-date\"><a href=\"#\" " +
			"onclick=\"Android.openUserJournal({POST_ID})\"><img src=\"{USER_TYPE}\" " + 
			"width=\"22px\" height=\"22px\" /><span class=\"name\"> {POST_USER}</span></a>" + 
			" {WRITES_IN} <a href=\"#\" onclick=\"Android.openJournal({POST_ID})\"><img src=\"{JOURNAL_TYPE}\" " +
			"width=\"22px\" height=\"22px\" /><div class=\"nowrap-span\"><span class=\"name\"> {POST_JOURNAL}</span>,&nbsp</div> </a>" +			
			"<span class=\"date\" onclick=\"Android.showPost({POST_ID})\">{POST_DATE}</span>, <span class=\"time\" onclick=\"Android.showPost({POST_ID})\">{POST_TIME}</span></div>";
	/**
	 * Template for a whole post. {USERPIC_ID} gives the avatar img a unique element id, so
	 * setUserpic can later swap in the downloaded picture.
	 */
	private String mListItemHtml = "<div class=\"friend-item\">" + 
			"<div class=\"rel-info\">" +
			"<div class=\"avatar\">" +
			"<img id=\"{USERPIC_ID}\" src=\"{POST_USERPIC}\" onclick=\"Android.openJournal({POST_ID})\" alt=\"\" title=\"\" />" +
			"</div>" +
			"<div class=\"subj\">" +
			"<div class=\"username-cnt\"><img src=\"{SECURITY_USERPIC}\" alt=\"\" title=\"\" {SECURITY_SIZE}/><a href=\"#\" onclick=\"Android.showPost({POST_ID})\">{POST_SUBJ}</a>" +
			"</div>" +
			"<div class=\"usernamedate-cnt\" >" +
			"{USER_NAME_DATE}" +
			"</div>" +
			"</div>" +
			"</div>" +
			"<div class=\"text-cnt\">" +
			"<p>" +
			"{POST_BODY}" +
			"<div class=\"read-more-cnt\">" +
			"<a href=\"#\" onclick=\"Android.showPost({POST_ID})\">{READ_MORE}</a>" +
			"</div>" +
			"</p>" +
			"</div>" +
			"<div class=\"comments-tool\">" +
			"<a href=\"#\" onclick=\"Android.viewComments({POST_ID})\" class=\"comment-cnt\">{POST_COMMENTS}</a>" +
			"<a href=\"#\" onclick=\"Android.addComment({POST_ID})\" class=\"comment-add\">{POST_ADD_COMMENT}</a>" +
			"</div>" +
			"</div>";
	/**
	 * Cache file paths already confirmed to exist, which spares repeated disk checks in
	 * IsFileExists. Misses are not stored, so a missing file is checked again on every call.
	 */
	private HashSet<String> mExistsFiles = new HashSet<String>();

	private static final String ASSETS_FOLDER = "file:///android_asset/www/";

	
    /**
     * Static counter shared by all instances. It yields unique element ids "pic_N" for avatars and
     * "iph_N" for image placeholders, and it is never reset.
     */
    private static int mHtmlElementId = 0;

	/**
	 * Journal shown in journal mode. preparePostHtml(LJJournalEntry) uses it as the fallback
	 * poster name and to decide which header to use.
	 */
	private String mJournalName;
	
	/**
	 * EventListTabListener is an interface handling user activity
	 * on the current (events list) page (see 'www/friends.html')
	 * 
	 * The implementer must process all the events (callbacks) occured on the page.
	 * For more information refer to each method's comment.
	 * 
	 */
	public interface EventListTabListener {
		/**
		 * Called when some cached image should be loaded
		 * 
		 * @param image_src is the source url of the image to load;
		 * @param id is an identifier of the corresponding start page element to fill with image
		 */
		void loadImage(String image_src, String id);
		
		/**
		 * Called when an image viewed
		 * 
		 * @return null if there is no cache information for the image, otherwise LJLocalCachedImage
		 */
		LJLocalCachedImage getImageCacheInfo(String url);
		
		/**
		 * Called when 'add comment' button pressed for the event 
		 * 
		 * @param id is the identifier of the event
		 */
		void addComment(int id, String journalName);
		
		/**
		 * Called when images should be loaded for starting the page
		 * 
		 * @param image_url is the url of the userpic to be loaded
		 */
		void loadUserpicImage(String image_url, String name, String id, String post_id);
		
		/**
		 * Called when comments list should be loaded for the post
		 * @param id is the post identifier
		 * @param journalName 
		 * @param commentsNumber
		 */
		void viewComments(int id, String journalName, int commentsNumber);
		
		/**
		 * Called when update is needed and previous data has been loaded
		 */
		void updatePage(int count);
		
		/**
		 * Called to update the page with more items (if any available)
		 */
		void loadMoreEvents(int count, int skip, String blockId);
		
		/**
		 * Returns the userpic information for the given userpic url
		 */
		LJUserpic getUserpicByUrl(String url);
		
		/**
		 * Called to open some journal (community, user, userpic) information 
		 * 
		 * @param name is the journal name
		 * @param journalType is the journal type
		 */
		void openJournal(String name, String journalType);
		/**
		 * Called to show the post details
		 * 
		 * @param id is the post identifier 
		 */
		void showEvent(int id);
		
		
		/**
		 * Called to edit the post
		 * @param id is the post identifier
		 */
		void editEvent(int id);
		
		/**
		 * Returns the userpic information for the given journal and userpic name
		 */
		LJUserpic getUserpicByName(String journalName,
				String userpicName);
		/**
		 * Called to load the image associated with the userpic
		 */
		void loadUserpicImageForUser(String journalName,
				String userpicName, String userpicId, String postId);
		
	}
	
	/**
	 * Sends every navigation the page attempts to an external ACTION_VIEW activity instead of the
	 * WebView, and drives the progress overlay during loads.
	 */
	private class FriendsPageViewClient extends WebViewClient {
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	getContext().startActivity(new Intent(Intent.ACTION_VIEW,
					  Uri.parse(url)));
	        // Returning true keeps the WebView on the asset page after handing the URL off.
	        return true;
	    }
	   
	    @Override 
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgressDialog();
			// Only the first finished load is the base page. Later finishes just hide the overlay.
			if (mLoadingBasePage) {
				mLoadingBasePage = false;
				onBasePageLoad();
			}
	    }
	    
	    @Override 
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog(R.string.common_loading, true);
	    }	    
	    

	}
	
	/**
	 * Maps a journal type code to an icon URL, ignoring case. "c" and "n" give the community icon,
	 * "y" gives RSS, "i" gives OpenID, and any other code gives the user icon. The argument must
	 * be non-null.
	 */
	private String GetJournalTypePicture(String journal_type)
	{
		return
			journal_type.equalsIgnoreCase("c") ? mDefaultComunity :
			journal_type.equalsIgnoreCase("n") ? mDefaultComunity :
			journal_type.equalsIgnoreCase("y") ? mDefaultRss :
			journal_type.equalsIgnoreCase("i") ? mDefaultOpenId :
			mDefaultUserpic;
	}
	
	/**
	 * Returns the lock icon for "private" and the friends-only icon for "usemask". It returns ""
	 * for "public" or any other value, meaning no icon.
	 */
	private String GetSecurityPicture(String security)
	{
		if (security.equalsIgnoreCase("public"))
		{
			return "";
		}
		else if (security.equalsIgnoreCase("private"))
		{
			return mSecurityPicturePrivate;
		}
		else if (security.equalsIgnoreCase("usemask"))
		{
			return mSecurityPictureUseMask;
		}
		else
		{
			return "";
		}
	}
		
    /**
     * Bridge exposed to page scripts as window.Android. The page passes back the {POST_ID} value
     * baked into each item, which is the key into the current mode's map. Each call relies on that
     * id being present.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void openUserJournal(int id) {
      	  if (mListener != null) {
      		  if (mViewMode == MODE_JOURNALS)
      		  {
      			  mSelectedJournal = mJournalEntries.get(id);
      			  
      			  if (mSelectedJournal.getIdentityDisplay() != null){
      				  String identity_url = mSelectedJournal.getIdentityUrl();
      				  if (identity_url != null) {
      				  getContext().startActivity(new Intent(Intent.ACTION_VIEW,
						  Uri.parse(identity_url)));
      				  }	  
      			  }
      			  else
      			  {
      				  String poster_name = mSelectedJournal.getPosterName();
      				  if (poster_name == null)
      					  poster_name = mJournalName;
      				  mListener.openJournal(poster_name, mJournalType);
      			  }
      		  }
      		  else
      		  {
      			  LJFriendsPageEntry entry = mFriendsPageEntries.get(id);
      			  if(entry.getPosterType().equals("I")) {
      				  String identity_url = entry.getIdentityUrl();
      				  if (identity_url != null) {
      				  getContext().startActivity(new Intent(Intent.ACTION_VIEW,
						  Uri.parse(identity_url)));
      				  }	 
      			  }
      			  else
      				  mListener.openJournal(entry.getPosterName(), entry.getJournalType());
      		  }
      	  }
        }       
    	
        @JavascriptInterface
        public void openJournal(int id) {
      	  if (mListener != null) {
              	  if (mViewMode == MODE_JOURNALS) {
      				mSelectedJournal = mJournalEntries.get(id);
      				
      				mListener.openJournal(mJournalName, mJournalType);
      			} else {
      				LJFriendsPageEntry entry = mFriendsPageEntries.get(id);
      				mListener.openJournal(entry.getJournalName(),entry.getJournalType());
      			}
      	  }			
        }
        
        @JavascriptInterface
        public void showPost(int id) {
      	  if (mListener != null) {
      		  if (mViewMode == MODE_JOURNALS)
      			  mSelectedJournal = mJournalEntries.get(id);
      		  mListener.showEvent(id);
      	  }
        }      

        @JavascriptInterface
        public void addComment(int id)
        {
      	  if (mListener != null) {
      		  if (mViewMode == MODE_FRIENDPAGE)
      		  {
      		  LJFriendsPageEntry entry = mFriendsPageEntries.get(id);
          	if (entry!=null)
          	{
          		mListener.addComment(id, entry.getJournalName());	
          	}
      		  }
      		  else
      		  {
      			  LJJournalEntry entry = mJournalEntries.get(id);
          		if (entry!=null){
          			mListener.addComment(entry.getDitemId(),mJournalName);
          		}
      		  }
      	  }	      	  
        }        
        
        @JavascriptInterface
        public void viewComments(int id)
        {
      	  if (mListener != null) {
      		  if (mViewMode == MODE_FRIENDPAGE)
      		  {
      		  LJFriendsPageEntry entry = mFriendsPageEntries.get(id);		  
          	if ((entry != null) && (entry.getReplyCount()!=0))
          	{
          		mListener.viewComments(id, entry.getJournalName(), entry.getReplyCount());	
          	}
      		  }
      		  else
      		  {
      			  LJJournalEntry entry = mJournalEntries.get(id);
          		if (entry != null && entry.getCommentsNumber() != 0){
          			mListener.viewComments(entry.getDitemId(),mJournalName, entry.getCommentsNumber());
          		}
      		  }	      	  	  
      	  }
        }
        
        @JavascriptInterface
        public void friendItemMore(final String id)
        {
      	  post(new Runnable() {
      	  @Override
      	  public void run() {
      	  if (mListener != null) 
      	  {
      		  mBlockId = id;
      		  int skip=0;
      		  if (mViewMode == MODE_FRIENDPAGE)
      		  {
      			  skip = mFriendsPageEntries.size();
      		  }
      		  else
      		  {
      			  skip=mJournalEntries.size();
      		  }
      		  mListener.loadMoreEvents(PAGE_SIZE, skip, id);
      	  }
      	  }
      	  });
        }
        
        @JavascriptInterface
        public void fillImagePlaceholder(String id, String image_src) {
        	if (mListener != null) {
        		mListener.loadImage(image_src, id);
        	}
        }
        
        @JavascriptInterface
        public void imgLinkClick(String url, String id) {

       	  getContext().startActivity(new Intent(Intent.ACTION_VIEW,
    			  Uri.parse(url)));
        }
    }
	
	/**
	 * The mode is stored before anything else because it decides which map exists. initResources
	 * must run before initView, because the base page load started there later renders posts using
	 * the icon URLs.
	 */
	public EventsListTab(Context context, EventListTabListener listener, int view_mode, DisplayMetrics metrics)
	{
		super(context);
		mViewMode = view_mode;
		
		mListener = listener;		
		mLoadImagesWifiOnly = Preferences.getDownloadMode();		
		if (mViewMode == MODE_FRIENDPAGE)
			mFriendsPageEntries = new LinkedHashMap<Integer, LJFriendsPageEntry>();
		else
			mJournalEntries = new LinkedHashMap<Integer, LJJournalEntry>();
		initResources();		
		initView(context, metrics);
	}
	
	private void initResources()
	{
		String cache_folder = ImageService.getExternalImageCacheDir(getContext()).getPath();
		mSecurityPicturePrivate = "file://" + cache_folder +  "/default_security_private.png";
		mSecurityPictureUseMask = "file://" + cache_folder + "/default_security_friendsonly.png";
		mDefaultUserpic = "file://" + cache_folder + "/default_userpic.png";
		mDefaultComunity = "file://" + cache_folder + "/default_community.png";
		mDefaultRss = "file://" + cache_folder + "/default_rss.png";
		mDefaultOpenId = "file://" + cache_folder + "/default_openid.png";
	}
	
	/**
	 * The overlay is added after the WebView, so the FrameLayout draws it on top. Loading the base
	 * page is the last step, and its completion leads to onBasePageLoad.
	 */
	private void initView(Context context, DisplayMetrics metrics)
	{
		//initializing progress
		LayoutInflater factory = LayoutInflater.from(context);
		mProgressView  = factory.inflate(R.layout.progress_toast, null);
		mProgressViewBar = (ProgressBar)mProgressView.findViewById(R.id.progressBar);
		mProgressViewText = (TextView)mProgressView.findViewById(R.id.textMessage);
		// Tapping the message text reruns refreshEvents. This is how the "tap to refresh" and "no
		// records" prompts act as retry buttons.
		mProgressViewText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener!=null){					
					refreshEvents();					
				}				
			}
		});		
		mProgressView.setVisibility(View.GONE);
		
		mWebView = new WebView(context);
		mWebView.setVerticalScrollbarOverlay(true);
		// setOverScrollMode is missing on old platform versions. Catching NoSuchMethodError lets
		// the view still build there.
		try
		{
			mWebView.setOverScrollMode(OVER_SCROLL_NEVER);
		}
		catch (NoSuchMethodError e)
		{
			
		}
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Registered before the page loads, so page scripts can call Android.* from the start.
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "Android");
		mWebView.getSettings().setSupportZoom(false);

		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		// Asset pages are always reloaded rather than served from cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setAppCachePath("");
		mWebView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB cache
		
		String friends_html = "friends.html";
		
		// Initial zoom follows screen density. 240 dpi and above uses 60, 160 to 239 uses 45, and
		// anything lower uses 33 with a separate low-density page. For example, densityDpi 213
		// gets scale 45 and friends.html.
		if (metrics.densityDpi>=240)
		{			
			mWebView.setInitialScale(60);			
		}
		else
		{
			if (metrics.densityDpi>=160)
			{
				mWebView.setInitialScale(45);				
			}
			else
			{
				friends_html = "friends_density_low.html";
				mWebView.setInitialScale(33);
			}
		}
		mWebView.setWebViewClient(new FriendsPageViewClient());
		
		// JS alert() text is logged under tag "LiveJournal" and confirmed at once, so no dialog
		// blocks the page.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.d("LiveJournal", message);
				result.confirm();
				return true;
			}
		});
		addView(mWebView);
		addView(mProgressView);
		// Set before loadPage so the first onPageFinished is recognized as the base page.
		mLoadingBasePage = true;
		loadPage(friends_html);
	}
	
	/**
	 * Returns true on a hit in mExistsFiles without touching the disk. A file recorded once still
	 * counts as existing even if it is later deleted.
	 */
	private boolean IsFileExists(String filename)
	{
		boolean result = true;
		if (!mExistsFiles.contains(filename))
		{
			File file = new File(filename);
			if (file.exists())
				mExistsFiles.add(filename);
			else
			{
				result = false;
			}
		}
		
		return result;
	}	
	
	/**
	 * Shows the overlay with a string resource. Besides loading, it carries static messages such
	 * as "no records", in which case the spinner is hidden.
	 */
	public void showProgressDialog(int id, boolean showProgress)
	{
		showProgressDialog(getContext().getString(id), showProgress);
	}	
	/**
	 * The spinner and the overlay visibility are set independently, so calling this while the
	 * overlay is shown just replaces its text and spinner state.
	 */
	private void showProgressDialog(final String text, final boolean showProgress)
	{		
		mProgressViewText.setText(text);		
		if (showProgress){
			mProgressViewBar.setVisibility(VISIBLE);
		}
		else{
			mProgressViewBar.setVisibility(GONE);
		}		
		if (mProgressView.getVisibility()!=VISIBLE){
			mProgressView.setVisibility(VISIBLE);
		}
	}
	
	private void hideProgressDialog()
	{
		mProgressView.setVisibility(GONE);
	}
	
	public void setLoadPageOnStart(boolean loadPageOnStart){
		mLoadPageOnStart = loadPageOnStart;
	}
	
	public LJJournalEntry getSelectedJournal()
	{
		return mSelectedJournal;
	}
	
	public void setJournalName(String name, String type)
	{
		mJournalName = name;
		mJournalType = type;
	}
	
	public void loadPage(String page_name)
	{
		// Page names are relative to the bundled www asset folder.
		String url = ASSETS_FOLDER + page_name;
		
		loadURL(url);
	}
	
	private void loadURL(final String url)
	{
		// Deferred through the view's message queue, so the load runs on the UI thread even when
		// it is requested from the constructor.
		post(new Runnable() {
			
			@Override
			public void run() {
				mWebView.loadUrl(url);				
			}
		});

	}
	
	/**
	 * Renders the entries collected while the page was loading. With none stored, it either
	 * fetches the first page (when mLoadPageOnStart is set) or shows a tap-to-refresh prompt.
	 * "Load more" is offered for 10 to 99 stored entries: 10 gets the button, while 9 or 100 do
	 * not. clearPage reuses this to reset the view.
	 */
	private void onBasePageLoad()
	{
		
		if (mViewMode==MODE_FRIENDPAGE){
			if (mFriendsPageEntries.size() == 0) {	
				if (mLoadPageOnStart)
				{
					showProgressDialog(R.string.common_loading,true);
					mListener.updatePage(PAGE_SIZE);
				}
				else{
					showProgressDialog(R.string.friends_refresh, false);
				}				
			} else {				
				loadPageData(0, mFriendsPageEntries.size() >= PAGE_SIZE && mFriendsPageEntries.size() < MAX_ENTRIES);
			}						
		} 
		else {
			if (mJournalEntries.size() == 0) {	
				if (mLoadPageOnStart)
				{
					showProgressDialog(R.string.common_loading,true);
					mListener.updatePage(PAGE_SIZE);				
				}
				else
				{
					showProgressDialog(R.string.journals_refresh, false);
				}				
			} else {	
				loadPageData(0, mJournalEntries.size() >= PAGE_SIZE && mJournalEntries.size() < MAX_ENTRIES);
			}			
		}
		
	}
	

	
	/**
	 * On success it builds portrait and landscape img tags, leaving the choice between them to the
	 * page's CSS classes. It passes them to LJ.fillImagePlaceholder along with crop as the text
	 * 'true' or 'false'. On failure an error box fills the placeholder, with a separate message
	 * for out-of-memory.
	 */
	public void setImage(int state, String img_port, String img_land, String place_holder_id, boolean crop) {
		String url = "";
		if (state == ImageService.RESULT_OK) {
			String portraitImg = "<img class=\"portrait\" src=\"" + img_port + "\" alt=\"\" title=\"\" />";
			String landscapeImg = "<img class=\"landscape\" src=\"" + img_land + "\" alt=\"\" title=\"\" />";
			
			String img_param = EncodeJsString(portraitImg+landscapeImg);
			// EncodeJsString wraps its output in double quotes and also escapes single quotes.
			// Stripping the outer quotes lets the text sit safely inside the single-quoted
			// argument.
			img_param = img_param.substring(1,img_param.length()-1);
			url = "javascript:LJ.fillImagePlaceholder('" + place_holder_id + "'"+",'"+img_param + "','" + String.valueOf(crop)+"')";			
		} else {
			String error_message = getContext().getString(R.string.friends_error_image);
			if (state == ImageService.RESULT_OUT_OF_MEMORY) {
				error_message = getContext().getString(R.string.friends_error_image_memory);
			}
			url = "javascript:LJ.fillImagePlaceholder('" + place_holder_id + "'"+",'<div class=\"error\" align=center><div class=\"placeholder-text-cnt\">"+error_message+"</div></div>','false')";
		}
		mWebView.loadUrl(url);
	}

	/**
	 * Swaps the avatar element found by userpic_id for a new img with the downloaded picture. Any
	 * other state leaves the default picture in place.
	 */
	public void setUserpic(int state, String img_url, String userpic_id, String post_id) {		
		if (state == ImageService.RESULT_OK) {			
			String img = "<img id=\"" + userpic_id + "\" src=\"" + img_url + "\" onclick=\"Android.showPost(" + post_id + ")\" alt=\"\" title=\"\" />";
			String url = "javascript:LJ.replaceElement('" + userpic_id + "'" + ",'" + img + "')";
			mWebView.loadUrl(url);
		}
	}	
	
	/**
	 * Only requests the first page again. The page and the map are cleared when the reply arrives
	 * in addEvents*, so a failed refresh keeps the old list on screen.
	 */
	public void refreshEvents()
	{		
		mRefreshingPage = true;
		showProgressDialog(R.string.common_loading, true);
		mBlockId = "none";
		if (mListener != null) {
			mListener.updatePage(PAGE_SIZE);
		}
	}
	
	/**
	 * pos is the count before merging, so only the new entries are rendered. Ids already stored
	 * are skipped, keeping the first copy. "Load more" needs a full batch and a total below
	 * MAX_ENTRIES. For example, 10 new with 30 stored gets the button, while 7 new gets none.
	 */
	public void addEventsFriends(int state, List<LJFriendsPageEntry> friendsPageEntries)
	{
		if (state == XmlRpcService.RESULT_OK) {
			if (mRefreshingPage) {
				mRefreshingPage = false;
				String url = "javascript:LJ.empty()";
				mWebView.loadUrl(url);				
				mFriendsPageEntries.clear();
				hideProgressDialog();
			}
			
			int pos = mFriendsPageEntries.size();
			
			if (friendsPageEntries != null) {								
				// newest entries first
				Collections.sort(friendsPageEntries, new Comparator<LJFriendsPageEntry>() {
				public int compare(LJFriendsPageEntry lhs, LJFriendsPageEntry rhs) {
					if (lhs == rhs)
						return 0;
					// Log times are numeric strings in seconds. A non-numeric value makes
					// Long.valueOf throw NumberFormatException.
					long lhsTime = Long.valueOf(lhs.getLogTime());
					long rhsTime = Long.valueOf(rhs.getLogTime());
					return (int) (rhsTime - lhsTime);
				}
				});				
				for (LJFriendsPageEntry n : friendsPageEntries) {
					if (!mFriendsPageEntries.containsKey(n.getDItemId()))					
						mFriendsPageEntries.put(n.getDItemId(), n);
				}
			}
			if (mFriendsPageEntries.size() == 0) {
				showProgressDialog(R.string.no_records_friends, false);
			} else {
				hideProgressDialog();
			}
			
			// While the base page is still loading, the data is only stored, and onBasePageLoad
			// renders it afterwards.
			if (!mLoadingBasePage) {
				loadPageData(pos, friendsPageEntries != null && friendsPageEntries.size() >= PAGE_SIZE && mFriendsPageEntries.size() < MAX_ENTRIES);
			}

		} else {
			// On failure with entries already shown, the page's "loading more" element is turned
			// back into a "load more" link so the user can retry.
			Toast.makeText(getContext(),R.string.friends_error_loading, Toast.LENGTH_LONG).show();
			if (mRefreshingPage) {
				mRefreshingPage = false;
				hideProgressDialog();
			}

			if (mFriendsPageEntries.size() == 0) {	
				showProgressDialog(R.string.friends_refresh, false);
			} else {
				String iph_more_html = "<div id=\"iph_button_load_more\" class=\"friend-item-more\"><a href=\"#add-more\">"
						+ getContext().getString(R.string.common_load_more)
						+ "</a></div>";
				String jsf_more_html = EncodeJsString(iph_more_html);
				// EncodeJsString output already includes its quotes, so it is passed as a bare
				// argument.
				String url = "javascript:LJ.replaceElement('iph_button_loading_more',"+jsf_more_html+")";
				mWebView.loadUrl(url);
			}
		}
	}
	
	/**
	 * Follows the same flow as addEventsFriends, with entries keyed by item id and sorted by post
	 * timestamp, newest first.
	 */
	public void addEventsJournal(int state, List<LJJournalEntry> journalsEntries)
	{
		if (state == XmlRpcService.RESULT_OK) {
			if (mRefreshingPage) {
				mRefreshingPage = false;
				
				String url = "javascript:LJ.empty()";
				mWebView.loadUrl(url);
				mJournalEntries.clear();
				hideProgressDialog();
			}
			
			int pos = mJournalEntries.size();
			
			if (journalsEntries != null) {
				
				// newest entries first
				Collections.sort(journalsEntries, new Comparator<LJJournalEntry>() {
				public int compare(LJJournalEntry lhs, LJJournalEntry rhs) {
					if (lhs == rhs)
						return 0;
					long lhsTime = lhs.getPostTimestamp();
					long rhsTime = rhs.getPostTimestamp();
					return (int) (rhsTime - lhsTime);
				}
			});				

				for (LJJournalEntry n : journalsEntries) {
					if (!mJournalEntries.containsKey(n.getItemId()))					
						mJournalEntries.put(n.getItemId(), n);
				}
			}
			
			if (mJournalEntries.size() == 0) {
				showProgressDialog(R.string.no_records_journal, false);
			} else {
				hideProgressDialog();				
			}
			
			if (!mLoadingBasePage) {
				loadPageData(pos, journalsEntries != null && journalsEntries.size() >= PAGE_SIZE && mJournalEntries.size() < MAX_ENTRIES);
			}
		} else {
			Toast.makeText(getContext(),R.string.friends_error_loading, Toast.LENGTH_LONG).show();
			if (mRefreshingPage) {
				mRefreshingPage = false;
				hideProgressDialog();
			}

			if (mJournalEntries.size() == 0) {	
				showProgressDialog(R.string.journals_refresh,false);
			} else {
				String iph_more_html = "<div id=\"iph_button_load_more\" class=\"friend-item-more\"><a href=\"#add-more\">"
						+ getContext().getString(R.string.common_load_more)
						+ "</a></div>";
				String jsf_more_html = EncodeJsString(iph_more_html);
				String url = "javascript:LJ.replaceElement('iph_button_loading_more',"+jsf_more_html+")";
				mWebView.loadUrl(url);
			}
		}	
	}
	
	/**
	 * Walks the map in insertion order, skipping the first pos entries. For example, pos 20 with
	 * 30 stored renders entries 21 to 30. It appends a script defining loadingText and, if
	 * more_items is set, the "load more" link. The whole HTML goes to LJ.friendAddItems as one
	 * encoded string. An empty or missing map returns without touching the page.
	 */
	private void loadPageData(int pos, boolean more_items) {	
		// Applies the app's chosen language first, so the getString calls below return text in
		// that language.
		Preferences.setContextLanguage(getContext());
		StringBuilder posts_html = new StringBuilder();
		if (mViewMode == MODE_FRIENDPAGE){
			if (mFriendsPageEntries == null || mFriendsPageEntries.size() == 0)
				return;			
			Collection<LJFriendsPageEntry> values = mFriendsPageEntries.values();
			Iterator<LJFriendsPageEntry> iterator = values.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				if (i >= pos) {
					LJFriendsPageEntry data = iterator.next();
					posts_html.append(preparePostHtml(data));
				} else {
					iterator.next();
				}
				i++;
			}	
		}
		else{
			if (mJournalEntries == null || mJournalEntries.size() == 0)
				return;						
			Collection<LJJournalEntry> values = mJournalEntries.values();
			Iterator<LJJournalEntry> iterator = values.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				if (i >= pos) {
					LJJournalEntry data = iterator.next();
					posts_html.append(preparePostHtml(data));
				} else {
					iterator.next();
				}
				i++;
			}			
		}
		String loading_var = "<script type=\"text/javascript\">var loadingText = '"+getContext().getString(R.string.common_loading)+"';</script>";
		posts_html.append(loading_var);
		
		String iph_more_html = "<div id=\"iph_button_load_more\" class=\"friend-item-more\"><a href=\"#add-more\">"
				+ getContext().getString(R.string.common_load_more) + "</a></div>";

		if (more_items) {
			posts_html.append(iph_more_html);
		}	

		String add_items_funct = "javascript:LJ.friendAddItems(" + EncodeJsString(posts_html.toString()) + ",'" + mBlockId + "')";
		
		mWebView.setBackgroundColor(Color.rgb(222, 222, 222));	
		mWebView.loadUrl(add_items_funct);

	}
	
	/**
	 * Builds one journal post. The avatar is found by journal and userpic name. When that info is
	 * unknown or the cache file is missing, the listener is asked to download it and later calls
	 * setUserpic with userpic_id. In the missing-file case the src still points at the expected
	 * cache path.
	 */
	private String preparePostHtml(LJJournalEntry data) {		
		String journalName = data.getPosterName();
		if (journalName==null){
			journalName = mJournalName;
		}
		String post_id = String.valueOf(data.getItemId());
		
		String userpic_name = data.getUserpicName();
		LJUserpic userpic_info = mListener.getUserpicByName(journalName, userpic_name);

		String cache_folder = ImageService.getExternalImageCacheDir(getContext()).getPath();
		
		String userpic = mDefaultUserpic;
		String userpic_id = "pic_" + mHtmlElementId;
		mHtmlElementId++;		
		String securityLevel = data.getVisibility();
		String security_userpic = GetSecurityPicture(securityLevel);	
		// In journal mode every post shows the same journal-type icon, taken from mJournalType.
		String journalTypePicture = GetJournalTypePicture(mJournalType);
		if (userpic_info == null) {
			if (mListener != null) {
				mListener.loadUserpicImageForUser(journalName, data.getUserpicName(), userpic_id, post_id);
			}
		} else {			
			userpic = cache_folder + "/" + userpic_info.getCachedFilename();
			if (IsFileExists(userpic)) {
				userpic = "file://" + userpic;
			} else {
				if (mListener != null) {
					mListener.loadUserpicImageForUser(journalName, data.getUserpicName(), userpic_id, post_id);
				}
				userpic = "file://" + userpic;
			}
		}
		
		String friend_list_item = mListItemHtml;
		String post_body = replaceLinks(data.getEventText());
		post_body = replaceImagesWithPlaceholders(post_body);

		// The display name prefers the identity display name, then the poster name, then the
		// journal name.
		String userName = data.getIdentityDisplay();
		if (userName == null)
			userName = data.getPosterName();
		if (userName == null)
			userName = journalName;	
		
		String tmpUserNameDate = null;
		// A post whose poster matches mJournalName (ignoring case) gets the short header. Any
		// other poster gets the "writes in" header naming mJournalName.
		if (userName != null && mJournalName != null) {
			if (journalName.equalsIgnoreCase(mJournalName)) {
				tmpUserNameDate = mUserNameDate;
			} else {
				tmpUserNameDate = mUserJournalNameDate;
				tmpUserNameDate = tmpUserNameDate.replace("{USER_TYPE}", mDefaultUserpic);
				tmpUserNameDate = tmpUserNameDate.replace("{POST_JOURNAL}", mJournalName);
				tmpUserNameDate = tmpUserNameDate.replace("{WRITES_IN}", getContext().getString(R.string.writes_in));						
			}
		} else {
			tmpUserNameDate = mUserNameDate;
		}			

		tmpUserNameDate = tmpUserNameDate.replace("{POST_USER}", userName);
		tmpUserNameDate = tmpUserNameDate.replace("{JOURNAL_TYPE}", journalTypePicture);

		SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df_time = new SimpleDateFormat("HH:mm");
		Date d = null;
		try {
			// The post date is parsed as "yyyy-MM-dd HH:mm:ss". A parse failure leaves d null.
			d = df_date.parse(data.getPostDate());
		} catch (Exception e) {
			
		}	
		SimpleDateFormat df_date1 = new SimpleDateFormat("dd MMMM yyyy");
		// Compares dates only: both calendars are cleared and then set to year, month and day from
		// Date, which returns the year minus 1900. Both sides carry the same offset, so the
		// equality test holds. Same day shows "today"; otherwise the date is formatted as "dd MMMM
		// yyyy". If d is null, the exception is caught here.
		try {
			Calendar todayCal = Calendar.getInstance();
			Date today = todayCal.getTime();
			todayCal.clear();					
			todayCal.set(today.getYear(), today.getMonth(), today.getDate());
			
			Calendar postDayCal = Calendar.getInstance();
			postDayCal.clear();
			postDayCal.set(d.getYear(), d.getMonth(), d.getDate());
			
			if (todayCal.compareTo(postDayCal)==0){
				tmpUserNameDate = tmpUserNameDate.replace("{POST_DATE}", getResources().getString(R.string.today));
			}
			else{
				tmpUserNameDate = tmpUserNameDate.replace("{POST_DATE}", df_date1.format(d));	
			}
		} catch (Exception e){
			
		}
		// The time is blank when the date could not be parsed. The trailing replace also blanks
		// {POST_DATE} if the block above threw before filling it.
		tmpUserNameDate = tmpUserNameDate.replace("{POST_TIME}", d != null ? df_time.format(d) : "").replace("{POST_DATE}", "");			
		
		friend_list_item = friend_list_item.replace("{USER_NAME_DATE}",	tmpUserNameDate);	

		String subject = data.getSubject();
		// An empty subject is replaced by the localized "no subject" text.
		if (subject.length() == 0) {
			subject = getContext().getString(R.string.no_subject);
		}
		String security_userpic_style_flags = "";
		// Size attributes are added only when the post has a security icon.
		if (security_userpic != "")  {
			security_userpic_style_flags = "height=\"28px\" width=\"28px\"";
		}
		
		friend_list_item = friend_list_item.replace("{POST_SUBJ}",subject);									
		friend_list_item = friend_list_item.replace("{POST_USERPIC}", userpic);
		friend_list_item = friend_list_item.replace("{POST_BODY}", post_body);
		friend_list_item = friend_list_item.replace("{POST_COMMENTS}", String.valueOf(data.getCommentsNumber()) + " " + CommonUtils.getCommentsString(getContext(),data.getCommentsNumber()));						
		friend_list_item = friend_list_item.replace("{POST_ADD_COMMENT}", getContext().getString(R.string.common_add_comments));			
		friend_list_item = friend_list_item.replace("{READ_MORE}",getContext().getString(R.string.read_more));			
		friend_list_item = friend_list_item.replace("{POST_ID}", post_id);
		friend_list_item = friend_list_item.replace("{SECURITY_USERPIC}", security_userpic);
		friend_list_item = friend_list_item.replace("{SECURITY_SIZE}", security_userpic_style_flags);
		friend_list_item = friend_list_item.replace("{USERPIC_ID}", userpic_id);


		return friend_list_item;
	}
	
	/**
	 * Builds one friends-page post. The avatar is looked up by its URL, and the journal-type icon
	 * comes from each entry. Log time is in seconds, so it is multiplied by 1000 for Date; for
	 * example, "1300000000" becomes 1300000000000 ms.
	 */
	private String preparePostHtml(LJFriendsPageEntry data) {
		String post_id = String.valueOf(data.getDItemId());
		
		LJUserpic userpic_info = mListener.getUserpicByUrl(data.getPosterUserpicUrl());

		String cache_folder = ImageService.getExternalImageCacheDir(getContext()).getPath();
		
		String userpic = mDefaultUserpic;
		String securityLevel = data.getSecurity();
		String security_userpic = GetSecurityPicture(securityLevel);	
		String journal_type = data.getJournalType();
		String journalTypePicture = GetJournalTypePicture(journal_type);
		String userpic_id = "pic_" + mHtmlElementId;
		mHtmlElementId++;
		if (userpic_info == null) {
			if (mListener != null) {
				mListener.loadUserpicImage(data.getPosterUserpicUrl(), data.getPosterName(), userpic_id, post_id);
			}
		} else {			
			userpic = cache_folder + "/" + userpic_info.getCachedFilename();
			if (IsFileExists(userpic)) {
				userpic = "file://" + userpic;
			} else {
				if (mListener != null) {
					Log.v("userpics", "No userpic for " + data.getPosterUserpicUrl());
					mListener.loadUserpicImage(data.getPosterUserpicUrl(), data.getPosterName(), userpic_id, post_id);
				}
				userpic = "file://" + userpic;
			}
		}
		
		String friend_list_item = mListItemHtml;
		SimpleDateFormat df_date = new SimpleDateFormat("dd MMMM yyyy");
		SimpleDateFormat df_time = new SimpleDateFormat("HH:mm");
		java.util.Date post_date = new java.util.Date(Long.valueOf(data
				.getLogTime())*1000);
		String post_body = replaceLinks(data.getEventRaw());
		post_body = replaceImagesWithPlaceholders(post_body);
		String userName;
		// Posters of type "I" show their identity display name, falling back to the poster name
		// when it is null.
		if (data.getPosterType().equals("I"))
			userName = data.getIdentityDisplay();
		else
			userName = data.getPosterName();
		if (userName == null)
			userName = data.getPosterName();
		
		String tmpUserNameDate = null;
		if (userName != null && data.getJournalName() != null)
		{
			// A poster whose name equals the journal name (ignoring case) gets the short header.
			// Otherwise the "writes in" header names the entry's journal.
			if (userName.equalsIgnoreCase(data.getJournalName())){
				tmpUserNameDate = mUserNameDate;				
			}
			else
			{
				tmpUserNameDate = mUserJournalNameDate;
				tmpUserNameDate = tmpUserNameDate.replace("{USER_TYPE}", mDefaultUserpic);
				tmpUserNameDate = tmpUserNameDate.replace("{POST_JOURNAL}", data.getJournalName());
				tmpUserNameDate = tmpUserNameDate.replace("{WRITES_IN}", getContext().getString(R.string.writes_in));
				
			}
		}
		else{
			tmpUserNameDate = mUserNameDate;
		}
		tmpUserNameDate = tmpUserNameDate.replace("{JOURNAL_TYPE}", journalTypePicture);
		
		// When no name is available, the {POST_USER} placeholder is left as is.
		if (userName!=null){
			tmpUserNameDate = tmpUserNameDate.replace("{POST_USER}", userName);
		}
		
		// Same date-only "today" check as the journal variant, but the date here always comes from
		// the log time, so no exception handling is needed.
		Calendar todayCal = Calendar.getInstance();
		Date today = todayCal.getTime();
		todayCal.clear();					
		todayCal.set(today.getYear(), today.getMonth(), today.getDate());
		
		Calendar postDayCal = Calendar.getInstance();
		postDayCal.clear();
		postDayCal.set(post_date.getYear(), post_date.getMonth(), post_date.getDate());
		if (todayCal.compareTo(postDayCal)==0){
			tmpUserNameDate = tmpUserNameDate.replace("{POST_DATE}", getResources().getString(R.string.today));
		}
		else
		{
			tmpUserNameDate = tmpUserNameDate.replace("{POST_DATE}", df_date.format(post_date));			
		}
		
		tmpUserNameDate = tmpUserNameDate.replace("{POST_TIME}", df_time.format(post_date));

		friend_list_item = friend_list_item.replace("{USER_NAME_DATE}",
				tmpUserNameDate);

		String subject = data.getSubjectRaw();
		if (subject.length() == 0) {
			subject = getContext().getString(R.string.no_subject);
		}
		String security_userpic_style_flags = "";
		if (security_userpic != "")  {
			security_userpic_style_flags = "height=\"28px\" width=\"28px\"";
		}
		
		friend_list_item = friend_list_item.replace("{POST_SUBJ}",subject);									
		friend_list_item = friend_list_item.replace("{POST_USERPIC}", userpic);
		friend_list_item = friend_list_item.replace("{POST_BODY}", post_body);
		friend_list_item = friend_list_item.replace("{POST_COMMENTS}", String.valueOf(data.getReplyCount()) + " " + CommonUtils.getCommentsString(getContext(),data.getReplyCount()));						
		friend_list_item = friend_list_item.replace("{POST_ADD_COMMENT}", getContext().getString(R.string.common_add_comments));			
		friend_list_item = friend_list_item.replace("{READ_MORE}",getContext().getString(R.string.read_more));			
		friend_list_item = friend_list_item.replace("{POST_ID}", post_id);
		friend_list_item = friend_list_item.replace("{SECURITY_USERPIC}", security_userpic);
		friend_list_item = friend_list_item.replace("{SECURITY_SIZE}", security_userpic_style_flags);
		friend_list_item = friend_list_item.replace("{USERPIC_ID}", userpic_id);
		
		return friend_list_item;
	}

	private String replaceLinks(String str) {
		String raw_content = GenUndercutHtml.getResult(str
				.replaceAll("font-size:\\s*[0-9]{1,2}\\.?[0-9]{0,2}[a-z%]{1,2}",
						"font-size: 1em;")
				.replaceAll(
						"font-size:\\s*[a-z\\-]{5,8}",
						"font-size: 1em;"), 300);
		// A URL is linked only when preceded by whitespace, '>' or '^'. Quoted attribute values
		// are preceded by '"', so existing hrefs are not matched. The match runs until whitespace,
		// '<', '"' or '^'.
		Pattern p = Pattern.compile("(?<=[\\s>^])(http://[^\\s^<^\"]*)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(raw_content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String newReplace = "<a href=\"" + m.group() + "\">" + m.group()
					+ "</a>";
			// quoteReplacement keeps any '$' or '\' in a URL literal in the output.
			m.appendReplacement(sb, Matcher.quoteReplacement(newReplace));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Rewrites each img tag with a src. A tag without a cached copy becomes a placeholder div
	 * holding a link to the original image. A cached tag becomes portrait and landscape img tags
	 * pointing at the cache files, and both are wrapped in <p> when each height exceeds 20. Tags
	 * containing the skipped host are left untouched.
	 */
	private String replaceImagesWithPlaceholders(String str) {
		String result = str;
		Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher m = p.matcher(result);
		StringBuffer sb2 = new StringBuffer();
		
		while (m.find()) {
			String img = m.group();
			if (img.contains("userpic.galrirex.com"))
				continue;
			Pattern src_pattern = Pattern.compile("src=\"(.*?)\"");
			Matcher src_matcher = src_pattern.matcher(img);
			
			if (src_matcher.find()) {
				String src = src_matcher.group(0);
								
				String img_src = src.substring(5, src.length() - 1);
				LJLocalCachedImage cache_info = mListener.getImageCacheInfo(img_src);
				
				if (cache_info == null) {
					/////////////////// no cache
					/////////////////// show placeholder
					String id = "iph_" + mHtmlElementId;						
					mHtmlElementId++;
					
					String new_img = "<div id=\"" + id + "\" class=\"image-placeholder\">" + 
	  						"</a><div class=\"image-link-cnt\" align=center> "+ 
	  						"<div class=\"placeholder-text-cnt\" >"+
	  						"<a href=\"" + img_src + 
	  						"\" class=\"image-link\">" + 
	  						getContext().getString(R.string.image_press_load) +
	  						"</a>" +
	  						"</div>"+
	  						"</div>" +
	  						"</div>";		  				
					
					img = new_img;
				} else {
					/////////////////// cached image
					/////////////////// insert cached
					
					String cache_file_name = cache_info.getCacheImageFileName();
					
					String cache_folder = ImageService.getExternalImageCacheDir(getContext()).getPath();
					// Cache suffix index 0 gives the portrait file and index 1 the landscape file.
					String cache_image_port_filename = "file://" + cache_folder + "/" + cache_file_name + ImageService.getCacheFileSuffix(0);
					String cache_image_land_filename = "file://" + cache_folder + "/" + cache_file_name + ImageService.getCacheFileSuffix(1);
					int h_l = cache_info.getHeightLand();
					int h_p = cache_info.getHeightPort();
					
					String img_port = "<img class=\"portrait\" src=\"" + cache_image_port_filename + "\" alt=\"\" title=\"\" align=\"bottom\" />";
					String img_land = "<img class=\"landscape\" src=\"" + cache_image_land_filename + "\" alt=\"\" title=\"\" />";
					
					Log.v("IMAGE", img_port);
					
					if (h_l > 20 && h_p > 20) {
						img_port = "<p>" + img_port + "<p>";
						img_land = "<p>" + img_land + "<p>";
					}
					
					img = img_port + img_land;						
					
				}
			}
			// If appendReplacement throws, the method falls back to returning the input string
			// unchanged.
			try {
				m.appendReplacement(sb2, Matcher.quoteReplacement(img));
			} catch (ArrayIndexOutOfBoundsException e) {	
				e.printStackTrace();
				return result;
			}
			

		}
		try {
			m.appendTail(sb2);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return result;
		}
   	    result = sb2.toString();
   	    return result;
	}	
	
	public static String EncodeJsString(String s) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("\"");
	    for (char c : s.toCharArray()) {
	        switch(c) {
	        case '\'':
	            sb.append("\\'");
	            break;
	        case '"':
	            sb.append("\\\"");
	            break;
	        case '\\':
	            sb.append("\\\\");
	            break;
	        case '\b':
	            sb.append("\\b");
	            break;
	        case '\f':
	            sb.append("\\f");
	            break;
	        case '\n':
	            sb.append("\\n");
	            break;
	        case '\r':
	            sb.append("\\r");
	            break;
	        case '\t':
	            sb.append("\\t");
	            break;
	        default:
	            if (c < ' ' || c > 127)
	                sb.append(String.format("\\u%1$04x", (int)c));
	            else
	                sb.append(c);
	        }
	    }
	    sb.append("\"");
	    return sb.toString();
	}
	
	/**
	 * Empties the page and whichever map exists, then reruns onBasePageLoad. With nothing stored,
	 * that fetches fresh data or shows the refresh prompt.
	 */
	public void clearPage()
	{		
		String url = "javascript:LJ.empty()";
		mWebView.loadUrl(url);
		
		if (mFriendsPageEntries!=null){
			mFriendsPageEntries.clear();
		}
		if (mJournalEntries!=null){
			mJournalEntries.clear();
		}
		onBasePageLoad();
	}
	
	/**
	 * Stops any load in progress in the WebView, including the base page.
	 */
	public void stopWebView(){
		mWebView.stopLoading();
	}

	
}
