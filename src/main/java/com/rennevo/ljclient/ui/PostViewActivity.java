/*
 * Shows a single journal post inside a WebView: it loads a bundled HTML page, then, when that page
 * finishes loading, builds the post's HTML and injects it through the page's JavaScript. The post
 * comes either from a serialized journal entry passed in the intent or from a friends-page record
 * looked up in the database by id. When the intent carries the journal entry, it takes priority.
 * Userpics and inline images that are not cached yet are shown as placeholders with generated
 * element ids; an image service fetches them in the background and its results come back through a
 * receiver that calls page JavaScript to swap the placeholders out. Clicks in the page call back
 * into Java through an object exposed to scripts as "Android", which opens journals, comments or
 * external identity pages.
 */
package com.rennevo.ljclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.CommonUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ORMLite base activity supplies getHelper(), which both preparePostHtml variants and
 * handlePageLoad use for userpic, image-cache and post lookups.
 */
public class PostViewActivity extends OrmLiteBaseActivity<DatabaseHelper> {
	static 
	{
		// Registers DatabaseHelper with ORMLite before any instance is created, so getHelper() can
		// build that helper class.
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}
	
	/**
	 * Base URL for pages bundled in the app's assets; loadPage appends a file name to it.
	 */
	private static final String ASSETS_FOLDER = "file:///android_asset/www/";
	/**
	 * Counter behind the "pic_N" and "iph_N" element ids. It is static and is only incremented, so
	 * ids stay unique across every item built in the process; image results find their target
	 * element by that id.
	 */
	private static int mHtmlElementId = 0;
	
	// hard-coded templates
	private String mUserNameDate = 
			"<div class=\"user-date\">" +
			"<a href=\"#\" onclick=\"Android.openUserJournal({POST_ID})\">" +
					"<img src=\"{JOURNAL_TYPE}\" width=\"22px\" height=\"22px\" /><span class=\"name\"> {POST_USER}</span>" +
			"</a>," +
			"&nbsp<span class=\"date\" onclick=\"Android.showPost({POST_ID})\">{POST_DATE}</span>, " +
				"<span class=\"time\" onclick=\"Android.showPost({POST_ID})\">{POST_TIME}</span></div>";
	/**
	 * Header used when the poster writes in someone else's journal. {USER_TYPE}, {POST_JOURNAL}
	 * and {WRITES_IN} are filled only in that branch; the remaining placeholders are shared with
	 * mUserNameDate.
	 */
	private String mUserJournalNameDate =
			"<div class=\"user-date\">" +
			"<a href=\"#\" onclick=\"Android.openUserJournal({POST_ID})\">" +
					"<img src=\"{USER_TYPE}\" width=\"22px\" height=\"22px\" /><span class=\"name\"> {POST_USER}</span>" +
			"</a> {WRITES_IN} " + 
			"<a href=\"#\" onclick=\"Android.openJournal({POST_ID})\">" +
					"<img src=\"{JOURNAL_TYPE}\" width=\"22px\" height=\"22px\" />" +
					"<div class=\"nowrap-span\"><span class=\"name\"> {POST_JOURNAL}</span>,&nbsp</div>" +
			"</a>" +
			"<span class=\"date\" onclick=\"Android.showPost({POST_ID})\">{POST_DATE}</span>, " +
				"<span class=\"time\" onclick=\"Android.showPost({POST_ID})\">{POST_TIME}</span></div>";
	
	/**
	 * Card template for a friends-page post. {USER_NAME_DATE} receives one of the two header
	 * templates, and it is inserted before {POST_ID} is replaced, so the header's onclick ids get
	 * filled too. {USERPIC_ID} is the id that setUserpic later targets.
	 */
	private String mListItemHtml = "<div class=\"friend-item\">" +
			"<div class=\"rel-info\">" +
				"<div class=\"avatar\"><img id=\"{USERPIC_ID}\" src=\"{POST_USERPIC}\" onclick=\"Android.openJournal({POST_ID})\" alt=\"\" title=\"\" /></div>" +
				"<div class=\"subj\">" +
					"<div class=\"username-cnt\"><img src=\"{SECURITY_USERPIC}\" alt=\"\" title=\"\" {SECURITY_SIZE}/><a href=\"#\" onclick=\"Android.showPost({POST_ID})\">{POST_SUBJ}</a></div>" +
					"<div class=\"usernamedate-cnt\" >{USER_NAME_DATE}</div>" +
				"</div>" +
			"</div>" +
			"<div class=\"text-cnt\">" +
			"<p>{POST_BODY}</p>" +
			"</div>" +
			"<div class=\"comments-tool\">" +
				"<a href=\"#\" onclick=\"Android.viewComments({POST_ID})\" class=\"comment-cnt\">{POST_COMMENTS}</a>" + 
				"<a href=\"#\" onclick=\"Android.addComment({POST_ID})\" class=\"comment-add\">{POST_ADD_COMMENT}</a>" +
			"</div></div>";
			
			
			
	/**
	 * Same markup as mListItemHtml; the journal-entry variant of preparePostHtml uses it.
	 */
	private String mJournalsListItemHtml = "<div class=\"friend-item\">" +
			"<div class=\"rel-info\">" +
				"<div class=\"avatar\"><img id=\"{USERPIC_ID}\" src=\"{POST_USERPIC}\" onclick=\"Android.openJournal({POST_ID})\" alt=\"\" title=\"\" /></div>" +
				"<div class=\"subj\">" +
					"<div class=\"username-cnt\"><img src=\"{SECURITY_USERPIC}\" alt=\"\" title=\"\" {SECURITY_SIZE}/><a href=\"#\" onclick=\"Android.showPost({POST_ID})\">{POST_SUBJ}</a></div>" +
					"<div class=\"usernamedate-cnt\" >{USER_NAME_DATE}</div>" +
				"</div>" +
			"</div>" +
			"<div class=\"text-cnt\">" +
			"<p>{POST_BODY}</p>" +
			"</div>" +
			"<div class=\"comments-tool\">" +
				"<a href=\"#\" onclick=\"Android.viewComments({POST_ID})\" class=\"comment-cnt\">{POST_COMMENTS}</a>" + 
				"<a href=\"#\" onclick=\"Android.addComment({POST_ID})\" class=\"comment-add\">{POST_ADD_COMMENT}</a>" +
			"</div></div>";			
	
	/**
	 * Created in onCreate, not inflated; every post injection and image result goes through its
	 * loadUrl.
	 */
	private WebView mPostView;
	/**
	 * Id from the intent, or -1 when absent; it is the database key for the friends-page path and
	 * the comment target when no journal entry was passed.
	 */
	private int mPostId;
	private String mJournalName;
    /**
     * Passed with every image request; its receiver is attached in registerReceivers and cleared
     * in onDestroy.
     */
    private DetachableResultReceiver mImageServiceResultsReceiver;
	private Handler mHandler = null;
    /**
     * Set in handlePageLoad only when no journal entry came with the intent; the click handlers
     * read whichever of the two entries is non-null.
     */
    private LJFriendsPageEntry mPostDataFriends;
    private LJJournalEntry mPostDataJournal;
	/**
	 * True only from the base page request until its first onPageFinished, so the post is injected
	 * once.
	 */
	private boolean mLoadingBasePage = false;
	private boolean mEnableEdit;
	private boolean mLoadImagesWifiOnly = true;
	/**
	 * Dialog id that onCreateDialog handles.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private ProgressDialog mProgressDialog;
	/**
	 * Text given to the progress dialog; showProgressDialog stores it before the dialog can be
	 * created.
	 */
	private String mDialogMessage;
	
    /**
     * Order matters here: the receiver is attached before any image request, and the loading flag
     * is set before the base page is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This is how you use a DetachableResultReceiver
        mImageServiceResultsReceiver = new DetachableResultReceiver(new Handler());
        // Created on the main thread, so loadURL's posted runnables run on the UI thread.
        mHandler = new Handler();
        
        registerReceivers();
        Preferences.setContextLanguage(this);

        // get post_id to view
        mPostId = getIntent().getIntExtra("POST_ID", -1);
        // Optional serialized entry; when present the post is rendered from it and no database
        // lookup happens.
        mPostDataJournal = (LJJournalEntry) getIntent().getSerializableExtra("POST_DATA");
        // May be null; on the friends-page path handlePageLoad overwrites it from the database
        // record.
        mJournalName = getIntent().getStringExtra("JOURNAL");
        mEnableEdit = getIntent().getBooleanExtra("ENABLE_EDIT", false);
        
        UserActionAnalysis.getInstance().onViewEvent(mJournalName, "none", mPostId);
        
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_page_screen);
        setupView();
        
        mLoadImagesWifiOnly = Preferences.getDownloadMode();
                
        mPostView = new WebView(this);
		mPostView.setVerticalScrollbarOverlay(true);
		
		// setOverScrollMode does not exist on older platform versions, so NoSuchMethodError is
		// swallowed and the default behaviour is kept.
		try {
			mPostView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodError e) {
			;
		}
		
		// JS support.
		mPostView.getSettings().setJavaScriptEnabled(true);
		mPostView.getSettings().setSupportZoom(false);
		// Exposes JavaScriptInterface to page scripts as window.Android; the onclick handlers in
		// the templates call it.
		mPostView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Picks the initial zoom by screen density: at least 240 dpi gives 60%, at least 160 gives
        // 45%, and anything lower gives 33%.
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH)
        	mPostView.setInitialScale(60);
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM)
			mPostView.setInitialScale(45);
		else
			mPostView.setInitialScale(33);
	
        mPostView.setWebViewClient(new FriendsPageViewClient());
        // Page alerts are written to the log and confirmed at once, so no dialog blocks the
        // script.
        mPostView.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	            Log.d("LiveJournal", message);
	            result.confirm();
	            return true;
	        }
        });
         
        // The WebView is appended to the root LinearLayout of friends_page_screen.
        LinearLayout ll = (LinearLayout)findViewById(R.id.root);
        ll.addView(mPostView);
        
        // Marks the next page finish as the base page, which triggers handlePageLoad to inject the
        // post.
        mLoadingBasePage = true;
        loadPage("friends.html");        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	private void setupView(){
    }

	public void loadPage(String page)
	{
        String fileUri;
        fileUri = ASSETS_FOLDER + page;
        
        loadURL(fileUri);
	}
	
    private void loadURL(final String url)
    {
    	// Posting defers the load to the handler's thread loop instead of running it inside the
    	// caller.
    	mHandler.post(new Runnable()
    	{
    		public void run()
    		{
    			mPostView.loadUrl(url);
    		}
    	});
    }


    public static String EncodeJsString(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        for (char c : s.toCharArray()) {
                switch (c) {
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
                        if (c >= 0x20 && c <= 0x7f)
                                sb.append(c);
                        else
                                sb.append(String.format("\\u%1$04x", (int)c));
                }
        }
        sb.append("\"");
        return sb.toString();
    }


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the locale is set first and the menu is
		// cleared before inflating to avoid duplicate items.
		Preferences.setContextLanguage(this);
		
		// Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.post_view_menu, menu);
        
        MenuItem editMenu = menu.findItem(R.id.itemEdit);
        // Edit is offered only when the caller passed ENABLE_EDIT=true.
        editMenu.setVisible(mEnableEdit);
        
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.itemAddComment:
			Intent i1 = new Intent(this, EditCommentActivity.class);
			// Journal entries give their own ditem id as the comment target; otherwise the
			// intent's mPostId is used.
			i1.putExtra("POST_ID", mPostDataJournal != null ? mPostDataJournal.getDitemId() : mPostId);
			i1.putExtra("JOURNAL", mJournalName);
			startActivity(i1);
			break;
		case R.id.itemEdit:
			Intent i2 = new Intent(this, MainActivity.class);
			i2.putExtra("POST_ID", mPostId);
			startActivity(i2);
			break;
		}
		
		// Reports every item as handled, including ids not listed in the switch.
		return true;
	}

	/**
	 * Legacy managed dialogs: the dialog is built the first time PROGRESS_DIALOG is requested,
	 * with the message stored earlier; it is not cancelable by the user.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(mDialogMessage);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			return mProgressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Only records the localized message that onCreateDialog will use.
	 */
	private void showProgressDialog(int message_id)
	{
		mDialogMessage = getString(message_id);
	}

	private void hideProgressDialog()
	{
	}
    
	@Override
	protected void onDestroy() {
		// Stops pending loads and detaches the receiver before teardown, so late image results are
		// not delivered to this destroyed activity.
		mPostView.stopLoading();
		unregisterReceivers();
		super.onDestroy();
	}

    private void registerReceivers()
    {
        mImageServiceResultsReceiver.setReceiver(new ImageServiceResultReceiver());
    }
    
    private void unregisterReceivers()
    {
        mImageServiceResultsReceiver.clearReceiver();
    }
    
	/**
	 * Builds the post card and appends it via the page's LJ.friendAddItems. For example, html
	 * <p>it's</p> becomes javascript:LJ.friendAddItems('<p>it\'s</p>','none'). If neither entry is
	 * set, nothing is loaded.
	 */
	private void loadPageData()
	{
		StringBuilder result = new StringBuilder();
		String url = null;
		
		if (mPostDataJournal != null)
		{
			Log.d("raw", mPostDataJournal.getEventText());
			result.append(preparePostHtml(mPostDataJournal));
			Log.d("html", result.toString());
			String js = EncodeJsString(result.toString());
			url = "javascript:LJ.friendAddItems('" + js.substring(1, js.length() - 1) + "','none')";
		}
		else if (mPostDataFriends != null) 
		{		
			Log.d("raw", mPostDataFriends.getEventRaw());
			result.append(preparePostHtml(mPostDataFriends));
			Log.d("html", result.toString());
			String js = EncodeJsString(result.toString());
			url = "javascript:LJ.friendAddItems('" + js.substring(1, js.length() - 1) + "','none')";
		}	

		if (url != null) 
			mPostView.loadUrl(url);
	}    
    
    /**
     * Fills mListItemHtml from a friends-page entry: it resolves the userpic and the icons, starts
     * a download for any userpic that is missing, builds the header and date, and then replaces
     * every placeholder in the card.
     */
    private String preparePostHtml(LJFriendsPageEntry data) 
    {
    	String post_id = String.valueOf(data.getDItemId());
    	
        String list_item = mListItemHtml;
        // Looks up the cached userpic by its URL; the default image path stays in use until a
        // download result replaces the element.
        LJUserpic userpic_info = getHelper().getUserpicByUrl(data.getPosterUserpicUrl());
        String cache_folder = ImageService.getExternalImageCacheDir(this).getPath();
        String userpic = "file://" + cache_folder + "/default_userpic.png";
        String security = "";
        String s = data.getSecurity();
        // Security icon: "public" gets none, "private" gets the private icon, "usemask" gets the
        // friends-only icon, and any other value gets none.
        if (!s.equalsIgnoreCase("public")) {
        	if (s.equalsIgnoreCase("private")) {
            	security = "file://" + cache_folder + "/default_security_private.png";
        	} else if (s.equalsIgnoreCase("usemask")) {
            	security = "file://" + cache_folder + "/default_security_friendsonly.png";
        	}
        }
        String journal_type = "file://" + cache_folder + "/default_userpic.png";

        // select the icon for the journal type
        String type = data.getJournalType();
    	// Journal type codes map to icons: "c" and "n" give the community icon, "y" the RSS icon,
    	// "i" the OpenID icon, and any other code the default userpic.
    	if (type.equalsIgnoreCase("c")) {
    		journal_type = "file://" + cache_folder + "/default_community.png";
    	} else if (type.equalsIgnoreCase("n")) {
        	journal_type = "file://" + cache_folder + "/default_community.png";
        } else if (type.equalsIgnoreCase("y")) {
        	journal_type = "file://" + cache_folder + "/default_rss.png";
        } else if (type.equalsIgnoreCase("i")) {
        	journal_type = "file://" + cache_folder + "/default_openid.png";
        }
    	
        // The id is taken before any download request, so the result can find this exact img
        // element.
        String userpic_id = "pic_" + String.valueOf(mHtmlElementId);
        ++mHtmlElementId;
        
        // With no database record the default image is shown and a LOAD_USERPIC request is
        // started.
        if (userpic_info == null) {
        	ImageServiceHelper.loadUserpicImage(this, data.getPosterUserpicUrl(), 
        			userpic_id, post_id, mImageServiceResultsReceiver);
        } else {
        	// A record can exist while its file has been deleted from the cache; in that case the
        	// download is requested again.
        	userpic = ImageService.getExternalImageCacheDir(this) + "/" + userpic_info.getCachedFilename();
        	File f = new File(userpic);
        	if (!f.exists()) {
            	ImageServiceHelper.loadUserpicImage(this, data.getPosterUserpicUrl(), 
            			userpic_id, post_id, mImageServiceResultsReceiver);
        	}
        }
        
        // selects appropriate approach view journal event 
        String username;
       	SimpleDateFormat df_date;
       	SimpleDateFormat df_time;
       	
       	df_date = new SimpleDateFormat("dd MMMM yyyy");
       	df_time = new SimpleDateFormat("HH:mm");
       	
    	// Log time is in seconds since the epoch, so it is multiplied by 1000; for example
    	// 1,000,000,000 becomes 1,000,000,000,000 ms.
    	Date post_date = new Date(Long.valueOf(data.getLogTime()).longValue() * 1000);
    	
    	String body = replaceLinks(data.getEventRaw());
    	body = replaceImagesWithPlaceholders(body);
       	// Names are compared ignoring case; if either is missing the post is shown as written in
       	// the poster's own journal.
       	if (data.getPosterName() != null && data.getJournalName() != null) {
       		
       		if (data.getPosterName().equalsIgnoreCase(data.getJournalName())) {
       			// write in own journal
       			username = mUserNameDate;
           	} else {
           		// write in other's journal
           		username = mUserJournalNameDate;
           		username = username.replace("{USER_TYPE}", 
           				"file://" + cache_folder + "/default_userpic.png");
           		username = username.replace("{POST_JOURNAL}", data.getJournalName());
           		username = username.replace("{WRITES_IN}", getString(R.string.writes_in));
           	}
       	} else {
           	username = mUserNameDate;
       	}

		String postername;
		// Poster type "I" shows the identity display name; if that is null the plain poster name
		// is used.
		if (data.getPosterType().equals("I"))
			postername = data.getIdentityDisplay();
		else
			postername = data.getPosterName();
    	if(postername == null)
   			postername = data.getPosterName();
    	
    	username = username.replace("{JOURNAL_TYPE}", journal_type);
   		username = username.replace("{POST_USER}", postername);
           
        // Both calendars are cleared and set from year, month and day only, so time of day is
        // dropped; a post made at 09:15 today compares equal and shows the localized "today" label
        // instead of a date.
        Calendar todayCal = Calendar.getInstance();
        Date today = todayCal.getTime();
        todayCal.clear();
        todayCal.set(today.getYear(), today.getMonth(), today.getDate());
        
        Calendar postDayCal = Calendar.getInstance();
        postDayCal.clear();
        postDayCal.set(post_date.getYear(), post_date.getMonth(), post_date.getDate());
        if(todayCal.compareTo(postDayCal) == 0) {
    		username = username.replace("{POST_DATE}", getResources().getString(R.string.today));
        } else {
        	username = username.replace("{POST_DATE}", df_date.format(post_date));
        }
            
        // Time is always 24-hour HH:mm, whatever the date label.
        username = username.replace("{POST_TIME}", df_time.format(post_date));
        
        list_item = list_item.replace("{USER_NAME_DATE}", username);

        String subject = data.getSubjectRaw();

        // An empty subject is replaced with the localized no-subject text.
        if (subject.length() == 0) 
        	subject = getString(R.string.no_subject);
        
        String security_size = "";
        if (security != "") {
        	security_size = "height=\"28px\" width=\"28px\"";
        }
        
        list_item = list_item.replace("{POST_SUBJ}", subject);
        list_item = list_item.replace("{POST_USERPIC}", userpic);
        list_item = list_item.replace("{POST_BODY}", body);
        list_item = list_item.replace("{POST_COMMENTS}", 
        		String.valueOf(data.getReplyCount()) + " " + CommonUtils.getCommentsString(this, data.getReplyCount()));
        list_item = list_item.replace("{POST_ADD_COMMENT}", getString(R.string.common_add_comments));
        // Replaces every occurrence across the whole card, including those in the header and the
        // body that were inserted above.
        list_item = list_item.replace("{POST_ID}", post_id);
        list_item = list_item.replace("{SECURITY_USERPIC}", security);
        list_item = list_item.replace("{SECURITY_SIZE}", security_size);
        list_item = list_item.replace("{USERPIC_ID}", userpic_id);
        
        Log.d("html_item", list_item);
        
        return list_item;
    }
    
    /**
     * Journal-entry counterpart of the method above; it reads the date from a formatted string and
     * looks up the userpic by keyword name instead of by URL.
     */
    private String preparePostHtml(LJJournalEntry data) 
    {
    	String post_id = String.valueOf(data.getItemId());
    	
        String list_item = mJournalsListItemHtml;
        LJUserpic userpic_info = getHelper().getUserpicByName(data.getUserpicName());
        String cache_folder = ImageService.getExternalImageCacheDir(this).getPath();
        String userpic = "file://" + cache_folder + "/default_userpic.png";
        String userpic_id = "pic_" + mHtmlElementId;
        ++mHtmlElementId;
        // Journal entries always get the community icon as journal type.
        String journal_type = "file://" + cache_folder + "/default_community.png";
        String security = "";
        
        String s = data.getVisibility();
        if (!s.equalsIgnoreCase("public")) {
        	if (s.equalsIgnoreCase("private")) {
            	security = "file://" + cache_folder + "/default_security_private.png";
        	} else if (s.equalsIgnoreCase("usemask")) {
        		// For "usemask" visibility the mask selects the icon: 1 gives friends-only, 0
        		// gives private, and any other value gives the custom icon.
        		if (data.getMask() == 1) {
            		security = "file://" + cache_folder + "/default_security_friendsonly.png";
        		} else if (data.getMask() == 0) {
        			security = "file://" + cache_folder + "/default_security_private.png";
        		} else {
        			security = "file://" + cache_folder + "/default_security_custom.png";
        		}
        	}
        }

        // A record whose file exists is shown directly; a missing file or a missing record
        // triggers a download by user name, using the poster if known and otherwise the viewed
        // journal.
        if (userpic_info != null) {
        	userpic = ImageService.getExternalImageCacheDir(this) + "/" 
        			+ userpic_info.getCachedFilename();
        	File f = new File(userpic);
        	if (!f.exists()) {
	        	String name = data.getPosterName();
	        	if (name == null)
	        		name = mJournalName;
            	ImageServiceHelper.loadUserpicImageForUser(this, name, data.getUserpicName(),  
            			userpic_id, post_id, mImageServiceResultsReceiver);
        	}
        } else {
        	String name = data.getPosterName();
        	if (name == null)
        		name = mJournalName;
        	ImageServiceHelper.loadUserpicImageForUser(this, name, data.getUserpicName(),  
        			userpic_id, post_id, mImageServiceResultsReceiver);
        }
           
        String body = replaceLinks(data.getEventText());
    	body = replaceImagesWithPlaceholders(body);
        
    	String username;
       	// Poster and journal are compared ignoring case; when either is null the own-journal
       	// header is used.
       	if (data.getPosterName() != null && mJournalName != null) {
       		if (data.getPosterName().equalsIgnoreCase(mJournalName)) {
       			// write in own journal
       			username = mUserNameDate;
           	} else {
           		// write in other's journal
           		username = mUserJournalNameDate;
           		username = username.replace("{USER_TYPE}", "file://" + cache_folder + "/default_userpic.png");
           		username = username.replace("{POST_JOURNAL}", mJournalName);
           		username = username.replace("{WRITES_IN}", getString(R.string.writes_in));
           	}
       	} else {
       		username = mUserNameDate;
       	}
       	
    	// Display name preference: identity display, then poster name, then the viewed journal
    	// name.
    	String postername = data.getIdentityDisplay();
    	if(postername == null)
   			postername = data.getPosterName();

    	if(postername != null)
    		username = username.replace("{POST_USER}", postername);
    	else
    		username = username.replace("{POST_USER}", mJournalName);

    	
       	SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       	SimpleDateFormat df_time = new SimpleDateFormat("HH:mm");
       	Date d = null;
       	
       	try {
       		d = df_date.parse(data.getPostDate());
       	} catch (Exception e) {}
       	
    	username = username.replace("{JOURNAL_TYPE}", journal_type);
    	SimpleDateFormat df_date1 = new SimpleDateFormat("dd MMMM yyyy");
       	try {
	       	Calendar todayCal = Calendar.getInstance();
	         Date today = todayCal.getTime();
	         todayCal.clear();
	         todayCal.set(today.getYear(), today.getMonth(), today.getDate());
	         
	         Calendar postDayCal = Calendar.getInstance();
	         postDayCal.clear();
	         postDayCal.set(d.getYear(), d.getMonth(), d.getDate());
	         if(todayCal.compareTo(postDayCal) == 0) {
	     		username = username.replace("{POST_DATE}", getResources().getString(R.string.today));
	         } else {
	         	username = username.replace("{POST_DATE}", df_date1.format(d));
	         }
       	} catch(Exception e) {}
     
		// Clears a {POST_DATE} left behind when the date block failed, and uses an empty time when
		// d is null.
		username = username.replace("{POST_TIME}", d != null ? df_time.format(d) : "").replace("{POST_DATE}", "");
        
        list_item = list_item.replace("{USER_NAME_DATE}", username);

        String subject = data.getSubject();

        if (subject.length() == 0) 
        	subject = getString(R.string.no_subject);
        
        String security_size = "";
        if (security != "") {
        	security_size = "height=\"28px\" width=\"28px\"";
        }
        
        list_item = list_item.replace("{JOURNAL_TYPE}", journal_type);
        list_item = list_item.replace("{POST_SUBJ}", subject);
        list_item = list_item.replace("{POST_USER}", mJournalName);
        list_item = list_item.replace("{POST_USERPIC}", userpic);
        try{
	        Calendar todayCal = Calendar.getInstance();
	         Date today = todayCal.getTime();
	         todayCal.clear();
	         todayCal.set(today.getYear(), today.getMonth(), today.getDay());
	         
	         Calendar postDayCal = Calendar.getInstance();
	         postDayCal.clear();
	         postDayCal.set(df_date1.parse(data.getPostDate()).getYear(), df_date1.parse(data.getPostDate()).getMonth(), df_date1.parse(data.getPostDate()).getDay());
	         if(todayCal.compareTo(postDayCal) == 0) {
	     		 username.replace("{POST_DATE}", getResources().getString(R.string.today));
	         } else {
	        	 list_item = list_item.replace("{POST_DATE}", df_date1.parse(data.getPostDate()).toString());
	         }
        }catch(Exception e){}
        list_item = list_item.replace("{POST_TIME}", "");
        list_item = list_item.replace("{POST_BODY}", body);
        list_item = list_item.replace("{POST_COMMENTS}", 
        		String.valueOf(data.getCommentsNumber()) + " " + CommonUtils.getCommentsString(this, data.getCommentsNumber()));
        list_item = list_item.replace("{POST_ADD_COMMENT}", getString(R.string.common_add_comments));
        list_item = list_item.replace("{POST_ID}", post_id);
        list_item = list_item.replace("{SECURITY_USERPIC}", security);
        list_item = list_item.replace("{SECURITY_SIZE}", security_size);
        list_item = list_item.replace("{USERPIC_ID}", userpic_id);
        
        return list_item;
    }

    private String replaceLinks(String text)
    {
    	String s = text.replace("\r\n", "<p>").replace("\n\n", "<p>").replace("\n", "<br>")
    			.replaceAll("font-size:\\s*[0-9]{1,2}\\.?[0-9]{0,2}[a-z%]{1,2}", 
    					"font-size: 1em;")
    			.replaceAll("font-size:\\s*[a-z\\-]{5,8}", "font-size: 1em;");
    			
    	
        Pattern pattern = Pattern.compile("(?<=[\\s>^])(http://[^\\s^<^\"]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())            
        {
            String newReplace = "<a href=\"" + matcher.group() + "\">" + matcher.group() + "</a>";
            // quoteReplacement keeps '$' and '\' in URLs literal instead of treating them as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(newReplace));
        }
   	 		matcher.appendTail(sb);
    	 
    	 	return sb.toString();
    }    

    /**
     * Rewrites each img tag: an image in the local cache becomes a portrait and a landscape img
     * pointing at the cached files, and any other image becomes a placeholder div with id "iph_N"
     * and a load link. Tags whose src uses single quotes match the outer pattern but not the inner
     * one, so they are kept as written.
     */
    private String replaceImagesWithPlaceholders(String text)
    {
        Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
        Matcher m = p.matcher(text);
        StringBuffer sb2 = new StringBuffer();
        
        //For web view
        String img;
    	while (m.find()) 
    	{
        	img = m.group();
        	Pattern src_pattern = Pattern.compile("src=\"(.*?)\"");
        	Matcher src_matcher = src_pattern.matcher(img);
        	if(src_matcher.find())
        	{
        		String src = src_matcher.group(0);
        		// Strips the leading src=" (5 characters) and the closing quote; for example
        		// src="a.jpg" gives a.jpg, which is the key for the cache lookup.
        		String img_src = src.substring(5, src.length() - 1);

            	LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(img_src);
            	if (cache_info == null)
            	{
               		String id = "iph_" + mHtmlElementId;
            		++mHtmlElementId;
            		
            		img = "<div id=\"" + id + "\" class=\"image-placeholder\">"  
            			+ "<div class=\"image-link-cnt\" align=center> " 
            			+ "</a><div class=\"placeholder-text-cnt\" >"
            			+ "<a href=\"" + img_src + "\" class=\"image-link\">"
            			+ getString(R.string.image_press_load) + "</a>"
            			+ "</div>"
            			+ "</div>"
            			+ "</div>";
            		
                	CommonUtils.isConnected(this);
            	}
            	else
            	{
                	String cache_file_name = cache_info.getCacheImageFileName();
                	String cache_folder = ImageService.getExternalImageCacheDir(this).getPath();
                	// Suffix index 0 gives the portrait file and 1 the landscape file; the CSS
                	// classes choose which one is visible.
                	String cache_image_port_filename = "file://" + cache_folder + "/" 
                			+ cache_file_name + ImageService.getCacheFileSuffix(0);
                	String cache_image_land_filename = "file://" + cache_folder + "/" 
                			+ cache_file_name + ImageService.getCacheFileSuffix(1);

                	String img_port = "<img class=\"portrait\" src=\"" + cache_image_port_filename + "\" alt=\"\" title=\"\" />";
                	String img_land = "<img class=\"landscape\" src=\"" + cache_image_land_filename + "\" alt=\"\" title=\"\" />";
  
                	img = img_port + img_land;
            	}
        	}        	

        	// quoteReplacement stops '$' or '\' in the image markup from being read as group
        	// references.
        	m.appendReplacement(sb2, Matcher.quoteReplacement(img) );
    	}

    	m.appendTail(sb2);
        
    	return sb2.toString();
    }
    
    /**
     * Runs on every page finish but acts only on the first one after the base page request.
     * Without a journal entry the post is read from the database by mPostId, and the activity
     * finishes when no record is found.
     */
    private void handlePageLoad()
    {
       	if(mLoadingBasePage) 
        {
        	mLoadingBasePage = false;
        	
        	if(mPostDataJournal != null)
        	{
        		loadPageData();
	        }
        	else
        	{
	        	try {
		        	mPostDataFriends = getHelper().getFriendPagePost(mPostId);	        		
	        	} catch(IllegalStateException e) {
	        		Log.d("Exception", e.getMessage());
	        	}
        	
	        	if (mPostDataFriends == null) 
	        	{
	        		Log.d("LiveJournal", "No event found");
	        		finish();
	        	}
	        	else 
	        	{
	        		// The journal name comes from the record, so the comment and journal actions
	        		// target the post's journal.
	        		mJournalName = mPostDataFriends.getJournalName();
		        	loadPageData();
	        	}
        	}
        }
    }  
	
    /**
     * On success it swaps the element with the placeholder id for a new img with the same id and a
     * click handler that opens the post; non-OK codes change nothing here.
     */
    private void setUserpic(int resultCode, String path, String placeholder_id, String post_id) {
    	if (resultCode == ImageService.RESULT_OK) {
    		String img = "<img id=\"" + placeholder_id + "\" " +
				"src=\"" + path +
				"\" onclick=\"Android.showPost(" + post_id + ")\" alt=\"\" title=\"\" />";

    		String url = "javascript:LJ.replaceElement('" + placeholder_id + "','" + img + "')";

    		mPostView.loadUrl(url);
        }
    }
    
    /**
     * Opens the journal screen and records the view for analytics; callers pass an empty type when
     * none is known.
     */
    private void openJournal(String journalName, String journalType) {
        Intent i = new Intent(this, JournalViewActivity.class);
        i.putExtra("JOURNAL", journalName);
        i.putExtra("JOURNAL_TYPE", journalType);
        UserActionAnalysis.getInstance().onViewJournal(journalName, journalType);
        startActivity(i);
    }
    
    /**
     * The page-finished callback is what drives post injection, because the content can only be
     * appended once friends.html and its scripts are loaded.
     */
    private class FriendsPageViewClient extends WebViewClient {
    	
    	@Override
		public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		
    		handlePageLoad();
    		hideProgressDialog();
    	}
    	
    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		
    		showProgressDialog(R.string.common_loading);
    	}	    	
    }

    /**
     * Handles results from the image service. The original request intent, returned under
     * CALLING_INTENT, gives the placeholder id and the action, and the action selects between
     * inline images and userpics.
     */
    private class ImageServiceResultReceiver implements DetachableResultReceiver.Receiver 
    {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) 
            {
            	Intent i = (Intent) resultData.get("CALLING_INTENT");
            	String placeholder_id = i.getStringExtra("PLACEHOLDER_ID");
            	
            	if (resultCode == ImageService.RESULT_OK) 
            	{
                   	String message = i.getAction();
                	if (message.equals("LOAD_FRIENDSPAGE_IMAGE")) 
                	{	
                		String img_port = "file://" + resultData.getString("PATH_PORT");
                		String img_land = "file://" + resultData.getString("PATH_LAND");
                		img_port = "<img class=\"portrait\" src=\"" + img_port + "\" alt=\"\" title=\"\" />";
                		img_land = "<img class=\"landscape\" src=\"" + img_land + "\" alt=\"\" title=\"\" />";
                		// Escaped and unquoted the same way as in loadPageData, so the markup fits
                		// inside the single-quoted JS argument.
                		String img_param = EncodeJsString(img_port + img_land ); 
                		img_param = img_param.substring(1, img_param.length() - 1);
                		// Passed to the page as the string 'true' or 'false'.
                		boolean is_inline = resultData.getBoolean("IS_INLINE");
        
                		String url = "javascript:LJ.fillImagePlaceholder('" + placeholder_id + "','" 
                				+ img_param + "','" + String.valueOf(is_inline) + "')";
               
                		mPostView.loadUrl(url);
                    
                	} 
                	else if (message.equals("LOAD_USERPIC")) 
                	{
                		String post_id = i.getStringExtra("POST_ID");

                		String path = "file://" + resultData.getString("PATH_PORT");
                		
            			setUserpic(resultCode, path, placeholder_id, post_id);
                	}
            	} 
            	else
            	{
            		// Any non-OK result, for userpics too, fills the element with an error text;
            		// out-of-memory gets its own message.
            		String error_msg = getString(R.string.friends_error_image);
            		if (resultCode == ImageService.RESULT_OUT_OF_MEMORY)
            			error_msg = getString(R.string.friends_error_image_memory);
            		String url = "javascript:LJ.fillImagePlaceholder('" + placeholder_id 
            				+ "','<div class=\"error\" align=center><div class=\"placeholder-text-cnt\">"+ error_msg +"</div></div>','false')";
           
            		mPostView.loadUrl(url);
            	}
            }
    }
    
    public class JavaScriptInterface 
    {
        Context mContext;

        JavaScriptInterface(Context context) 
        {
            mContext = context;
        }

        @JavascriptInterface
        public void showToast(String toast) 
        {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * With a journal entry: identity posts open their identity URL in a browser, and others
         * open the poster's journal, or the viewed journal when the poster is unknown. With a
         * friends-page entry, poster type "I" opens the identity URL, and any other type opens the
         * poster's journal with the entry's journal type.
         */
        @JavascriptInterface
        public void openUserJournal(int event_id) 
        {
            if (mPostDataJournal != null) 
            {
            	if(mPostDataJournal.getIdentityDisplay() != null)
            	{
            		String url = mPostDataJournal.getIdentityUrl();
            		if(url != null)
                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            	}
            	else
            	{
                	String postername = mPostDataJournal.getPosterName();
                	if (postername == null)
               			postername = mJournalName;
                    PostViewActivity.this.openJournal(postername, "");
            	}
            } 
            else 
            {
    			if (mPostDataFriends.getPosterType().equals("I")) {
    				String url = mPostDataFriends.getIdentityUrl();
            		if(url != null)
                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			} else {
    		        PostViewActivity.this.openJournal(mPostDataFriends.getPosterName(), mPostDataFriends.getJournalType());
    			}
            }
        }
        
        /**
         * Opens the journal that holds the post: the viewed journal with an empty type for journal
         * entries, or the entry's journal name and type for friends-page posts.
         */
        @JavascriptInterface
        public void openJournal(int event_id) 
        {
            if (mPostDataJournal != null) 
            {
            	PostViewActivity.this.openJournal(mJournalName, "");
            } 
            else 
            {
                PostViewActivity.this.openJournal(mPostDataFriends.getJournalName(), mPostDataFriends.getJournalType());
            }
        }
        
        /**
         * Uses the same comment target as the menu's add-comment item.
         */
        @JavascriptInterface
        public void addComment(int post_id) {
            Intent i = new Intent(PostViewActivity.this, EditCommentActivity.class);
            i.putExtra("POST_ID", mPostDataJournal != null ? mPostDataJournal.getDitemId() : mPostId);
            i.putExtra("JOURNAL", mJournalName);
            startActivity(i);
        }
        
        /**
         * Does nothing when the post has zero comments; otherwise it passes the post id and the
         * reply count to the comments screen.
         */
        @JavascriptInterface
        public void viewComments(int post_id) {
            Intent i = new Intent(PostViewActivity.this, CommentsViewActivity.class);
            i.putExtra("JOURNAL", mJournalName);

            if (mPostDataJournal != null) 
            {
                if (mPostDataJournal.getCommentsNumber() == 0)
                    return;
                
                i.putExtra("POST_ID", mPostDataJournal.getDitemId());
                i.putExtra("REPLIES", mPostDataJournal.getCommentsNumber());
            } 
            else 
            {
            	if (mPostDataFriends.getReplyCount() == 0) 
            		return;
            	
                i.putExtra("POST_ID", mPostId);
            	i.putExtra("REPLIES", mPostDataFriends.getReplyCount());
            }

            startActivity(i);
        }

        /**
         * Starts a background download of img_src; the result returns through the
         * LOAD_FRIENDSPAGE_IMAGE branch of ImageServiceResultReceiver, which fills the placeholder
         * with that id.
         */
        @JavascriptInterface
        public void fillImagePlaceholder(String placeholder_id, String img_src)
        {
        	ImageServiceHelper.loadFriendpageImage(PostViewActivity.this, 
        			img_src, placeholder_id, mImageServiceResultsReceiver);
        }
        
    }

}
