/*
 * Shows the comments of one post, or of one thread when a comment id is passed, as a flat list
 * whose level-0 rows start threads and whose deeper rows follow the row they answer. Pages are
 * requested from XmlRpcServiceHelper with an offset equal to the number of rows already held, and
 * XmlRpcServiceResultReceiver appends each page to mComments, the list backing the adapter. While
 * rows are drawn, userpics and inline HTML images are requested from ImageServiceHelper, and the
 * views waiting for them are recorded in lookup tables. ImageServiceResultReceiver then uses those
 * tables to find the waiting view and put the bitmap into it.
 */
package com.rennevo.ljclient.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJPostComment;
import com.rennevo.ljclient.objects.LJUserpic;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcService;
import com.rennevo.ljclient.xmlrpcservice.XmlRpcServiceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The row helpers below walk backwards through mComments to reach a thread's root, so they rely on
 * every reply sitting somewhere after its level-0 root in the list.
 */
@SuppressLint("NewApi")
public class CommentsViewActivity extends OrmLiteBaseActivity<DatabaseHelper> {
	private String mJournal;
	private ArrayList<LJPostComment> mComments;
	private long mTalkId;
	private ListView mListView;
	private int mPostId;
	private TextView mPlaceHolderLoading;
	private TextView mPlaceHolderPressToLoad;
	private DetachableResultReceiver mXmlRpcServiceResultsReceiver;
	private DetachableResultReceiver mImageServiceResultsReceiver;
	/**
	 * Set only in onCreate: true when connected on Wi-Fi, or when connected on another network and
	 * Preferences.getDownloadMode() is false. It decides whether inline images that are not cached
	 * get requested.
	 */
	private boolean mIsImageDownloadEnabled = false;
	private int mReplyCount;
	
	private LinearLayout mListHeader;
	private LinearLayout mListFooter;
	private ProgressBar mHeaderProgress;
	private ProgressBar mFooterProgress;
	
	/**
	 * In-memory userpics keyed by URL, filled from LOAD_USERPIC results and checked before the
	 * database when a row is drawn.
	 */
	private Hashtable<String, LJUserpic> mUserpics;
	/**
	 * The userpic URL each ImageView is waiting for; keyed by view, so a recycled row that queues
	 * again replaces its earlier URL.
	 */
	private Hashtable<ImageView, String> mDownloadQueue;
	
	private View mProgressView;
	private TextView mProgressViewText;
	private ProgressBar mProgressViewBar;
	
	/**
	 * For each comment TextView, the inline image URLs whose bitmaps have been requested but not
	 * yet swapped into its text.
	 */
	private Hashtable<TextView, Vector<String>> mImageDownloadQueue;
	
	private CommentsListAdapter mAdapter;
	
    static {
        // Registers DatabaseHelper with OrmLite so getHelper() can return it inside this activity.
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
	}
	
	/**
	 * Caches a row's child views. defaultBackground keeps the layout's own background so a
	 * recycled row can get it back after it was given a thread-end background.
	 */
	private class ViewHolder {
		public TextView username;
		public TextView datetime;
		public TextView posttext;
		public TextView reply;
		public TextView readall;
		public ImageView userpic;
		public ImageView indentIcon;
		public ImageView indentEmpty;
		public RelativeLayout item_layout;
		public Drawable defaultBackground;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.comments_view_screen);
		
		if (CommonUtils.isConnected(this)) {
			if (CommonUtils.isWifi(this)) mIsImageDownloadEnabled = true; else {
				if (!Preferences.getDownloadMode()) mIsImageDownloadEnabled = true;
			}
		}
		
		// The progress overlay is added to the root FrameLayout and stays hidden until
		// showProgressDialog is called.
		mProgressView = LayoutInflater.from(this).inflate(R.layout.progress_toast, null);
		mProgressViewBar = (ProgressBar) mProgressView.findViewById(R.id.progressBar);
		mProgressViewText = (TextView) mProgressView.findViewById(R.id.textMessage);
		mProgressView.setVisibility(View.GONE);

		FrameLayout fl = (FrameLayout)findViewById(R.id.root);
		
		fl.addView(mProgressView);
		
		// This placeholder and the next one are never attached to the screen; loadBitmapFromView
		// renders them into bitmaps that stand in for inline images.
		mPlaceHolderLoading = new TextView(this);
		mPlaceHolderLoading.setText(R.string.common_loading); 
		mPlaceHolderLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		mPlaceHolderLoading.setTextColor(Color.DKGRAY);
		mPlaceHolderLoading.setGravity(Gravity.CENTER);
		mPlaceHolderLoading.setBackgroundResource(R.drawable.image_placeholder_rect);
		mPlaceHolderLoading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image_sprite, 0, 0, 0);
		
		mPlaceHolderPressToLoad = new TextView(this);
		mPlaceHolderPressToLoad.setText(R.string.image_press_load);
		mPlaceHolderPressToLoad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		mPlaceHolderPressToLoad.setTextColor(Color.DKGRAY);
		mPlaceHolderPressToLoad.setGravity(Gravity.CENTER);
		mPlaceHolderPressToLoad.setBackgroundResource(R.drawable.image_placeholder_rect);
		mPlaceHolderPressToLoad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image_sprite, 0, 0, 0);
		
        // COMMENT_ID of -1 means the whole post is shown; any other value shows the thread of that
        // comment. REPLIES is the post's total reply count, used to decide whether the footer
        // stays.
        mPostId = getIntent().getIntExtra("POST_ID", -1);
		mTalkId = getIntent().getLongExtra("COMMENT_ID", -1);
		mJournal = getIntent().getStringExtra("JOURNAL");
		mReplyCount = getIntent().getIntExtra("REPLIES", 0);

		//Analysis: onViewComments
		if (mTalkId != -1) {
			UserActionAnalysis.getInstance().onViewCommentThread(mJournal, "undef", mPostId, mTalkId);
		} else {
			UserActionAnalysis.getInstance().onViewComments(mJournal, "undef", mPostId, mReplyCount);
		}
		
		mUserpics = new Hashtable<String, LJUserpic>();
		mDownloadQueue = new Hashtable<ImageView, String>();
		mImageDownloadQueue = new Hashtable<TextView, Vector<String>>();
		// Each receiver gets a Handler made on the main thread, so its results run where the views
		// can be touched.
		mXmlRpcServiceResultsReceiver = new DetachableResultReceiver(new Handler());
		mImageServiceResultsReceiver = new DetachableResultReceiver(new Handler());
		registerReceivers();
		mListView = (ListView) findViewById(R.id.listViewComments);
		mListView.setItemsCanFocus(true);
		try {
			mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		} catch (java.lang.NoSuchMethodError e) {
			// Отлавливаем исключение вызова несуществующей функции, если запускаемся на старых версиях API
		}
		mComments = new ArrayList<LJPostComment>();
		mAdapter = new CommentsListAdapter(this);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		mListHeader = (LinearLayout) inflater.inflate(R.layout.friends_page_item, null);
		mHeaderProgress = (ProgressBar) mListHeader.findViewById(R.id.progressBar1);
		
		mListFooter = (LinearLayout) inflater.inflate(R.layout.load_more_button, null);
		mFooterProgress = (ProgressBar) mListFooter.findViewById(R.id.progressBar1);
		mListFooter.setVisibility(View.GONE);
		
		// The footer requests the next page starting at the current row count. Its progress bar
		// doubles as a guard: while it is visible, taps are ignored, and the result handler hides
		// it again.
		mListFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFooterProgress.getVisibility() == View.GONE) {
					mFooterProgress.setVisibility(View.VISIBLE);
					XmlRpcServiceHelper.getComments(CommentsViewActivity.this, mPostId, mTalkId, mComments.size(), mJournal, mXmlRpcServiceResultsReceiver);
				}
			}
		});

		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		mListView.addFooterView(mListFooter);
		mListView.setAdapter(mAdapter);
			
	    showProgressDialog(R.string.common_loading, true);
	    // The first page starts at offset 0, with the overlay shown until the result arrives.
	    XmlRpcServiceHelper.getComments(CommentsViewActivity.this, mPostId, mTalkId, 0, mJournal, mXmlRpcServiceResultsReceiver);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches both callbacks so results that arrive after destruction do not reach this
		// activity's views.
		unregisterReceivers();
	}
	private void registerReceivers() {
		mXmlRpcServiceResultsReceiver.setReceiver(new XmlRpcServiceResultReceiver());
		mImageServiceResultsReceiver.setReceiver(new ImageServiceResultReceiver());
    }
	
	private void unregisterReceivers() {
		mXmlRpcServiceResultsReceiver.clearReceiver();
		mImageServiceResultsReceiver.clearReceiver();
	}

	public void showProgressDialog(int message, boolean progress) {
		showProgressDialog(getString(message), progress);
	}
	
	/**
	 * Sets the message, shows the spinner only when progress is true, and makes the overlay
	 * visible if it is not already.
	 */
	private void showProgressDialog(String message, boolean progress) {
		mProgressViewText.setText(message);
		if (progress) {
			mProgressViewBar.setVisibility(View.VISIBLE);
		} else mProgressViewBar.setVisibility(View.GONE);
		if (mProgressView.getVisibility() != View.VISIBLE) mProgressView.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressDialog() {
		mProgressView.setVisibility(View.GONE);
	}
	
	private class CommentsListAdapter extends ArrayAdapter<LJPostComment> {		
		private Context context;
		private LayoutInflater mInflater;
		
		/**
		 * Both formatters use the default locale and are shared by every getView call of this
		 * adapter.
		 */
		private SimpleDateFormat df_date = new SimpleDateFormat("dd MMMM yyyy");
		private SimpleDateFormat df_time = new SimpleDateFormat("HH:mm");

		
		public CommentsListAdapter(Context context) {
			super(context, R.layout.comment_item, mComments);
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Fills a row from mComments[position]: userpic, name, date, body, indentation, thread-end
		 * styling and click handlers. Each recycled row is reset here, so every visual state set
		 * in one branch is undone in the others.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				// create new view from layout
				convertView = mInflater.inflate(R.layout.comment_item, null);
				holder = new ViewHolder();

				holder.username = (TextView) convertView.findViewById(R.id.textUsername);
				holder.datetime = (TextView) convertView.findViewById(R.id.textDateTime);
				holder.posttext = (TextView) convertView.findViewById(R.id.textPost);
				holder.reply = (TextView) convertView.findViewById(R.id.textReply);
				holder.readall = (TextView) convertView.findViewById(R.id.textViewReadAll);
				holder.userpic = (ImageView) convertView.findViewById(R.id.imageUserpic);
				holder.indentIcon = (ImageView) convertView.findViewById(R.id.imageIndent);
				holder.indentEmpty = (ImageView) convertView.findViewById(R.id.imageIndentEmpty);
				holder.item_layout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
				holder.defaultBackground = holder.item_layout.getBackground();
				
				holder.posttext.setMovementMethod(LinkMovementMethod.getInstance());

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final LJPostComment entry = mComments.get(position);
			
			// A userpic comes from the in-memory table, then from the database, and otherwise is
			// downloaded. A null or blank URL shows the default icon.
			String userpic_url = entry.getPoster_userpic_url();
			if (userpic_url != null) {
				if (userpic_url.trim().length() != 0) {
					if (mUserpics.containsKey(userpic_url)) {
						LJUserpic pic = mUserpics.get(entry.getPoster_userpic_url());
						holder.userpic.setImageBitmap(pic.getUserpicImage());
					} else {
						LJUserpic userpic = getHelper().getUserpicByUrl(userpic_url);
						Bitmap userpicImage = null;
						if (userpic != null) {
							userpicImage = userpic.getUserpicImage();
						}
						// A null bitmap clears the picture a recycled row may still show while the
						// download is pending.
						holder.userpic.setImageBitmap(userpicImage);
						if (userpicImage == null) {					
							mDownloadQueue.put(holder.userpic, userpic_url);
							Log.v("Userpic/UI", "Loading:"+entry.getPoster_userpic_url());
							ImageServiceHelper.loadUserpicImage(CommentsViewActivity.this, entry.getPoster_userpic_url(), String.valueOf(holder.userpic.getId()), "0", mImageServiceResultsReceiver);
						}
					}
				} else { 
					holder.userpic.setImageResource(R.drawable.ic_userpic);
				}
			} else { 
				holder.userpic.setImageResource(R.drawable.ic_userpic);
			}
			
			// Both dates are reduced to year, month and day through the same Date getters, so the
			// comparison only tests for the same calendar day. A match shows the "today" string;
			// otherwise the day, full month name and year are shown.
			final Date date = entry.getDatepost();
			Calendar todayCal = Calendar.getInstance();
			Date today = todayCal.getTime();
			todayCal.clear();
			todayCal.set(today.getYear(), today.getMonth(), today.getDate());
			Calendar postDayCal = Calendar.getInstance();
			postDayCal.clear();
			postDayCal.set(date.getYear(), date.getMonth(), date.getDate());
			
			String date_str;
			if (todayCal.compareTo(postDayCal) == 0) {
				date_str = CommentsViewActivity.this.getResources().getString(R.string.today);
			} else {
				date_str = df_date.format(date);	
			}
			String time_str = df_time.format(date);
			
			// The identity display name wins over the poster name; an empty name is shown as the
			// anonymous string.
			String postername = entry.getIdentity_display();
			if (postername == null) 
				postername = entry.getPostername();
			
			if (postername.length() == 0) 
				postername = getString(R.string.anonymous);
			
			holder.username.setText(postername);
			
			holder.datetime.setText(date_str+", "+time_str);
			if (entry.getBody() != null) {
				// Before the list is laid out its width is 0, so 300 is used as the width of the
				// image placeholders in the body.
				int width = mListView.getWidth();
				if (width<=0) width = 300;
				holder.posttext.setText(
					prepareComment(entry.getBody(), holder.posttext, width)
				);
			}
			
			// Level 0 gets no indent. A deeper row gets the indent spacer, plus the indent icon
			// when the row above is shallower. For levels 0, 1, 1 the second row shows icon and
			// spacer, the third only the spacer.
			if (entry.getLevel() != 0) {
				if (position != 0) {
					LJPostComment prev_entry = mComments.get(position-1);
					if (prev_entry.getLevel() < entry.getLevel()) {
						holder.indentIcon.setVisibility(View.VISIBLE);					
						holder.indentEmpty.setVisibility(View.VISIBLE);
					} else {
						holder.indentIcon.setVisibility(View.GONE);					
						holder.indentEmpty.setVisibility(View.VISIBLE);
					}
				} else {
					holder.indentIcon.setVisibility(View.GONE);
					holder.indentEmpty.setVisibility(View.VISIBLE);
				}
			} else {
				holder.indentIcon.setVisibility(View.GONE);					
				holder.indentEmpty.setVisibility(View.GONE);
			}
			
			// Rows are recycled, so "read all" is hidden first and shown again only for rows that
			// qualify below. The row's own background is restored for the same reason.
			holder.readall.setVisibility(View.GONE);
			holder.item_layout.setBackgroundDrawable(holder.defaultBackground);
			
			// Only a row whose next row is not its direct reply can end a thread; the list's last
			// row keeps its default background. When the next row is a new root, rect_2 and "read
			// all (N)" mark a thread with hidden replies, N being the root's thread count;
			// otherwise rect_1 is used.
			if (position != mComments.size()-1) {
				LJPostComment next_entry = mComments.get(position + 1);
				if (next_entry.getParentdtalkid() != entry.getDtalkid()) {
					if (next_entry.getLevel() == 0) {
						// When the walk back finds nothing hidden, this row's own thread count is
						// used, so a row with unloaded replies still offers "read all".
						int more_posts = calculateHiddenPostsCount(position);
						if (more_posts == 0) more_posts = entry.getThread_count();
						if (more_posts == 0) {
							holder.item_layout.setBackgroundResource(R.drawable.comment_rect_1);
							holder.readall.setVisibility(View.GONE);
						} else {
							holder.item_layout.setBackgroundResource(R.drawable.comment_rect_2);
							holder.readall.setVisibility(View.VISIBLE);
							holder.readall.setText(context.getString(R.string.read_all) + " ("+calculateThreadSize(findRootIndex(position))+")");
						}
					} else {
						holder.item_layout.setBackgroundResource(R.drawable.comment_rect_1);
						holder.readall.setVisibility(View.GONE);
					}
				}
			}
			
			holder.userpic.setOnClickListener( new View.OnClickListener() {
				public void onClick(View arg0) {
					openJournal(entry.getPostername(), "p");
				}
			});

			holder.username.setOnClickListener( new View.OnClickListener() {
				public void onClick(View arg0) {
					openJournal(entry.getPostername(), "p");
				}
			});

			// The listener is set only on visible links; it reopens this activity on the thread
			// whose root is found by walking back from this row.
			if (holder.readall.getVisibility() == View.VISIBLE) {
				holder.readall.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(CommentsViewActivity.this, CommentsViewActivity.class);
	    				long talkId = getRootTalkId(position);
	    				i.putExtra("JOURNAL", mJournal);
	    				i.putExtra("POST_ID", mPostId);
	    				i.putExtra("COMMENT_ID", talkId);
	    				startActivity(i);
					}
				});
			}
			
			// The reply screen gets this row's dtalkid as the parent of the new comment.
			holder.reply.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(CommentsViewActivity.this, EditCommentActivity.class);
					i.putExtra("POST_ID", mPostId);
					i.putExtra("PARENT_COMMENT_ID", entry.getDtalkid());
					i.putExtra("JOURNAL", mJournal);
					startActivity(i);
				}
			});

			return convertView;
		}
	}
	
	/**
	 * Opens a journal screen for the given name; the rows pass their poster name with type "p".
	 */
	private void openJournal(String journalName, String journalType) {
		Intent i = new Intent(this, JournalViewActivity.class);
		i.putExtra("JOURNAL", journalName);
		i.putExtra("JOURNAL_TYPE", journalType);
		startActivity(i);
	}
	
	private class XmlRpcServiceResultReceiver implements DetachableResultReceiver.Receiver {
		
			@SuppressWarnings("unchecked")
			public void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == XmlRpcService.RESULT_OK) {
					ArrayList<LJPostComment> comments = (ArrayList<LJPostComment>) resultData.getSerializable("RESULT_EVENTS");
					mComments.addAll(comments);
					mHeaderProgress.setVisibility(View.INVISIBLE);
					mAdapter.notifyDataSetChanged();
					int referenced_comments = calculateReferencedPostsCount();
					int total_comments = 0;
					if (mTalkId==-1) total_comments = mReplyCount;
					else total_comments = mComments.get(0).getThread_count();
					if (referenced_comments<total_comments) {
						mListFooter.setVisibility(View.VISIBLE);
						mFooterProgress.setVisibility(View.GONE);
					} else {
						mListFooter.setVisibility(View.GONE);
						mFooterProgress.setVisibility(View.GONE);
					}
				} else {
					// Loading failed: close this screen
					Log.v("megatest_onReceiveResult", "\u2014\u0413\u2013\u2264\u2013\u00b5\u2013\u0456\u2013\u040a\u2013\u0409\u2013\u0457\u2014\u041f\u2013\u00b5\u2013\u0409 \u2013\u045a\u2013\u040a\u2013\u0457\u2014\u041c\u2013\u0408\u2013\u040a\u2013\u2264\u2013\u221e\u2014\u0412\u2013\u00b5\u2013\u0457\u2014\u041f");
					Toast.makeText(CommentsViewActivity.this, R.string.cannot_load_comments, Toast.LENGTH_LONG).show();
					finish();
				}
				// Runs on both paths, so the overlay never outlives a request.
				hideProgressDialog();
			}
	}
	
	/**
	 * Returns the thread count stored on the row at root_index.
	 */
	private int calculateThreadSize(int root_index) {
		int result = 0;
		LJPostComment comment = mComments.get(root_index);
		result = comment.getThread_count();
		return result;
	}
	
	/**
	 * Each root counts itself plus its thread count, so loaded replies are not counted again; the
	 * sum estimates how many comments the loaded roots cover.
	 */
	private int calculateReferencedPostsCount() {
		int result = 0;
		for (int i=0; i<mComments.size(); i++) {
			LJPostComment c = mComments.get(i);
			if (c.getLevel()==0) {
				result++;
				result = result + c.getThread_count();
			}
		}
		return result;
	}
	
	/**
	 * Walks back from last_post_index to the root, counting each non-root row as shown and adding
	 * the thread count of any row whose next row is not its reply. Example: root with thread count
	 * 3 at 0, and level-1 rows with thread count 0 at 1 and 2; from 2 it counts 2 rows, reaches
	 * the root and returns 3 - 2 = 1.
	 */
	private int calculateHiddenPostsCount(int last_post_index) {
		int shown_posts = 0;
		int index = last_post_index;
		LJPostComment comment = mComments.get(index);
		while ((comment.getLevel()!=0)) {
			shown_posts ++;
			// At index 0 the walk stops even if that row is not a root, and the result is then
			// taken from that row's thread count.
			if (index == 0) break;
			if (comment.getThread_count()!=0) {
				if (index != mComments.size()-1) {
					if (mComments.get(index+1).getParentdtalkid() != comment.getDtalkid()) {
						shown_posts = shown_posts + comment.getThread_count();
					}
				} else {
					shown_posts = shown_posts + comment.getThread_count();
				}
			}
			// Pre-decrement moves to the row above before it is checked.
			comment = mComments.get(--index);
		}
		return comment.getThread_count() - shown_posts;
	}
	
	/**
	 * Walks back to the nearest level-0 row, or to row 0 if none is found, and returns its
	 * dtalkid.
	 */
	private long getRootTalkId(int index) {
		LJPostComment comment = mComments.get(index);
		while ((comment.getLevel()!=0)&&(index!=0)) {
			comment = mComments.get(--index);
		}
		return comment.getDtalkid();
	}
	
	/**
	 * Parses the HTML body and gives each img tag a drawable rendered from a placeholder view of
	 * the given width and 70 pixels high. Pending images are recorded under tv, so the result
	 * handler can later swap in the real bitmap. Afterwards every image span is made clickable to
	 * open its source.
	 */
	private Spannable prepareComment(String comment, final TextView tv, final int width) {
		// Html.fromHtml returns a SpannableStringBuilder, so the cast holds and spans can be
		// changed later.
		Spannable resultSpannable = (Spannable)Html.fromHtml(comment, 
            new Html.ImageGetter() {
				public Drawable getDrawable(String source) {

					Drawable d;
					// A blank source gets an empty drawable and no request.
					if (source.trim().length() == 0) {
						d = new BitmapDrawable();
					} else {
						View v;
						
						// A cached image is requested even when downloads are disabled; this
						// branch and the next record the source under tv once only and show the
						// loading placeholder.
						if (isCachedImageAvailable(source)) {
							if (mImageDownloadQueue.containsKey(tv)) {
								Vector<String> paths = mImageDownloadQueue.get(tv);
								if (!paths.contains(source)) {
									paths.add(source);
									mImageDownloadQueue.put(tv, paths);
								}
							} else {
								Vector<String> paths = new Vector<String>();
								paths.add(source);
								mImageDownloadQueue.put(tv, paths);
							}
							ImageServiceHelper.loadImage(CommentsViewActivity.this, source, 0, CommonUtils.getScreenRotation(CommentsViewActivity.this), mImageServiceResultsReceiver);
							v = mPlaceHolderLoading;
						} else if (mIsImageDownloadEnabled) {
							if (mImageDownloadQueue.containsKey(tv)) {
								Vector<String> paths = mImageDownloadQueue.get(tv);
								if (!paths.contains(source)) {
									paths.add(source);
									mImageDownloadQueue.put(tv, paths);
								}
							} else {
								Vector<String> paths = new Vector<String>();
								paths.add(source);
								mImageDownloadQueue.put(tv, paths);
							}
							ImageServiceHelper.loadImage(CommentsViewActivity.this, source, 0, CommonUtils.getScreenRotation(CommentsViewActivity.this), mImageServiceResultsReceiver);
							v = mPlaceHolderLoading;
						} else {
							v = mPlaceHolderPressToLoad;
						}
						
						Bitmap b = loadBitmapFromView(v, width, 70);
						d = new BitmapDrawable(getResources(), b);
						// The bounds are 30 pixels wider than the rendered bitmap.
						d.setBounds(0,0,d.getIntrinsicWidth()+30,d.getIntrinsicHeight());						
					}
					return d;
				}
			}, null);
		
		ImageSpan[] image_spans = resultSpannable.getSpans(0, resultSpannable.length(), ImageSpan.class);
		for (ImageSpan span: image_spans) {
			final String image_src = span.getSource();
			int start = resultSpannable.getSpanStart(span);
			int end = resultSpannable.getSpanEnd(span);
			ClickableSpan click_span = new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					viewImage(image_src);
				}
			};
			// Other clickable spans over the image, such as the link of a surrounding anchor, are
			// removed so a tap opens the image itself.
			ClickableSpan[] click_spans = resultSpannable.getSpans(start, end, ClickableSpan.class);
			if (click_spans.length !=0) {
				for (ClickableSpan c_span: click_spans) {
					resultSpannable.removeSpan(c_span);
				}
			}
			resultSpannable.setSpan(click_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}		
		return resultSpannable;
	}
	
	protected void viewImage(String url) {
		// Opens the URL with whatever app handles ACTION_VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private class ImageServiceResultReceiver implements DetachableResultReceiver.Receiver {
		
		/**
		 * The action of the calling intent tells an inline image from a userpic. Each waiting view
		 * is found by its path, and the first match in the table gets the bitmap and is dropped
		 * from it. Views waiting for the same path stay queued.
		 */
		public void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == ImageService.RESULT_OK) {
				Intent i = resultData.getParcelable("CALLING_INTENT");
				String path = i.getStringExtra("PATH");
				Bitmap b = resultData.getParcelable("RESULT_IMAGE");
				if (i.getAction().equals("LOAD_IMAGE")) {
					TextView v = null;
					for (Map.Entry<TextView, Vector<String>> e:mImageDownloadQueue.entrySet()) {
						if (e.getValue().contains(path)) {
							v = e.getKey();
							break;
						}
					}
					
					Spannable s = null;
					
					if (v != null) {
						s = (Spannable) v.getText();
						Vector<String> paths = mImageDownloadQueue.get(v);
						// A list of one holds only this path, so the whole entry is removed;
						// otherwise just the path is.
						if (paths.size() == 1) {
							mImageDownloadQueue.remove(v);
						} else {
							paths.remove(path);
							mImageDownloadQueue.put(v, paths);
						}
					}
					
					if (s!=null) {
						ImageSpan[] image_spans = s.getSpans(0, s.length(), ImageSpan.class);
						for (ImageSpan span: image_spans) {
							String image_src = span.getSource();
							int start = s.getSpanStart(span);
							int end = s.getSpanEnd(span);

							// Image spans whose source matches the path are replaced by spans of
							// the same range holding the bitmap.
							if (image_src != null) {
								if (image_src.equals(path)) {
									s.removeSpan(span);
									ImageSpan new_span = new ImageSpan(b);
									s.setSpan(new_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						}
						// Setting the text again makes the TextView draw the replaced spans.
						v.setText(s);
					}
				} else if (i.getAction().equals("LOAD_USERPIC")) {
					// An existing entry is kept, so the first bitmap received for a URL stays in
					// the table.
					if (!mUserpics.containsKey(path)) {
						LJUserpic pic = new LJUserpic();
						pic.setUserpicImage(b);
						mUserpics.put(path, pic);
					}
					
					ImageView v = null;
					
					for (Map.Entry<ImageView, String> e:mDownloadQueue.entrySet()) {
						if (e.getValue().equals(path)) {
							v = e.getKey();
							break;
						}
					}
					if (v != null) {
						v.setImageBitmap(b);
						mDownloadQueue.remove(v);
					}
				}
			}
		}
	}
	
	/**
	 * Draws v into a new ARGB_8888 bitmap of width by height after laying it out to that size.
	 * Both sizes must be above zero, or Bitmap.createBitmap throws.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
		Log.d("LoadBitmap", "width = " + width);
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, width, height);
	    v.draw(c);
	    return b;
	}
	
	/**
	 * Uses the database cache record for path: rotations 0 and 180 check the portrait flag, 90 and
	 * 270 the landscape flag. With no record it returns false.
	 */
	private boolean isCachedImageAvailable(String path) {
		LJLocalCachedImage cache_info = getHelper().getLocalImageCacheInfo(path);
		if (cache_info != null) {
			switch (CommonUtils.getScreenRotation(CommentsViewActivity.this)) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				if (cache_info.isAvailableForPortrait()) return true;
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				if (cache_info.isAvailableForLandscape()) return true;
				break;
			}
		}
		return false;
	}
	
	/**
	 * Finds the loaded comment with this id and follows parent ids up until one has parent 0,
	 * returning that root's id. It returns 0 when an id along the way is not loaded.
	 */
	public long findRootTalkId(long mTalkId) {
		long result = 0;
		for (LJPostComment comment: mComments) {
			if ((comment.getDtalkid() == mTalkId)&&(result==0)) {
				
				if (comment.getParentdtalkid() != 0) {
					result = findRootTalkId(comment.getParentdtalkid());
				} else {
					result = mTalkId;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Scans back from index to the nearest level-0 row and returns its position, or 0 if none is
	 * found.
	 */
	public int findRootIndex(int index) {
		int result = 0;
		for (int i = index; i >= 0; i --) {
			if (mComments.get(i).getLevel()==0) {
				result = i;
				Log.d("Comments", "Root for position " + index + " is " + result);
				break;
			}
		}
		return result;
	}
}
