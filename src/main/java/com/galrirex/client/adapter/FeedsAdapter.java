/*
 * Binds a list of feed posts, held as JSON objects in one array, to recycled row views for an
 * Android list. getView stamps each object with its position and hands it to one of five row
 * builders chosen by the feed type. Each builder maps that feed's raw server fields onto one
 * shared set of keys, stores them back into the same object as a cache, and fills the row. Row
 * views carry their post object as a tag, so listeners wired once per row can read those shared
 * keys to open comments, details, profiles, media, sharing or the post menu.
 * positionAddCommentSelected and objectAddComment carry state from a tap to later calls such as
 * refreshCommentCount and startActivityAddComment.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.galrirex.client.AddCommentActivity;
import com.galrirex.client.AddPostActivity;
import com.galrirex.client.BaseActivity;
import com.galrirex.client.CommentActivity;
import com.galrirex.client.FeedDetailActivity;
import com.galrirex.client.LoginActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.SettingActivity;
import com.galrirex.client.VideoActivity;
import com.galrirex.client.asynctask.DeleteEventAsyncTask;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.sharefuction.LJShareFeatures;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.view.ClickLinkTextView;
import com.galrirex.client.widget.CustomShareDialog;
import com.galrirex.client.widget.ListDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Callers set the feed type before rows are bound, and for user-journal, community and profile
 * feeds they also set the viewed user. The builders and click handlers branch on mType and read
 * objectUser without a null check, so a missing user makes those rows throw; the builders' catch
 * blocks then leave the row half-filled.
 */
public class FeedsAdapter extends BaseAdapter {

	/**
	 * Feed types passed to setType. In getView they share builders in pairs: both editorial types
	 * use createViewForAll, COMMUNITIES_ALL and JOURNAL_ALL use createViewForJournalTopAll,
	 * COMMUNITIES_USER and JOURNAL_USER use createViewForJournalTopUser, the friend pair uses
	 * createViewForFriend and both profile types use createViewForAnotherProfile. hidePost picks
	 * its id key using the same pairs.
	 */
	public static final int EDITORIAL_ALL = 1;
	public static final int EDITORIAL_USER = 2;
	public static final int COMMUNITIES_ALL = 3;
	public static final int COMMUNITIES_USER = 4;
	public static final int JOURNAL_ALL = 5;
	public static final int JOURNAL_USER = 6;
	public static final int FRIEND_ALL = 7;
	public static final int FRIEND_USER = 8;
	public static final int MY_PROFILE = 9;
	public static final int ANOTHER_PROFILE = 10;

	/**
	 * Every click path that opens another screen casts this to BaseActivity, so the adapter must
	 * be created with an activity of that type.
	 */
	Context mContext;
	/**
	 * Each element is changed in place. On the first bind the builders add normalized keys to it,
	 * and later binds read those keys back, so this array also serves as the cache of parsed rows.
	 */
	JSONArray mArrayData;
	
	/**
	 * Compared with a row's posterId to decide whether the options button shows, in the friend and
	 * profile builders only.
	 */
	int ownerId;
	/**
	 * In profile rows, a posterId equal to this id shows the options button whatever
	 * showFeedOption says.
	 */
	int userLoginId;
	
	/**
	 * Copied into the post object when an editorial post's details are opened.
	 */
	String mCategoryEditorial;
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Avatars use the default avatar drawable while loading, for an empty URI and on failure. Post
	 * pictures set no placeholder, so the row's own progress bar and loading background cover the
	 * wait.
	 */
	DisplayImageOptions options;
	DisplayImageOptions optionsForFeed;

	/**
	 * Index of the row whose comments were last opened, viewed in detail or commented on.
	 * refreshCommentCount writes the new count back into this row. It stays 0 until one of those
	 * paths runs.
	 */
	int positionAddCommentSelected;

	int mType = EDITORIAL_ALL;

	/**
	 * Read only by the profile builder, and only together with ownerId.
	 */
	boolean showFeedOption = false;

	boolean isScrolling = false;

	/**
	 * Journal or profile whose feed is shown. The user-journal and profile builders read its
	 * isCommunities, journal_id or userid, username and picture keys to fill poster or community
	 * fields, and onPostClick passes its JSON to the detail screen.
	 */
	JSONObject objectUser;
	
	/**
	 * Get comments
	 */
	private View.OnClickListener onCommentsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Object tag = v.getTag();
			try {
				if (tag != null) {
					JSONObject obj = (JSONObject) v.getTag();
					// Remembered so that a later refreshCommentCount updates this row's count.
					positionAddCommentSelected = obj.getInt("positionItem");
					int postId = obj.getInt("postId");
					String journalPic = obj.getString("posterPic");
					String communityName = obj.getString("communityName");
					String journalId;
					String journalName;
					// A post made in a community opens the community's comment thread; otherwise
					// the poster's journal opens. The same name is passed for both name arguments.
					if (Utils.isStringEmpty(communityName)) {
						journalId = obj.getInt("posterId") + "";
						journalName = obj.getString("posterName");
					} else {
						journalId = obj.getInt("communityId") + "";
						journalName = obj.getString("communityName");
					}
					// All the keys read here are the normalized ones every builder writes, so this
					// works for any feed type once the row has been bound.
					boolean isCanComment = obj.getBoolean("allowComment");

					CommentActivity.showComment((BaseActivity) mContext,
							journalId, journalName, journalName, journalPic,
							postId, isCanComment);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Showing post detail when user click.
	 */
	private View.OnClickListener onPostClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				if (v.getTag() != null) {
					JSONObject object = (JSONObject) v.getTag();
					if (object != null) {
						// The row position is kept, so comment counts changed on the detail screen
						// can be written back through refreshCommentCount.
						positionAddCommentSelected = object
								.getInt("positionItem");
						String user = "";
						// Editorial posts carry the selected category inside the post object
						// itself, and this put stays in the cached row. Single-journal,
						// single-community and profile feeds pass the viewed user's JSON, so
						// setUser must have been called or this throws and the catch below
						// swallows the tap. Every other feed type sends an empty user string.
						switch (mType) {
						case EDITORIAL_ALL:
						case EDITORIAL_USER:
							object.put("categoryEditorial", mCategoryEditorial);
							break;
						case COMMUNITIES_USER:
							user = objectUser.toString();
							break;
						case JOURNAL_USER:
							user = objectUser.toString();
							break;
						case MY_PROFILE:
						case ANOTHER_PROFILE:
							user = objectUser.toString();
							break;
						}
						String objectData = object.toString();
						FeedDetailActivity.showFeedDetail((BaseActivity) mContext, mType,
								objectData, user);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Show profile detail.
	 */

	private View.OnClickListener onUserClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getTag() != null) {
				JSONObject object = (JSONObject) v.getTag();
				// Logs every key and value of the tapped post before the profile is built.
				Iterator<String> keys = object.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = object.get(key);
					Utils.log("Key", key);
					Utils.log("Value", value.toString());
				}
				
				try {
					String userAvatar = object.getString("posterPic");
					int userId;
					String userName;
					boolean isCommunities;

					// A row with is_community equal to 1 opens the community's profile, using
					// communityId and communityName. Every other row opens the poster's profile.
					if (object.has("is_community") && object.getInt("is_community") == 1) {
						userId = object.getInt("communityId");
						userName = object.getString("communityName");
						
						if (object.getInt("is_community") == 1) {
							isCommunities = true;
						} else {
							isCommunities = false;
						}
					} else {
						userId = object.getInt("posterId");
						isCommunities = false;
						// An identity poster (posterType "I") opens under posterIdentityName. The
						// friend builder fills that key from the raw postername and shows
						// identity_display as the visible name.
						if (object.has("posterType")) {							
							String postType = object.getString("posterType");
							if (Utils.isStringsEquals(postType, "I")) {
								userName = object.getString("posterIdentityName");
							} else {
								userName = object.getString("posterName");
							}
						} else {
							userName = object.getString("posterName");
						}
					}

					// The profile payload uses the same keys in each handler that opens a profile.
					// tag stays empty here, while onTagsClick puts the tapped tag in it.
					JSONObject objectProfile = new JSONObject();
					objectProfile.put("userId", userId);
					objectProfile.put("userName", userName);
					objectProfile.put("fullName", userName);
					objectProfile.put("userAvatar", userAvatar);
					objectProfile.put("isCommunities", isCommunities);
					objectProfile.put("tag", "");
					objectProfile.put("feedType", mType);

					ProfileDetailActivity.showAnotherProfile(
							(BaseActivity) mContext,
							objectProfile.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Show profile community detail.
	 */

	private View.OnClickListener onCommunityClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {

			    JSONObject object = (JSONObject) v.getTag();


				try {
					String userAvatar = object.getString("posterPic");
					int userId;
					String userName;
					boolean isCommunities;
					
					// The community label shows either a community or a reposter. An empty
					// communityName means it showed a reposter, so the reposter's profile opens.
					if (Utils.isStringEmpty(object.getString("communityName"))) {
						userId = object.getInt("reposterId");
						userName = object.getString("reposterName");
						isCommunities = false;
					} else {
						userId = object.getInt("communityId");
						userName = object.getString("communityName");
						isCommunities = true;
					}

					JSONObject objectProfile = new JSONObject();
					objectProfile.put("userId", userId);
					objectProfile.put("userName", userName);
					objectProfile.put("fullName", userName);
					objectProfile.put("userAvatar", userAvatar);
					objectProfile.put("isCommunities", isCommunities);
					objectProfile.put("tag", "");
					objectProfile.put("feedType", mType);
					

					ProfileDetailActivity.showAnotherProfile(
							(BaseActivity) mContext,
							objectProfile.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Post kept until the user has logged in to add a comment.
	 */
	JSONObject objectAddComment;

	/**
	 * Check Login and start activity add comment.
	 */
	private View.OnClickListener onAddCommentClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				try {
					JSONObject object = (JSONObject) v.getTag();

					// When logged in, any kept post is dropped and the add-comment screen opens at
					// once. Otherwise the post is kept in objectAddComment and the login screen
					// starts for result with request code 10; startActivityAddComment reopens the
					// kept post later.
					if (LJSharedPreference.isLogin(mContext)) {
						objectAddComment = null;
						showAddCommentActivity(object);
					} else {
						objectAddComment = object;
						Intent intent = new Intent(mContext,
								LoginActivity.class);
						JSONObject data = new JSONObject();
						// The login screen receives a JSON extra whose from value is the settings
						// screen's simple class name.
						data.put("from", SettingActivity.class.getSimpleName());
						intent.putExtra("data", data.toString());
						((BaseActivity) mContext).startActivityForResult(intent, 10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Kind of option dialog: 1 for edit/delete (own post), 0 for report/hide.
	 */
	int selectTypeDialog;

	private View.OnClickListener onFeedOptionClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			try {
				if (tag != null) {
					int arrayString;
					int[] resource = new int[2];

					JSONObject object = (JSONObject) v.getTag();
					
					// The menu offers edit and delete only when the stored login user's userid
					// equals the post's posterId. Logged-out users and every other viewer get the
					// report/hide menu.
					int posterId = object.getInt("posterId");
					if (LJSharedPreference.isLogin(mContext)) {
						String userInfo = LJSharedPreference
								.getUserInfo(mContext);
						JSONObject jsonUserInfo = new JSONObject(userInfo);
						if (Integer.parseInt(jsonUserInfo.get("userid") + "") == posterId) {
							selectTypeDialog = 1;
							arrayString = R.array.edit_post_array;
							resource[0] = R.drawable.img_edit_post;
							resource[1] = R.drawable.img_delete_post;
						} else {
							selectTypeDialog = 0;
							arrayString = R.array.report_post_array;
							resource[0] = R.drawable.img_report_post;
							resource[1] = R.drawable.img_hide_post;
						}
					} else {
						selectTypeDialog = 0;
						arrayString = R.array.report_post_array;
						resource[0] = R.drawable.img_report_post;
						resource[1] = R.drawable.img_hide_post;
					}

					// selectTypeDialog is an adapter field read only when an entry is tapped, so
					// it reflects the menu that was opened most recently.
					new ListDialog(mContext, arrayString, resource) {
						@Override
						protected void onClick(int index) {
							switch (index) {
							case 0:
								if (selectTypeDialog == 1) {
									AddPostActivity.showEditPost(
											(BaseActivity) mContext,
											object.toString());
								} else {
									// In the report/hide menu both entries call hidePost, which
									// removes the post from this list only; nothing is sent to the
									// server here.
									hidePost(object.getInt("postId"));
								}
								break;

							case 1:
								if (selectTypeDialog == 1) {
									// Delete sends the post's ditemid together with journalname if
									// present, else communityName, through an async task that uses
									// the activity's request queue. The row stays in the list
									// until deletePost is called.
									if (mContext instanceof BaseActivity) {
										BaseActivity activity = (BaseActivity) mContext;
										DeleteEventAsyncTask widgetAsyncTask = new DeleteEventAsyncTask(
												activity,
												activity.mRequestQueue, Request.Method.POST,
												"https://xmlrpc-host.example:81/interface/xmlrpc",
												object.getInt("ditemid"),
												object.has("journalname")?object.getString("journalname"):object.getString("communityName"));
										widgetAsyncTask.execute();
									}
								} else {
									hidePost(object.getInt("postId"));
								}
								break;
							default:
								break;
							}
						}
					}.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On Show Profile Tags User
	 */

	private ClickLinkTextView.TextLinkClickListener onTagsClick = new ClickLinkTextView.TextLinkClickListener() {

		public void onTextLinkClick(View widget, String clickedString) {
			Utils.log("LinkTagsClick", clickedString);
			Object tag = widget.getTag();
			try {
				if (tag != null) {
					JSONObject object = (JSONObject) widget.getTag();
					int userId;
					String userName;
					String userAvatar;
					boolean isCommunities;

					// The profile opened is the community's when communityName is non-empty, else
					// the poster's. The tapped text goes into tag, and categoryEditorial is copied
					// only if the row has one.
					if (Utils.isStringEmpty(object.getString("communityName"))) {
						userId = object.getInt("posterId");
						userName = object.getString("posterName");
						userAvatar = object.getString("posterPic");
						isCommunities = false;
					} else {
						userId = object.getInt("communityId");
						userName = object.getString("communityName");
						userAvatar = object.getString("posterPic");
						isCommunities = true;
					}

					JSONObject objectProfile = new JSONObject();
					objectProfile.put("userId", userId);
					objectProfile.put("userName", userName);
					objectProfile.put("fullName", userName);
					objectProfile.put("userAvatar", userAvatar);
					objectProfile.put("isCommunities", isCommunities);
					objectProfile.put("tag", clickedString);
					objectProfile.put("feedType", mType);
					objectProfile.put("categoryEditorial", object.has("categoryEditorial")?object.getString("categoryEditorial"):"");

					ProfileDetailActivity.showAnotherProfile(
							(BaseActivity) mContext,
							objectProfile.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Check open media for start youtube app or youtube player
	 */

	private View.OnClickListener mPlayMediaClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {

				// The tag is the row's media string, as the friend and profile builders write it:
				// either an iframe string holding youtube.com/embed/<id>? or vimeo:<id>.
				String url = (String) v.getTag();
				LJLog.log("mPlayMediaClick", url);
				if (url.contains("youtube")) {
					String videoID = "";
					// The id starts after "embed/" (five letters plus the slash) and ends at the
					// next '?'. For ".../embed/abc?wmode=opaque" it is "abc".
					int s = url.indexOf("embed") + 6;
					int e = url.indexOf("?", s);
					videoID = url.substring(s, e);
					// check if installed
					boolean isInstalled = Utils.isYouetubeAppInstalled(mContext);
					// If Utils reports the YouTube app installed, the id opens through the
					// vnd.youtube scheme. Otherwise VideoActivity receives the whole media string
					// as mediaUrl.
					if (isInstalled) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("vnd.youtube://" + videoID));
						mContext.startActivity(intent);
					} else {
						Intent videoIntent = new Intent(mContext, VideoActivity.class);
						videoIntent.putExtra("mediaUrl", url);
						mContext.startActivity(videoIntent);
					}
				} else if (url.contains("vimeo")) {
					String videoID = "";
					// skip the "vimeo:" prefix
					int s = 6;
					videoID = url.substring(s);
					Intent videoIntent = new Intent(mContext, VideoActivity.class);
					videoIntent.putExtra("mediaId", videoID);
					videoIntent.putExtra("type", "vimeo");
					mContext.startActivity(videoIntent);
				}
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param arrayData
	 */
	public FeedsAdapter(Context context, JSONArray arrayData) {
		mContext = context;
		mArrayData = arrayData;

		// Avatar options: placeholder on load, empty URI and failure. Resetting before loading
		// clears a recycled view's old picture. RGB_565 uses two bytes per pixel instead of four,
		// and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar)
				.showImageForEmptyUri(R.drawable.img_avatar)
				.showImageOnFail(R.drawable.img_avatar)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
		
		// Post picture options match the avatar options but set no placeholder images.
		optionsForFeed = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true).build();
	}

	/**
	 * Replaces the list and redraws. The given array becomes the live backing store, so the
	 * builders add their keys straight into its objects.
	 */
	public void setData(JSONArray array) {
		mArrayData = array;
		notifyDataSetChanged();
	}

	/**
	 * Does not redraw. Rows already bound keep the layout of the old type until the next bind, so
	 * set the type before setData.
	 */
	public void setType(int type) {
		mType = type;
	}

	public void setUser(JSONObject objectUser) {
		this.objectUser = objectUser;
	}

	public void setCategoryEditorial(String categoryEditorial) {
		mCategoryEditorial = categoryEditorial;
	}
	
	public void setShowFeedOption(boolean isShow) {
		showFeedOption = isShow;
	}
	
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	
	public void setUserLoginId(int userId) {
		userLoginId = userId;
	}

	/**
	 * Join Array
	 * 
	 * @param jsonarray
	 */
	public void addData(JSONArray jsonarray) {
		// Appends into the current array in place. If an element cannot be read the loop stops
		// there, the elements already appended stay, and the list still redraws.
		try {
			for (int i = 0; i < jsonarray.length(); i++) {
				mArrayData.put(jsonarray.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Remove data when reset start.
	 */
	public void setEmptyData() {
		// A fresh array, not a cleared one, so any array handed in earlier through setData keeps
		// its contents.
		mArrayData = new JSONArray();
		notifyDataSetChanged();
	}

	public void startActivityAddComment() {
		// Reopens the add-comment screen for the post kept by onAddCommentClick. The kept post is
		// not cleared here, so repeated calls reopen the same post until the next logged-in
		// add-comment tap clears it.
		if (objectAddComment != null) {
			showAddCommentActivity(objectAddComment);
		}
	}

	public void refreshCommentCount(int totalComment) {
		// Acts only when the remembered index still points inside the list and that row has been
		// bound, since replyCount is one of the keys the builders cache.
		if (getCount() > 0 && positionAddCommentSelected > -1 && positionAddCommentSelected < getCount()) {
			JSONObject userObject = mArrayData
					.getJSONObject(positionAddCommentSelected);
			if (userObject.has("replyCount")) {
				// -1 means one new comment, so an old replyCount of 4 becomes 5. Any other value
				// is taken as the new total.
				if (totalComment == -1) {
					int commentCountOld = Integer.parseInt(mArrayData
							.getJSONObject(positionAddCommentSelected).get(
									"replyCount")
							+ "");
					totalComment = commentCountOld + 1;
				}
				// The raw count key is updated as well: comments_cnt when mType is EDITORIAL_ALL,
				// reply_count otherwise.
				if (mType == EDITORIAL_ALL) {
					mArrayData.getJSONObject(positionAddCommentSelected).put(
							"comments_cnt", totalComment);
				} else {
					mArrayData.getJSONObject(positionAddCommentSelected).put(
							"reply_count", totalComment);
				}
				// replyCount is what the builders display, because a bound row reads its cached
				// replyCount instead of the raw keys.
				mArrayData.getJSONObject(
						positionAddCommentSelected).put(
						"replyCount", totalComment);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return mArrayData.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// positionItem is rewritten on every bind, so after hidePost or deletePost shrinks the
		// list the handlers still read the row's current index.
		JSONObject obj = mArrayData.getJSONObject(position);
		obj.put("positionItem", position);

		View rowView = null;

		// Every feed type constant has a branch. Any other mType leaves rowView null.
		switch (mType) {
		case EDITORIAL_ALL:
		case EDITORIAL_USER:
			rowView = createViewForAll(convertView, parent, obj);
			break;
		case COMMUNITIES_USER:
		case JOURNAL_USER:
			rowView = createViewForJournalTopUser(convertView, parent, obj);
			break;
		case COMMUNITIES_ALL:
		case JOURNAL_ALL:
			rowView = createViewForJournalTopAll(convertView, parent, obj);
			break;
		case FRIEND_ALL:
		case FRIEND_USER:
			rowView = createViewForFriend(convertView, parent, obj);
			break;
		case MY_PROFILE:
		case ANOTHER_PROFILE:
			rowView = createViewForAnotherProfile(convertView, parent, obj);
			break;
		}

		return rowView;
	}

	public String getTextForFeed(String textFeed) {
		// Callers strip <img> tags before calling this, so the img tag inserted for the embed-icon
		// placeholder survives into the shortened text.
		return Utils.getShortText(mContext,textFeed.replaceAll("<lj_embed_icon>", "<img src=\"img_usericon.png\"/>"));
	}

	public Spanned getTagForFeed(String textFeed) {
		return Html.fromHtml(textFeed);
	}

	/**
	 * Hide post.
	 * 
	 * @param postId
	 */
	private void hidePost(int postId) {
		try {

			// Rebuilds the list without every row whose raw id equals postId, then redraws through
			// setData. With rows holding ids 41, 42 and 42, hiding 42 keeps only the first. If any
			// row cannot be read, the exception skips setData and the list stays unchanged.
			JSONArray array = new JSONArray();
			int id = 0;
			for (int i = 0; i < mArrayData.length(); i++) {
				JSONObject obj = mArrayData.getJSONObject(i) ;
				
				// Logs every key and value of each row while scanning.
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);
					Utils.log("Key", key);
					Utils.log("Value", value.toString());
				}
				
				// The id key depends on the feed: user_ditemid for editorial, post_id for the top
				// lists, ditemid for single journals and friends. Profile reposts (rows with
				// repostername) use repost_ditemid.
				switch (mType) {
				case EDITORIAL_ALL:
				case EDITORIAL_USER:
					id = Integer.parseInt(obj.get("user_ditemid") + "");
					break;
				case COMMUNITIES_ALL:
				case JOURNAL_ALL:
					id = Integer.parseInt(obj.get("post_id") + "");
					break;
				case COMMUNITIES_USER:
				case JOURNAL_USER:
					id = Integer.parseInt(obj.get("ditemid") + "");
					break;
				case FRIEND_ALL:
				case FRIEND_USER:
					id = Integer.parseInt(obj.get("ditemid") + "");
					break;
				case MY_PROFILE:
				case ANOTHER_PROFILE:
					if (obj.has("repostername")) {
						id = Integer.parseInt(obj.get("repost_ditemid") + "");
					} else {
						id = Integer.parseInt(obj.get("ditemid") + "");
					}
					break;
				}
				if (id != postId) {
					array.put(obj);
				}
			}
			setData(array);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete post.
	 * 
	 * @param feedId
	 */
	public void deletePost(long feedId) {
		try {

			// Filters the same way as hidePost, but with long ids. Only friend and profile feeds
			// map a row to an id; for any other feed type id stays 0 for every row.
			JSONArray array = new JSONArray();
			long id = 0;
			for (int i = 0; i < mArrayData.length(); i++) {
				JSONObject obj = mArrayData.getJSONObject(i);
				switch (mType) {
				case FRIEND_ALL:
				case FRIEND_USER:
					id = Long.parseLong(obj.get("ditemid") + "");
					break;
				case MY_PROFILE:
				case ANOTHER_PROFILE:
					if (obj.has("repostername")) {
						id = Long.parseLong(obj.get("repost_ditemid") + "");
					} else {
						id = Long.parseLong(obj.get("ditemid") + "");
					}
					break;
				}
				if (id != feedId) {
					array.put(obj);
				}
			}
			setData(array);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show add comment screen for the post.
	 * 
	 * @param object
	 */
	private void showAddCommentActivity(JSONObject object) {
	    // Also records the row position, so the add-comment path updates the same row through
	    // refreshCommentCount. The journal named is the community when communityName is non-empty,
	    // else the poster.
	    positionAddCommentSelected = object.getInt("positionItem");
		int postId = object.getInt("postId");
		String journalPic = object.getString("posterPic");
		
		String communityName = object.getString("communityName");
		String journal;
		if (Utils.isStringEmpty(communityName)) {
			journal = object.getString("posterName");
		} else {
			journal = object.getString("communityName");
		}
		AddCommentActivity.showAddComment((BaseActivity) mContext, journal,
				journalPic, postId);
	}

	/**
	 * Show Dialog Share
	 *
	 * @param ctx
	 * @param title
	 * @param url
	 */
	private void showDialogShare(final Context ctx, final String title, final String url) {
		// Each share choice dismisses the dialog before handing title and url to LJShareFeatures.
		// The exception is onShareLivejournal, which only shows a toast.
		final CustomShareDialog dialog = new CustomShareDialog(ctx);
		dialog.setCancelable(true);
		dialog.show();

		dialog.setDialogListener(new CustomShareDialog.OnDialogDismissListener() {

			@Override
			public void onShareVkontate() {
				dialog.dismiss();
				LJShareFeatures.shareToVkontate(ctx, title, url);
			}

			@Override
			public void onShareTwitter() {
				dialog.dismiss();
				LJShareFeatures.shareToTwitter(ctx, title, url);
			}

			@Override
			public void onShareTumblr() {
				dialog.dismiss();
				LJShareFeatures.shareToTumblr(ctx, title, url);
			}

			@Override
			public void onShareMessages() {
				dialog.dismiss();
				LJShareFeatures.shareToMMS(ctx, title, url);
			}

			@Override
			public void onShareMail() {
				dialog.dismiss();
				LJShareFeatures.shareToMail(ctx, title, url);
			}

			@Override
			public void onShareLivejournal() {
				
				dialog.dismiss();
				Toast.makeText(ctx, "onShareLivejournal", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onShareGooglePlus() {
				dialog.dismiss();
				LJShareFeatures.shareToGooglePlus(ctx, title, url);
			}

			@Override
			public void onShareFacebook() {
				dialog.dismiss();
				LJShareFeatures.shareToFacebook(ctx, title, url);
			}
		});
	}

	/**
	 * Show Detail item for All Category
	 */

	public View createViewForAll(View rowView, ViewGroup parent, final JSONObject obj) {
		
		EventViewHolder eventViewHolder = null;
		try {
			boolean isCanComment = false;
			int replyCount = 0;
			
			// A recycled view is always an EventViewHolder, because each builder returns one, so
			// the cast holds for any feed type.
			if (rowView != null) {
				eventViewHolder = (EventViewHolder) rowView;
			} else {
				eventViewHolder = new EventViewHolder(mContext);
			}
			
			// A present allowComment means this row was bound before and its counts are cached.
			// Otherwise comments_allowed equal to 1 enables comments and comments_cnt gives the
			// count; without those keys the values are false and 0. Both results are cached.
			if (obj.has("allowComment")) {
				isCanComment = obj.getBoolean("allowComment");
				if (obj.has("replyCount")) {
					replyCount = obj.getInt("replyCount");
				} 
				
			} else {				
				if (obj.has("comments_allowed")) {
					boolean allowCommentInt = obj.getInt("comments_allowed") == 1;
					isCanComment = allowCommentInt;
				} 
				if (obj.has("comments_cnt")) {
					replyCount = obj.getInt("comments_cnt");
				} else {
					replyCount = 0;
				}
				obj.put("allowComment", isCanComment);
				obj.put("replyCount", replyCount);
			}
			
			eventViewHolder.commentsCountTV.setText(replyCount>0?replyCount+"":"0");
			eventViewHolder.commentsBlock.setVisibility(View.VISIBLE);
			eventViewHolder.addCommentBlock.setVisibility(isCanComment?View.VISIBLE:View.GONE);
			
			// Editorial posts take their picture from the image field, not from the body text.
			String firstImage = obj.getString("image");
			boolean isImage = !Utils.isStringEmpty(firstImage);

			// The post goes on each tappable view so the shared listeners know which post was
			// tapped.
			eventViewHolder.captionTV.setTag(obj);
			eventViewHolder.descriptionTV.setTag(obj);
			eventViewHolder.commentsButton.setTag(obj);
			eventViewHolder.addCommentButton.setTag(obj);
			eventViewHolder.shareTV.setTag(obj);
			eventViewHolder.firstImageBlock.setTag(obj);
			eventViewHolder.feedOption.setTag(obj);
			
			// Editorial rows never offer the options menu.
			eventViewHolder.feedOption.setVisibility(View.INVISIBLE);
			
			String subjectTitle = "";
			// The subject is turned from HTML into plain text once and cached. A missing or empty
			// subject shows the no-subject string.
			if (obj.has("subjectTitle")) {
				subjectTitle = obj.getString("subjectTitle");
			} else {
				String subject_temp = "";
				if (obj.has("subject")) {
					subject_temp = obj.get("subject") + "";
				}
				if (Utils.isStringEmpty(subject_temp)) {
					subject_temp = mContext.getString(R.string.no_subject);
				}
				subjectTitle = Html.fromHtml(subject_temp).toString();
				obj.put("subjectTitle", subjectTitle);
			}
			eventViewHolder.captionTV.setText(subjectTitle);
			
			String textFeed = "";
			if (obj.has("textForFeed")) {
				textFeed = obj.getString("textForFeed");
			} else {
				// The body comes from lead. Utils.parseHtmlLinkFeed rewrites its links, images are
				// removed, newlines become <br>, and getTextForFeed shortens the result. Both the
				// processed text and the raw lead are cached.
				String bodyFeed = obj.get("lead") + "";
				textFeed = Utils.parseHtmlLinkFeed(bodyFeed,mContext);
				textFeed = getTextForFeed(textFeed.replaceAll("<img.+?>", "").replaceAll("\n", "<br>"));
				obj.put("textForFeed", textFeed);
				obj.put("bodyFeed", obj.get("lead") + "");
			}

			// Three lines when a picture shows below the text, thirteen without one.
			eventViewHolder.descriptionTV.setMaxLines(isImage?3:13);
			eventViewHolder.descriptionTV.setText(Utils.getSpanFromHtml(mContext, textFeed));
			
			String datetimePost = "";
			if (obj.has("datetimePost")) {
				datetimePost = obj.getString("datetimePost");
			} else {
				// timestamp_utc wins over timestamp when both exist; either value goes to
				// Utils.formatDate unchanged.
				if(obj.has("timestamp_utc")){
					datetimePost = Utils.formatDate(mContext, obj.getLong("timestamp_utc"));
				}else{
				 	datetimePost = Utils.formatDate(mContext, obj.getLong("timestamp"));
				}
				obj.put("datetimePost", datetimePost);
			}
			eventViewHolder.dateTV.setText(datetimePost);

			String posterName;
			String communityName = "";
			String posterPic;
			int posterId;
			int communityId;
			// communityName marks a row that was already normalized. That branch reads only the
			// names and picture it displays, because its tags already carry the ids.
			if (obj.has("communityName")) {
				posterName = obj.getString("posterName");
				posterPic = obj.getString("posterPic");
				communityName = obj.getString("communityName");
			} else {
				
				JSONObject ljuser = obj.getJSONObject("user");
				posterId = ljuser.getInt("id");
				posterName = ljuser.getString("username");
				if (ljuser.has("userpic")) {
					posterPic = ljuser.getString("userpic");
				} else {
					posterPic = "";
				}
				
				// A non-digest post placed in a journal other than the poster's is a community
				// post: user_journalid gives the community id and comments_url gives the name.
				// Digest posts never have a community.
				int is_digest = obj.getInt("is_digest");
				if (is_digest == 0) {
					int user_journalid = obj.getInt("user_journalid");
					if (posterId == user_journalid) {
						communityId = 0;
						communityName = "";
					} else {
						communityId = user_journalid;
						// community name is the subdomain of the comments url
						String comments_url = obj.getString("comments_url");
						int startIndex = comments_url.indexOf("http://");
						int endIndex = comments_url.indexOf(".galrirex.com", startIndex+7);
						if (startIndex > -1 && endIndex > -1) {
							communityName = comments_url.substring(startIndex+7, endIndex);
						}
					}
				} else {
					communityId = 0;
					communityName = "";
				}

				int postId;
				// postId prefers user_ditemid and falls back to itemid.
				if (obj.has("user_ditemid")) {
					postId = Integer.parseInt(obj.get("user_ditemid") + "");
				} else {
					postId = Integer.parseInt(obj.get("itemid") + "");
				}
				
				// These are the keys the click handlers read, so a row must be bound before its
				// views are tapped.
				obj.put("postId", postId);
				obj.put("posterId", posterId);
				obj.put("posterName", posterName);
				obj.put("posterPic", posterPic);
				obj.put("communityId", communityId);
				obj.put("communityName", communityName);
			}
			
			
			eventViewHolder.userNameTV.setText(posterName);
			eventViewHolder.userNameTV.setTag(obj);
			
			// Setting the default avatar first keeps a recycled row from showing the previous
			// post's picture while the new one loads.
			eventViewHolder.avatarIV.setImageResource(R.drawable.img_avatar);
			imageLoader.displayImage(posterPic, eventViewHolder.avatarIV, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// A finished load without a bitmap falls back to the default avatar.
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							} else {
								((ImageView) view)
										.setImageResource(R.drawable.img_avatar);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
			eventViewHolder.avatarIV.setTag(obj);
			
			// Editorial rows never show the posted-to line.
			eventViewHolder.postedTo.setVisibility(View.GONE);
			eventViewHolder.communityName.setVisibility(View.GONE);
			
			eventViewHolder.firstImageBlock.setVisibility(isImage?View.VISIBLE:View.GONE);

			if (isImage) {
				// The progress bar and loading background stay up until the load succeeds or
				// fails; either callback hides both and shows the image view.
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				loadingBg.setVisibility(View.VISIBLE);
				imageView.setTag(firstImage);
				
				imageLoader.displayImage(firstImage, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
					}
				});
			}
			
			
			// A new share listener is set on every bind because it captures this row's obj. The
			// title is the cached subjectTitle and the link is the raw url.
			eventViewHolder.shareTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LJLog.log(obj.toString());
					showDialogShare(mContext, obj.get("subjectTitle") + "",
							obj.getString("url"));
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return eventViewHolder;
	}

	/**
	 * Show Detail item for Friend
	 */

	public View createViewForFriend(View rowView, ViewGroup parent, final JSONObject obj) {
		EventViewHolder eventViewHolder = null;
		try {
			boolean isCanComment = false;
			int replyCount = 0;
			
			if (rowView != null) {
				eventViewHolder = (EventViewHolder) rowView;
			} else {
				eventViewHolder = new EventViewHolder(mContext);
			}
			
			if (obj.has("allowComment")) {
				isCanComment = obj.getBoolean("allowComment");
				if (obj.has("replyCount")) {
					replyCount = obj.getInt("replyCount");
				} 
				
			} else {				
				// props is read without a check on the first bind, so it must be present.
				// opt_nocomments equal to 1 disables comments; a missing flag allows them.
				JSONObject props = obj.getJSONObject("props");
				if (props.has("opt_nocomments")) {
					isCanComment = props.getInt("opt_nocomments") == 1?false:true;
				} else {
					isCanComment = true;
				}
				
				if (obj.has("reply_count")) {
					replyCount = obj.getInt("reply_count");
				} else {
					replyCount = 0;
				}
				
				obj.put("replyCount", replyCount);
				obj.put("allowComment", isCanComment);
			}
			
			eventViewHolder.commentsCountTV.setText(replyCount>0?replyCount+"":"0");
			eventViewHolder.commentsBlock.setVisibility(View.VISIBLE);
			eventViewHolder.addCommentBlock.setVisibility(isCanComment?View.VISIBLE:View.GONE);

			String textFeed = "";
			String firstImage = "";
			if (obj.has("textForFeed")) {
				textFeed = obj.getString("textForFeed");
				firstImage = obj.getString("firstImage");
			} else {
				String bodyfeed = obj.get("event_raw") + "";
				
				textFeed = Utils.parseHtmlLinkFeed(bodyfeed,mContext);

				// The first picture is found before the <img> tags are stripped on the next line;
				// in the other order nothing would be left to find.
				firstImage = Utils.findFirstImageUrl(textFeed);
				
				textFeed = getTextForFeed(textFeed.replaceAll(
						"<img.+?>", "").replaceAll("\n", "<br>"));

				obj.put("textForFeed", textFeed);
				obj.put("bodyFeed", obj.get("event_raw") + "");
				obj.put("firstImage", firstImage);
			}
			
			String firstMedia = "";
			
			// youtube
			String event_raw = obj.getString("event_raw");
			
			// An embed counts only when the text holds both lj-embed and the matching source
			// attribute. Media is detected again on every bind, so event_raw is needed each time.
			boolean isYoutube = event_raw.contains("lj-embed") && event_raw.contains("source=\"youtube\"");
			boolean isVimeo = event_raw.contains("lj-embed") && event_raw.contains("source=\"vimeo\"");
			
			// when both are embedded, the one that comes first wins
			if (isYoutube && isVimeo) {
				int idx = event_raw.indexOf("source=\"vimeo\"");
				int idy = event_raw.indexOf("source=\"youtube\"");
				// Example: vimeo found at index 50 and youtube at 120 gives idx < idy, so the row
				// uses the vimeo clip.
				if (idx < idy) {
					isYoutube = false;
				}
			}
			
			if (isYoutube) {
				// A playlist link carries the video id between "watch?v=" and the HTML-escaped
				// "&amp;list="; for "watch?v=abc&amp;list=xyz" the id is "abc".
				if (event_raw.contains("watch?v=") && event_raw.indexOf("&amp;list=", event_raw.indexOf("watch?v=")) > -1) {
					int s = event_raw.indexOf("watch?v=") + "watch?v=".length();
					int e = event_raw.indexOf("&amp;list=", s);
					String sub = event_raw.substring(s, e);

					firstMedia = "<iframe width=\"560\" height=\"315\" src=\"//http://www.youtube.com/embed/"
							+ sub
							+ "?wmode=opaque\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>";

				} else {
					// The id is read from at most 15 characters after vid=" and cut at the last
					// quote inside them. For vid="abcdefghijk"></lj-embed> the window is
					// abcdefghijk"></ and the id is abcdefghijk. Fewer than 15 characters after
					// the marker makes substring throw.
					int s = event_raw.indexOf("vid=\"") + "vid=\"".length();
					String sub = event_raw.substring(s, s+15);
					int e = sub.lastIndexOf("\"");
					
					firstMedia = "<iframe width=\"560\" height=\"315\" src=\"//http://www.youtube.com/embed/"
							+ sub.substring(0, e)
							+ "?wmode=opaque\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>";
				}
				// media holds an iframe string. The thumbnail code and mPlayMediaClick later read
				// the id back from between embed/ and '?'.
				obj.put("media", firstMedia);
			} 
			else if (isVimeo) {
				int s = event_raw.indexOf("vid=\"") + "vid=\"".length();
				// The same idea with a 10-character window: vid="12345678"> gives 12345678"> and
				// the media string vimeo:12345678.
				String sub = event_raw.substring(s, s+10);
				int e = sub.lastIndexOf("\"");
				
				firstMedia = "vimeo:"
						+ sub.substring(0, e);
				obj.put("media", firstMedia);
			}
			
			// A post can have both a picture and media. The picture then wins, and the play icon
			// stays hidden.
			boolean isMedia =!Utils.isStringEmpty(firstMedia);
			boolean isImage = !Utils.isStringEmpty(firstImage);
			
			eventViewHolder.captionTV.setTag(obj);
			eventViewHolder.descriptionTV.setTag(obj);
			eventViewHolder.commentsButton.setTag(obj);
			eventViewHolder.addCommentButton.setTag(obj);
			eventViewHolder.shareTV.setTag(obj);
			eventViewHolder.firstImageBlock.setTag(obj);
			eventViewHolder.feedOption.setTag(obj);

			String subject = "";
			if (obj.has("subjectTitle")) {
				subject = obj.get("subjectTitle") + "";
			} else {
				String subject_temp = "";
				if (obj.has("subject_raw")) {
					subject_temp = obj.get("subject_raw") + "";
				}
				if (Utils.isStringEmpty(subject_temp)) {
					subject_temp = mContext
							.getString(R.string.no_subject);
				}
				subject = Html.fromHtml(subject_temp).toString();
				obj.put("subjectTitle", subject);
			}
			eventViewHolder.captionTV.setText(subject);

			String datetimepost = "";
			if (obj.has("datetimePost")) {
				datetimepost = obj.getString("datetimePost");
			} else {
				// logtime is taken here as a number, while the profile builder parses its logtime
				// as a date string.
				datetimepost = Utils.formatDate(mContext, obj.getLong("logtime"));
				obj.put("datetimePost", datetimepost);
			}
			
			eventViewHolder.dateTV.setText(datetimepost);
			eventViewHolder.descriptionTV.setMaxLines((isImage||isMedia)?3:13);
			eventViewHolder.descriptionTV.setText(Utils.getSpanFromHtml(mContext, textFeed));

			int reposterId = 0;
			String posterIdentityName = "";
			String reposterName = "";
			int posterId;
			String posterName;
			String posterPic;
			String communityName;
			
			// communityName marks a normalized row; reposterName is read back with the other
			// cached names.
			if (obj.has("communityName")) {
				posterId = obj.getInt("posterId");
				posterName = obj.getString("posterName");
				posterPic = obj.getString("posterPic");
				communityName = obj.getString("communityName");
				reposterName = obj.getString("reposterName");

			} else {
				if (obj.has("repostername")) {
					reposterName = obj.get("repostername") + "";
				}
				// identity posters ("I") show their display name
				if (obj.getString("postertype").equals("I")) {
					if (obj.has("identity_display")) {
						posterName = obj.getString("identity_display");
					} else {
						posterName = "";
					}
					posterIdentityName = obj.getString("postername");
				} else if (obj.has("postername")) {
					posterName = obj.getString("postername");
				} else {
					posterName = "";
				}
				String posterType = obj.getString("postertype");
				int postId = obj.getInt("ditemid");
				posterId = obj.getInt("posterid");
				posterPic = obj.getString("poster_userpic_url");
				String journalType = obj.getString("journaltype");
				int communityId;
				// Only journaltype "C" makes the row a community post. Every other journal type
				// gets community id 0 and an empty name.
				if (Utils.isStringsEquals(journalType, "C")) {
					communityId = obj.getInt("journalid");
					communityName = obj.getString("journalname");
				} else {
					communityId = 0;
					communityName = "";
				}
				obj.put("postId", postId);
				obj.put("posterId", posterId);
				obj.put("posterName", posterName);
				obj.put("posterPic", posterPic);
				obj.put("communityId", communityId);
				obj.put("communityName", communityName);
				obj.put("posterType", posterType);
				obj.put("posterIdentityName", posterIdentityName);
				obj.put("reposterName", reposterName);
				obj.put("reposterId", reposterId);
			}
			
			eventViewHolder.userNameTV.setText(posterName);

			// The second line reads "posted to" plus the community, or "reposted by" plus the
			// reposter when there is no community. With neither it is hidden.
			if (Utils.isStringEmpty(communityName) && Utils.isStringEmpty(reposterName)) {
				eventViewHolder.postedTo.setVisibility(View.GONE);
				eventViewHolder.communityName.setVisibility(View.GONE);
			} else {
				String temp = "";
				if (!Utils.isStringEmpty(communityName)) {
					temp = mContext.getString(R.string.posted_to);
					eventViewHolder.postedTo.setText(temp);
					eventViewHolder.communityName.setText(communityName);
				} else {
					temp = mContext.getString(R.string.reposted_by);
					eventViewHolder.postedTo.setText(temp);
					eventViewHolder.communityName.setText(reposterName);
				}
				eventViewHolder.postedTo.setVisibility(View.VISIBLE);
				eventViewHolder.communityName.setVisibility(View.VISIBLE);
			}
			
			eventViewHolder.communityName.setTag(obj);
			eventViewHolder.userNameTV.setTag(obj);
			eventViewHolder.avatarIV.setTag(obj);

			
			// In friend feeds the options button shows only on posts by ownerId.
			if (posterId == ownerId) {
				eventViewHolder.feedOption.setVisibility(View.VISIBLE);
			} else {
				eventViewHolder.feedOption.setVisibility(View.INVISIBLE);
			}
			
			String tagsList = "";
			if (obj.has("tagsList")) {
				tagsList = obj.getString("tagsList");
			} else {
				// The taglist from props is cached as tagsList, even when empty, and an empty list
				// hides the tag row.
				if (obj.has("props")) {
					JSONObject jsonProps = obj.getJSONObject("props");
					if (jsonProps.has("taglist")) {
						tagsList = jsonProps.getString("taglist");
					}
				}
				obj.put("tagsList", tagsList);
				
			}
			if (Utils.isStringEmpty(tagsList)) {
				eventViewHolder.layTags.setVisibility(View.GONE);
			} else {
				// gatherLinksForText turns the tag list into links. LinkMovementMethod is set only
				// when no link movement method is set yet and links are clickable, so taps reach
				// onTagsClick.
				eventViewHolder.tvTagsValue.gatherLinksForText(tagsList);
				MovementMethod m = eventViewHolder.tvTagsValue.getMovementMethod();
				if ((m == null) || !(m instanceof LinkMovementMethod)) {
					if (eventViewHolder.tvTagsValue.getLinksClickable()) {
						eventViewHolder.tvTagsValue.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
				eventViewHolder.layTags.setVisibility(View.VISIBLE);
			}
			
			eventViewHolder.tvTagsValue.setTag(obj);
		
			eventViewHolder.avatarIV
					.setImageResource(R.drawable.img_avatar);
			imageLoader.displayImage(posterPic,
					eventViewHolder.avatarIV, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								((ImageView) view)
										.setImageBitmap(loadedImage);
							} else {
								((ImageView) view)
										.setImageResource(R.drawable.img_avatar);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
					
			eventViewHolder.firstImageBlock.setVisibility((isImage||isMedia)?View.VISIBLE:View.GONE);
			
			if (isImage) {
				eventViewHolder.firstImagePB.setVisibility(View.VISIBLE);
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				// The play icon is hidden for pictures. Only the media branch shows it, and only
				// after the thumbnail has loaded.
				eventViewHolder.imgPlayVideo.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				imageView.setTag(firstImage);
				
				imageLoader.displayImage(firstImage, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
					}
				});
			} else if (isMedia) {
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				ImageView imgPlay = eventViewHolder.imgPlayVideo;
				imgPlay.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				// preview picture: YouTube thumbnail or the bundled Vimeo image
				String media;
				if (obj.has("mediaFirst")) {
					media = obj.getString("mediaFirst");
				} else {
					media = obj.getString("media");
					if (media.contains("youtube.com/embed/"))
					{
						String imageMeida = "http://img.youtube.com/vi/";
						int s  = media.indexOf("youtube.com/embed/")+"youtube.com/embed/".length();
						int e = media.indexOf("?",s);
						String youtubeId = media.substring(s, e);
						media = imageMeida+youtubeId+"/0.jpg";
						Utils.log("IMAGE_DEFAULT", media);
						obj.put("mediaFirst", media);
					} else if (media.contains("vimeo")) {
						media = "drawable://" + R.drawable.img_video_vimeo;
						
						Utils.log("IMAGE_DEFAULT", media);
						obj.put("mediaFirst", media);
					}
				}
				// The play icon carries the raw media string, not the preview, because
				// mPlayMediaClick parses the embed or vimeo form.
				eventViewHolder.imgPlayVideo.setTag(obj.getString("media"));
				
				imageLoader.displayImage(media, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
						// A failed thumbnail leaves the play icon hidden, so no play control shows
						// without a preview.
						imgPlay.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
						imgPlay.setVisibility(View.VISIBLE);
					}
				});
			}
			
			eventViewHolder.shareTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LJLog.log(obj.toString());
					String shareUrl = "";
					String journalurl = obj.getString("journalurl");
					// A journalurl without ".html" gets "/" + ditemid + ".html" appended: a
					// journal URL ending in /user with ditemid 123 becomes .../user/123.html.
					if (!journalurl.contains(".html")) {
						shareUrl = obj.getString("journalurl")
								+ "/" + obj.getString("ditemid")
								+ ".html";
					} else {
						shareUrl = obj.getString("journalurl");
					}
					LJLog.log("Share : " + shareUrl);
					showDialogShare(mContext, obj.get("subjectTitle")
							+ "", shareUrl);
				}
			});
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		return eventViewHolder;
	}

	/**
	 * Show Detail item for Top Journal All
	 */
	
	public View createViewForJournalTopAll(View rowView, ViewGroup parent, final JSONObject obj) {
		
		EventViewHolder eventViewHolder = null;
		boolean isCanComment = false;
		int replyCount = 0;
		
		try {
			if (rowView != null) {
				eventViewHolder = (EventViewHolder) rowView;
			} else {
				eventViewHolder = new EventViewHolder(mContext);
			}
			
			if (obj.has("allowComment")) {
				isCanComment = obj.getBoolean("allowComment");
				if (obj.has("replyCount")) {
					replyCount = obj.getInt("replyCount");
				} 
				
			} else {				
				// comments_allowed is read without a check on the first bind, and reply_count,
				// when present, gives the count.
				boolean allowCommentInt = obj.getInt("comments_allowed") == 1;
				if (obj.has("reply_count")) {
					replyCount = obj.getInt("reply_count");
				} else {
					replyCount = 0;
				}
				isCanComment = allowCommentInt;
				
				obj.put("allowComment", isCanComment);
				obj.put("replyCount", replyCount);
			}
			
			eventViewHolder.commentsCountTV.setText(replyCount>0?replyCount+"":"0");
			eventViewHolder.commentsBlock.setVisibility(View.VISIBLE);
			eventViewHolder.addCommentBlock.setVisibility(isCanComment?View.VISIBLE:View.GONE);

			String textFeed = "";
			String firstImage = "";
			obj.has("firstImage");
			if (obj.has("textForFeed")) {
				textFeed = obj.getString("textForFeed");
				firstImage = obj.getString("firstImage");
			} else {
				String bodyFeed = obj.get("body") + "";
				textFeed = Utils.parseHtmlLinkFeed(bodyFeed,mContext);

				// image_size 0 or 1 takes the picture from the body text; any other value uses
				// image_url from the server.
				int image_size = Integer.parseInt(obj.get("image_size")+"");
				if (image_size == 0 || image_size == 1) {
					firstImage = Utils.findFirstImageUrl(textFeed);
				} else {
					firstImage = obj.getString("image_url");
				}
				
				
				textFeed = getTextForFeed(textFeed.replaceAll(
						"<img.+?>", "").replaceAll("\n", "<br>"));

				obj.put("textForFeed", textFeed);
				obj.put("bodyFeed", obj.get("body") + "");
				obj.put("firstImage", firstImage);
			}
			

			// For these feeds media is read as the server sends it, not parsed from the body.
			String firstMedia = obj.getString("media");
			boolean isImage = !Utils.isStringEmpty(firstImage);
			boolean isMedia = !Utils.isStringEmpty(firstMedia);

			eventViewHolder.captionTV.setTag(obj);
			eventViewHolder.descriptionTV.setTag(obj);
			eventViewHolder.commentsButton.setTag(obj);
			eventViewHolder.addCommentButton.setTag(obj);
			eventViewHolder.shareTV.setTag(obj);
			eventViewHolder.firstImageBlock.setTag(obj);

			eventViewHolder.feedOption.setTag(obj);
			eventViewHolder.feedOption.setVisibility(View.INVISIBLE);

			String subjectTitle = "";
			if (obj.has("subjectTitle")) {
				subjectTitle = obj.getString("subjectTitle");
			} else {
				String subject_temp = "";
				if (obj.has("subject")) {
					subject_temp = obj.get("subject") + "";
				}
				if (Utils.isStringEmpty(subject_temp)) {
					subject_temp = mContext.getString(R.string.no_subject);
				}
				subjectTitle = Html.fromHtml(subject_temp).toString();
				obj.put("subjectTitle", subjectTitle);
			}
			eventViewHolder.captionTV.setText(subjectTitle);
			
			eventViewHolder.descriptionTV.setMaxLines((isImage||isMedia)?3:13);
			eventViewHolder.descriptionTV.setText(Utils.getSpanFromHtml(mContext, textFeed));

			String datetimePost = "";
			if (obj.has("datetimePost")) {
				datetimePost = obj.getString("datetimePost");
			} else {
				if (obj.get("timestamp") != null) {
					datetimePost = Utils.formatDate(mContext, obj.getLong("timestamp"));
				}
				obj.put("datetimePost", datetimePost);
			}
			eventViewHolder.dateTV.setText(datetimePost);

			String posterName;
			String communityName;
			String posterPic;
			int posterId;
			int communityId;
			if (obj.has("communityName")) {
				posterName = obj.getString("posterName");
				posterPic = obj.getString("posterPic");
				communityName = obj.getString("communityName");
			} else {
				// A community row with a poster array names its author as poster[0] with poster_id
				// and the community as ljuser[0] with journal_id. Without that array the journal
				// itself is both poster and community.
				if (obj.getInt("is_community") == 1) {
					if (obj.has("poster")) {
						JSONObject poster = obj.getJSONArray("poster").getJSONObject(0);
						JSONObject ljuser = obj.getJSONArray("ljuser").getJSONObject(0);
						
				        posterId = obj.getInt("poster_id");
				        posterName = poster.getString("username");
				        if (obj.has("userpic")) {
				        	posterPic = obj.getString("userpic");
						} else {
							posterPic = "";
						}
						communityId = obj.getInt("journal_id");
				        communityName = ljuser.getString("username");						
					} else {
				        posterId = obj.getInt("journal_id");
						JSONObject ljuser = obj.getJSONArray("ljuser").getJSONObject(0);
				        posterName = ljuser.getString("username");
						if (obj.has("userpic")) {
				        	posterPic = obj.getString("userpic");
						} else {
							posterPic = "";
						}
						communityId = posterId;
				        communityName = posterName;						
					}
				} else {
					// A personal journal: ljuser[0] is the poster, with no community.
					posterId = obj.getInt("journal_id");
					JSONObject ljuser = obj.getJSONArray("ljuser").getJSONObject(0);
					posterName = ljuser.getString("username");
					if (obj.has("userpic")) {
						posterPic = obj.getString("userpic");
					} else {
						posterPic = "";
					}
					communityId = 0;
					communityName = "";
				}
				int postId = obj.getInt("post_id");

				obj.put("postId", postId);
				obj.put("posterId", posterId);
				obj.put("posterName", posterName);
				obj.put("posterPic", posterPic);
				obj.put("communityId", communityId);
				obj.put("communityName", communityName);
			}
						
			
			// Community rows show the community name in the user line. The posted-to line is
			// always hidden in this builder.
			if (obj.getInt("is_community") == 1) {
				eventViewHolder.userNameTV.setText(communityName);
			} else {
				eventViewHolder.userNameTV.setText(posterName);
			}
			
			eventViewHolder.userNameTV.setTag(obj);
			
			eventViewHolder.avatarIV.setTag(obj);
			eventViewHolder.postedTo.setVisibility(View.GONE);
			eventViewHolder.communityName.setVisibility(View.GONE);
			eventViewHolder.communityName.setTag(obj);

			eventViewHolder.avatarIV.setImageResource(R.drawable.img_avatar);
			imageLoader.displayImage(posterPic, eventViewHolder.avatarIV, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							} else {
								((ImageView) view)
										.setImageResource(R.drawable.img_avatar);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			eventViewHolder.firstImageBlock.setVisibility((isImage||isMedia) ? View.VISIBLE : View.GONE);
			
			if (isImage) {
				eventViewHolder.firstImagePB.setVisibility(View.VISIBLE);
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				eventViewHolder.imgPlayVideo.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				imageView.setTag(firstImage);
				
				imageLoader.displayImage(firstImage, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
					}
				});
			} else if (isMedia) {
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				ImageView imgPlay = eventViewHolder.imgPlayVideo;
				imgPlay.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				// preview picture: YouTube thumbnail or the bundled Vimeo image
				String media;
				if (obj.has("mediaFirst")) {
					media = obj.getString("mediaFirst");
				} else {
					media = obj.getString("media");
					if (media.contains("youtube.com/embed/"))
					{
						String imageMeida = "http://img.youtube.com/vi/";
						int s  = media.indexOf("youtube.com/embed/")+"youtube.com/embed/".length();
						int e = media.indexOf("?",s);
						String youtubeId = media.substring(s, e);
						media = imageMeida+youtubeId+"/0.jpg";
						
						Utils.log("IMAGE_DEFAULT", media);
						Utils.log("MEDIA_RETURN", media);
						obj.put("mediaFirst", media);
					} else if (media.contains("vimeo")) {
						media = "drawable://" + R.drawable.img_video_vimeo;
						
						Utils.log("MEDIA_RETURN", media);
						obj.put("mediaFirst", media);
					}
				}
				eventViewHolder.imgPlayVideo.setTag(obj.getString("media"));
				
				imageLoader.displayImage(media, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
						imgPlay.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
						imgPlay.setVisibility(View.VISIBLE);
					}
				});
			}
			
			// Shares the raw subject and post_url.
			eventViewHolder.shareTV
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LJLog.log(obj.toString());
							showDialogShare(mContext, obj.getString("subject"),
									obj.getString("post_url"));
						}
					});
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return eventViewHolder;
	}

	/**
	 * Show Detail item for Journal Top User
	 */
	
	public View createViewForJournalTopUser(View rowView, ViewGroup parent, final JSONObject obj) {
		EventViewHolder eventViewHolder = null;
		boolean isCanComment = false;
		int replyCount = 0;
		try {
			if (rowView != null) {
				eventViewHolder = (EventViewHolder) rowView;
			} else {
				eventViewHolder = new EventViewHolder(mContext);
			}
			
			if (obj.has("allowComment")) {
				isCanComment = obj.getBoolean("allowComment");
				if (obj.has("replyCount")) {
					replyCount = obj.getInt("replyCount");
				} 
				
			} else {				
				// can_comment must equal 1. A missing key means no commenting.
				boolean allowCommentInt = obj.has("can_comment")? obj.getInt("can_comment") == 1 : false;
				if (obj.has("reply_count")) {
					replyCount = obj.getInt("reply_count");
				} else {
					replyCount = 0;
				}
				isCanComment = allowCommentInt;
				
				obj.put("allowComment", isCanComment);
				obj.put("replyCount", replyCount);
			}
			
			eventViewHolder.commentsCountTV.setText(replyCount>0?replyCount+"":"0");
			eventViewHolder.commentsBlock.setVisibility(View.VISIBLE);
			eventViewHolder.addCommentBlock.setVisibility(isCanComment?View.VISIBLE:View.GONE);

			// first image
			String firstImage = "";
			String textFeed = "";
			if (obj.has("textForFeed")) {
				textFeed = obj.getString("textForFeed");
				firstImage = obj.getString("firstImage");
			} else {
				// The body comes from event; the first picture is found before the img tags are
				// stripped.
				String bodyFeed = obj.get("event") + "";
				textFeed = Utils.parseHtmlLinkFeed(bodyFeed,mContext);

				firstImage = Utils.findFirstImageUrl(textFeed);
				
				textFeed = getTextForFeed(textFeed.replaceAll(
						"<img.+?>", "").replaceAll("\n", "<br>"));
				obj.put("textForFeed", textFeed);
				obj.put("bodyFeed", obj.get("event") + "");
				obj.put("firstImage", firstImage);
			}

			boolean isImage = !Utils.isStringEmpty(firstImage);

			eventViewHolder.captionTV.setTag(obj);
			eventViewHolder.descriptionTV.setTag(obj);
			eventViewHolder.commentsButton.setTag(obj);
			eventViewHolder.addCommentButton.setTag(obj);
			eventViewHolder.shareTV.setTag(obj);
			eventViewHolder.firstImageBlock.setTag(obj);
			eventViewHolder.feedOption.setTag(obj);

			// Single-journal and single-community rows never offer the options menu.
			eventViewHolder.feedOption.setVisibility(View.INVISIBLE);

			String subject = "";
			if (obj.has("subjectTitle")) {
				subject = obj.getString("subjectTitle");
			} else {
				String subject_temp = "";
				if (obj.has("subject")) {
					subject_temp = obj.get("subject") + "";
				}
				if (Utils.isStringEmpty(subject_temp)) {
					subject_temp = mContext.getString(R.string.no_subject);
				}
				subject = Html.fromHtml(subject_temp).toString();

				obj.put("subjectTitle", subject);
			}
			eventViewHolder.captionTV.setText(subject);

			eventViewHolder.descriptionTV.setMaxLines(isImage ? 3 : 13);
			eventViewHolder.descriptionTV
					.setText(Utils.getSpanFromHtml(mContext, textFeed));

			String datetimePost = "";
			if (obj.has("datetimePost")) {
				datetimePost = obj.getString("datetimePost");
			} else {
				// The date comes from event_timestamp.
				datetimePost = Utils.formatDate(mContext, obj.getLong("event_timestamp"));
				obj.put("datetimePost", datetimePost);
			}

			eventViewHolder.dateTV.setText(datetimePost);

			String posterName;
			String posterPic;
			String communityName;
			int posterId;
			int communityId;
			if (obj.has("communityName")) {
				posterName = obj.getString("posterName");
				communityName = obj.getString("communityName");
				posterPic =  obj.get("posterPic")+"";
			} else {
				// objectUser decides the roles. In a personal journal every post is by that user
				// (journal_id, username, img). In a community the row names the poster
				// (identity_display over poster, poster_id, poster_userpic_url) and objectUser
				// names the community.
				if (!objectUser.getBoolean("isCommunities")) {
					posterId = Integer.parseInt(objectUser.get("journal_id") + "");
					posterName = objectUser.getString("username");
					if (objectUser.has("img")) {
						posterPic = objectUser.getString("img");
					} else {
						posterPic = "";
					}
					communityId = 0;
					communityName = "";
				} else {
					
					if ( obj.has("identity_display")) {
						posterName = obj.get("identity_display") + "";
					} else {
						posterName = obj.get("poster") + "";
					}
					posterId = Integer.parseInt(obj.get("poster_id") + "");
					if (obj.has("poster_userpic_url")) {
						posterPic = obj.get("poster_userpic_url") + "";	
					} else {
						posterPic = "";
					}
					communityId = Integer.parseInt(objectUser.get("journal_id") + "");
					communityName = objectUser.getString("username");
				}

				int postId = obj.getInt("ditemid");
				obj.put("postId", postId);
				obj.put("posterId", posterId);
				obj.put("posterName", posterName);
				obj.put("posterPic", posterPic);
				obj.put("communityId", communityId);
				obj.put("communityName", communityName);

			}
			
			eventViewHolder.userNameTV.setText(posterName);
			eventViewHolder.userNameTV.setTag(obj);
			
			eventViewHolder.avatarIV.setTag(obj);
			
			// The posted-to line shows whenever there is a community name.
			if (Utils.isStringEmpty(communityName)) {
				eventViewHolder.postedTo.setVisibility(View.GONE);
				eventViewHolder.communityName.setVisibility(View.GONE);
			} else {
				eventViewHolder.postedTo.setVisibility(View.VISIBLE);
				eventViewHolder.communityName.setVisibility(View.VISIBLE);
				eventViewHolder.communityName.setText(communityName);	
			}
			
			eventViewHolder.communityName.setTag(obj);

			eventViewHolder.avatarIV.setImageResource(R.drawable.img_avatar);
			imageLoader.displayImage(posterPic, eventViewHolder.avatarIV, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							} else {
								((ImageView) view)
										.setImageResource(R.drawable.img_avatar);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			eventViewHolder.firstImageBlock.setVisibility(isImage ? View.VISIBLE : View.GONE);
			
			if (isImage) {
				eventViewHolder.firstImagePB.setVisibility(View.VISIBLE);
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				eventViewHolder.imgPlayVideo.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				imageView.setTag(firstImage);
				
				imageLoader.displayImage(firstImage, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);		
						loadingBg.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
					}
				});
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}

		return eventViewHolder;
	}

	/**
	 * Show Detail item for ANOTHER_PROFILE
	 */
	
	public View createViewForAnotherProfile(View rowView, ViewGroup parent, final JSONObject obj) {
		EventViewHolder eventViewHolder = null;
		boolean isCanComment = false;
		int replyCount = 0;
		try {
			if (rowView != null) {
				eventViewHolder = (EventViewHolder) rowView;
			} else {
				eventViewHolder = new EventViewHolder(mContext);
			}
			
			if (obj.has("allowComment")) {
				isCanComment = obj.getBoolean("allowComment");
				if (obj.has("replyCount")) {
					replyCount = obj.getInt("replyCount");
				} 
				
			} else {				
				// can_comment must equal 1. A missing key means no commenting.
				boolean allowCommentInt = obj.has("can_comment")? obj.getInt("can_comment") == 1 : false;
				if (obj.has("reply_count")) {
					replyCount = obj.getInt("reply_count");
				} else {
					replyCount = 0;
				}
				isCanComment = allowCommentInt;
				
				obj.put("allowComment", isCanComment);
				obj.put("replyCount", replyCount);
			}
			
			eventViewHolder.commentsCountTV.setText(replyCount>0?replyCount+"":"0");
			eventViewHolder.commentsBlock.setVisibility(View.VISIBLE);
			eventViewHolder.addCommentBlock.setVisibility(isCanComment?View.VISIBLE:View.GONE);
			
			// first image and first media
			String firstImage = "";
			String textFeed = "";
			if (obj.has("textForFeed")) {
				textFeed = obj.getString("textForFeed");
				firstImage = obj.getString("firstImage");
			} else {
				String bodyFeed = obj.get("event") + "";
				textFeed = Utils.parseHtmlLinkFeed(bodyFeed,mContext);
				
				firstImage = Utils.findFirstImageUrl(textFeed);
				
				textFeed = getTextForFeed(textFeed.replaceAll(
						"<img.+?>", "").replaceAll("\n", "<br>"));
				obj.put("textForFeed", textFeed);
				obj.put("bodyFeed", obj.get("event") + "");
				obj.put("firstImage", firstImage);
			}
			
			String firstMedia = "";
			
			// youtube
			String event_raw = obj.getString("event");
			
			boolean isYoutube = event_raw.contains("lj-embed") && event_raw.contains("source=\"youtube\"");
			boolean isVimeo = event_raw.contains("lj-embed") && event_raw.contains("source=\"vimeo\"");
			
			// when both are embedded, the one that comes first wins
			if (isYoutube && isVimeo) {
				int idx = event_raw.indexOf("source=\"vimeo\"");
				int idy = event_raw.indexOf("source=\"youtube\"");
				if (idx < idy) {
					isYoutube = false;
				}
			}
			
			if (isYoutube) {
				if (event_raw.contains("watch?v=") && event_raw.indexOf("&amp;list=", event_raw.indexOf("watch?v=")) > -1) {
					int s = event_raw.indexOf("watch?v=") + "watch?v=".length();
					int e = event_raw.indexOf("&amp;list=", s);
					String sub = event_raw.substring(s, e);

					firstMedia = "<iframe width=\"560\" height=\"315\" src=\"//http://www.youtube.com/embed/"
							+ sub
							+ "?wmode=opaque\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>";

				} else {
					int s = event_raw.indexOf("vid=\"") + "vid=\"".length();
					String sub = event_raw.substring(s, s+15);
					int e = sub.lastIndexOf("\"");
					
					firstMedia = "<iframe width=\"560\" height=\"315\" src=\"//http://www.youtube.com/embed/"
							+ sub.substring(0, e)
							+ "?wmode=opaque\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>";
				}
				obj.put("media", firstMedia);
			} 
			else if (isVimeo) {
				int s = event_raw.indexOf("vid=\"") + "vid=\"".length();
				String sub = event_raw.substring(s, s+10);
				int e = sub.lastIndexOf("\"");
				
				firstMedia = "vimeo:"
						+ sub.substring(0, e);
				obj.put("media", firstMedia);
			}
			
			boolean isMedia =!Utils.isStringEmpty(firstMedia);
			boolean isImage = !Utils.isStringEmpty(firstImage);
			
			eventViewHolder.captionTV.setTag(obj);
			eventViewHolder.descriptionTV.setTag(obj);
			eventViewHolder.commentsButton.setTag(obj);
			eventViewHolder.addCommentButton.setTag(obj);
			eventViewHolder.shareTV.setTag(obj);
			eventViewHolder.firstImageBlock.setTag(obj);
			eventViewHolder.feedOption.setTag(obj);
			
			String subject = "";
			if (obj.has("subjectTitle")) {
				subject = obj.getString("subjectTitle");
			} else {
				String subject_temp = "";
				if (obj.has("subject")) {
					subject_temp = obj.get("subject") + "";
				}
				if (Utils.isStringEmpty(subject_temp)) {
					subject_temp = mContext
							.getString(R.string.no_subject);
				}
				subject = Html.fromHtml(subject_temp).toString();
				obj.put("subjectTitle", subject);
			}
			eventViewHolder.captionTV.setText(subject);

			String datetimePost = "";
			if (obj.has("datetimePost")) {
				datetimePost = obj.getString("datetimePost");
			} else {
				// logtime is a GMT date string, and the division turns milliseconds into the
				// seconds formatDate takes: "1970-01-01 00:01:40" gives 100000 ms, so 100 is
				// passed.
				Date date = Utils.convertStringToDate(obj.getString("logtime"), "yyyy-MM-dd HH:mm:ss",
						TimeZone.getTimeZone("GMT+00:00"));
				datetimePost = Utils.formatDate(mContext, date.getTime()/1000);
				obj.put("datetimePost", datetimePost);
			}
			eventViewHolder.dateTV.setText(datetimePost);
			
			eventViewHolder.descriptionTV.setMaxLines((isImage||isMedia)?3:13);
			eventViewHolder.descriptionTV.setText(Utils.getSpanFromHtml(mContext, textFeed));

			// Throws when setUser was never called, and the catch then leaves the row half-filled.
			boolean isCommunities = objectUser.getBoolean("isCommunities");
			int reposterId = 0;
			String posterType = "";
			String posterIdentityName = "";
			String posterName;
			String posterPic;
			String communityName;
			String reposterName = "";
			int posterId;
			// posterId marks a row this builder has already normalized.
			if (obj.has("posterId")) {
				obj.getInt("postId");

				posterId = obj.getInt("posterId");
				posterName = obj.getString("posterName");
				posterPic = obj.getString("posterPic");
				communityName = obj.getString("communityName");
				reposterName = obj.getString("reposterName");

			} else {
				int postId;
				int communityId;

				if (!isCommunities) {
					// In a personal profile, a row without repostername is the user's own post:
					// the profile user is the poster, and the avatar comes from getPostAvatar or,
					// if that is empty, the profile's userpic.
					if (!obj.has("repostername")) {
						postId = Integer.parseInt(obj.get("ditemid") + "");
						posterId = Integer
								.parseInt(objectUser.get("userid") + "");
						posterName = objectUser.getString("username");
						String postAvatar = getPostAvatar(obj, objectUser.get("userid")+"");
						if (TextUtils.isEmpty(postAvatar)) {
							if (objectUser.has("userpic")) {
								posterPic = objectUser.getString("userpic");
							} else {
								posterPic = "";
							}
						} else {
							posterPic = postAvatar;
						}
						reposterName = "";
					} else {
						// A repost keeps its original author (ownerid, journalname,
						// poster_userpic_url) as the poster. The profile user becomes the
						// reposter, and repost_ditemid is the id.
						postId = Integer.parseInt(obj.get("repost_ditemid") + "");
						posterId = Integer.parseInt(obj.get("ownerid")+"");
						posterName = obj.getString("journalname");
						posterPic = obj.getString("poster_userpic_url");
						reposterName = obj.get("repostername") + "";
						reposterId = Integer.parseInt(objectUser.get("userid") + "");
					}
					
					String journalName;
					if (obj.has("journalname")) {
						journalName = obj.get("journalname") + "";
					} else {
						journalName = "";
					}
					String postername;
					if (obj.has("postername")) {
						postername = obj.get("postername") + "";
					} else {
						postername = "";
					}
					// When journalname equals postername the post sits in the poster's own
					// journal. Otherwise it shows as posted to journalname, with journalid when
					// present, else 0.
					if (Utils.isStringsEquals(journalName, postername)) {
						communityId = 0;
						communityName = "";
					} else {
						communityName = journalName;
						if (obj.has("journalid")) {
							communityId = Integer.parseInt(obj.get("journalid") + "");							
						} else {
							communityId = 0;
						}
					}

				} else {
					// In a community profile the row names the poster, and the profile itself is
					// the community.
					postId = Integer.parseInt(obj.get("ditemid") + "");
					posterId = obj.getInt("poster_id");
					
					// With identity_type present, the visible name is identity_display, the raw
					// poster goes into posterIdentityName and posterType becomes "I", which
					// onUserClick checks.
					if (obj.has("identity_type")) {
						posterName = obj.getString("identity_display");
						posterIdentityName = obj.getString("poster");
						posterType = "I";
					} else {
						posterIdentityName = "";
						posterName = obj.getString("poster");
						posterType = "";
					}
					if (obj.has("poster_userpic_url")) {
						posterPic = obj.get("poster_userpic_url") + "";
					} else {
						posterPic = "";
					}
					communityId = Integer.parseInt(objectUser.get("userid")+"");
					communityName = objectUser.get("username")+"";
					if (obj.has("repostername")) {
						reposterName = obj.getString("repostername");
					} else {
						reposterName = "";
					}
				}
				obj.put("postId", postId);
				obj.put("posterId", posterId);
				obj.put("posterName", posterName);
				obj.put("posterPic", posterPic);
				obj.put("communityId", communityId);
				obj.put("communityName", communityName);
				obj.put("isCommunities", isCommunities);
				obj.put("reposterName", reposterName);
				obj.put("posterType", posterType);
				obj.put("posterIdentityName", posterIdentityName);
				obj.put("reposterId", reposterId);
			}
			
			eventViewHolder.userNameTV.setText(posterName);

			if (Utils.isStringEmpty(communityName) && Utils.isStringEmpty(reposterName)) {
				eventViewHolder.postedTo.setVisibility(View.GONE);
				eventViewHolder.communityName.setVisibility(View.GONE);
			} else {
				String temp = "";
				if (!Utils.isStringEmpty(communityName)) {
					temp = mContext.getString(R.string.posted_to);
					eventViewHolder.postedTo.setText(temp);
					eventViewHolder.communityName.setText(communityName);
				} else {
					temp = mContext.getString(R.string.reposted_by);
					eventViewHolder.postedTo.setText(temp);
					eventViewHolder.communityName.setText(reposterName);
				}
				eventViewHolder.postedTo.setVisibility(View.VISIBLE);
				eventViewHolder.communityName.setVisibility(View.VISIBLE);
			}
			
			eventViewHolder.communityName.setTag(obj);
			eventViewHolder.userNameTV.setTag(obj);
			eventViewHolder.avatarIV.setTag(obj);

			
			// The options button shows for posts by ownerId when showFeedOption is on, and for
			// posts by userLoginId in any case. Example: ownerId 5, userLoginId 7, showFeedOption
			// off gives the button only on posts by 7.
			if (showFeedOption && posterId == ownerId) {
				eventViewHolder.feedOption.setVisibility(View.VISIBLE);
			} else if (posterId == userLoginId) {
				eventViewHolder.feedOption.setVisibility(View.VISIBLE);
			} else {
				eventViewHolder.feedOption.setVisibility(View.INVISIBLE);
			}
		
			eventViewHolder.avatarIV.setImageResource(R.drawable.img_avatar);
			imageLoader.displayImage(posterPic, eventViewHolder.avatarIV, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(loadedImage);
							} else {
								((ImageView) view).setImageResource(R.drawable.img_avatar);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			
			String tagsList = "";
			if (obj.has("tagsList")) {
				tagsList = obj.getString("tagsList");
			} else {
				if (obj.has("props")) {
					JSONObject jsonProps = obj.getJSONObject("props");
					if (jsonProps.has("taglist")) {
						tagsList = jsonProps.getString("taglist");
					}
				}
				obj.put("tagsList", tagsList);
				
			}
			if (Utils.isStringEmpty(tagsList)) {
				eventViewHolder.layTags.setVisibility(View.GONE);
			} else {
				eventViewHolder.tvTagsValue.gatherLinksForText(tagsList);
				MovementMethod m = eventViewHolder.tvTagsValue.getMovementMethod();
				if ((m == null) || !(m instanceof LinkMovementMethod)) {
					if (eventViewHolder.tvTagsValue.getLinksClickable()) {
						eventViewHolder.tvTagsValue.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
				eventViewHolder.layTags.setVisibility(View.VISIBLE);
			}
			
			eventViewHolder.tvTagsValue.setTag(obj);
			
			eventViewHolder.firstImageBlock.setVisibility((isImage||isMedia) ? View.VISIBLE : View.GONE);
			
			if (isImage) {
				eventViewHolder.firstImagePB.setVisibility(View.VISIBLE);
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				eventViewHolder.imgPlayVideo.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				imageView.setTag(firstImage);
				
				imageLoader.displayImage(firstImage, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
					}
				});
			} else if (isMedia) {
				ProgressBar progressBar = eventViewHolder.firstImagePB;
				progressBar.setVisibility(View.VISIBLE);
				
				ImageView imageView = eventViewHolder.firstImageIV;
				ImageView loadingBg = eventViewHolder.firstimageLoadingBg;
				ImageView imgPlay = eventViewHolder.imgPlayVideo;
				imgPlay.setVisibility(View.GONE);
				loadingBg.setVisibility(View.VISIBLE);
				// preview picture: YouTube thumbnail or the bundled Vimeo image
				String media;
				if (obj.has("mediaFirst")) {
					media = obj.getString("mediaFirst");
				} else {
					media = obj.getString("media");
					if (media.contains("youtube.com/embed/"))
					{
						String imageMeida = "http://img.youtube.com/vi/";
						int s  = media.indexOf("youtube.com/embed/")+"youtube.com/embed/".length();
						int e = media.indexOf("?",s);
						String youtubeId = media.substring(s, e);
						media = imageMeida+youtubeId+"/0.jpg";
						
						Utils.log("IMAGE_DEFAULT", media);
						obj.put("mediaFirst", media);
					} else if (media.contains("vimeo")) {
						media = "drawable://" + R.drawable.img_video_vimeo;
						
						Utils.log("IMAGE_DEFAULT", media);
						obj.put("mediaFirst", media);
					}
				}
				eventViewHolder.imgPlayVideo.setTag(obj.getString("media"));
				
				imageLoader.displayImage(media, imageView, optionsForFeed, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						loadingBg.setVisibility(View.GONE);
						imgPlay.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);	
						loadingBg.setVisibility(View.GONE);
						imgPlay.setVisibility(View.VISIBLE);
					}
				});
			}
			
			eventViewHolder.shareTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LJLog.log(obj.toString());
					// The shared title is the raw subject, or empty when the row has none.
					String share = obj.has("subject")?obj.getString("subject")+"":"";
					showDialogShare(mContext, share,
							obj.getString("url"));
				}
			});
		} catch (Exception e) {
			LJLog.log(e);
		}

		return eventViewHolder;
	}

	/**
	 * Userpic url chosen for the post through its picture keyword, or empty.
	 */
	private String getPostAvatar(JSONObject postObj, String userID) {
		// A picture_keyword such as "pic#123" becomes 123. Digits alone build the userpic address
		// from that number and the user id; anything else returns empty, so the caller falls back
		// to the profile's userpic.
		String avatarUrl = "";
		if (postObj.has("props")) {
			JSONObject props = postObj.getJSONObject("props");
			if (props.has("picture_keyword")) {
				String imageId = props.getString("picture_keyword");
				imageId = imageId.replace("pic#", "");
				if (TextUtils.isDigitsOnly(imageId) ) {
					avatarUrl = "http://l-userpic.galrirex.com/"+imageId+"/"+userID;
				}
			}
		}
		return avatarUrl;
	}

	/**
	 * Rewrite class holder view.
	 */

	private class EventViewHolder extends LinearLayout {

        /**
         * The row view is itself the holder: the layout is inflated into this LinearLayout, and
         * getView's convertView is cast straight back to it.
         */
        TextView captionTV;
        TextView descriptionTV;
        ImageView avatarIV;
        ImageView feedOption;
        
        Button commentsButton;
        Button addCommentButton;  
        TextView commentsCountTV;
        
        TextView dateTV;
        FrameLayout shareTV;
        
        TextView userNameTV;
        TextView postedTo;
        TextView communityName;  
        
        View firstImageBlock;
        ImageView firstImageIV;
        ProgressBar firstImagePB;
        ImageView firstimageLoadingBg;
        ImageView imgPlayVideo;
        
        View commentsBlock;
        View addCommentBlock;
        
        LinearLayout layTags;
        TextView tvTagsKey;
        ClickLinkTextView tvTagsValue;

		/**
		 * Listeners are attached once here and shared by all rows. What they act on comes from the
		 * tags each builder sets on every bind.
		 */
		public EventViewHolder(Context context) {
			super(context);
			// Inflation uses the adapter's mContext rather than the argument; every builder passes
			// mContext, so both are the same context.
			LayoutInflater inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_item_feeds,this,true);
			
			captionTV = (TextView) findViewById(R.id.caption_textview);
			captionTV.setOnClickListener(onPostClick);
			
			descriptionTV = (TextView) findViewById(R.id.description_textview);
			descriptionTV.setOnClickListener(onPostClick);
			avatarIV = (ImageView) findViewById(R.id.avatar_imageview);
			avatarIV.setOnClickListener(onUserClick);
			feedOption = (ImageView) findViewById(R.id.options_button_iv);
			// The options listener is set on every row; the builders only change the button's
			// visibility.
			feedOption.setOnClickListener(onFeedOptionClick);
			
			commentsButton = (Button) findViewById(R.id.comments_button);
			commentsButton.setOnClickListener(onCommentsClick);
			addCommentButton = (Button) findViewById(R.id.add_comment_button);
			addCommentButton.setOnClickListener(onAddCommentClick);
			commentsCountTV = (TextView) findViewById(R.id.comments_count_textview);
			
			dateTV = (TextView) findViewById(R.id.date_textview);
			// No listener is set here, because each builder sets the share listener per bind to
			// capture its row object.
			shareTV = (FrameLayout) findViewById(R.id.share_textview);
			
			userNameTV = (TextView) findViewById(R.id.username_textview);
			userNameTV.setOnClickListener(onUserClick);
			postedTo = (TextView) findViewById(R.id.tv_posted_to);
			communityName = (TextView) findViewById(R.id.tv_community_name);
			communityName.setOnClickListener(onCommunityClick);
			
			firstImageBlock = findViewById(R.id.first_imageblock);
			// Tapping the picture block opens post details, while the play icon on top of it
			// starts the media.
			firstImageBlock.setOnClickListener(onPostClick);
			firstImageIV = (ImageView) findViewById(R.id.firstimage_imageview);
			firstImagePB = (ProgressBar) findViewById(R.id.firstimage_progressbar);
			firstimageLoadingBg = (ImageView) findViewById(R.id.firstimage_loading_bg);
		    imgPlayVideo = (ImageView)findViewById(R.id.img_play_video);
		    imgPlayVideo.setOnClickListener(mPlayMediaClick);
			
			commentsBlock = findViewById(R.id.comments_block);
			addCommentBlock = findViewById(R.id.add_comment_block);
			
			
			layTags = (LinearLayout) findViewById(R.id.lay_tags);
			tvTagsKey = (TextView) findViewById(R.id.tv_tags_key);
			tvTagsValue = (ClickLinkTextView) findViewById(R.id.tv_tag_value);
			// Link taps in the tag text reach onTagsClick, which reads the row object from this
			// view's tag.
			tvTagsValue.setOnTextLinkClickListener(onTagsClick);
		}
	}
}
