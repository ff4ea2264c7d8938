/*
 * Stores app settings and session state as key/value pairs in one private SharedPreferences file,
 * named by LIVEJOURNAL. Each static method opens that same file from the Context it is given, so
 * all callers share one store and see each other's writes. Setters write one key, except
 * setIsLogin, which writes two, and then call commit(), which writes synchronously on the calling
 * thread. Getters fall back to a fixed default when the key is absent, mostly an empty string or
 * 0. The has* methods tell an absent key apart from one that holds a value equal to that default.
 */
package com.galrirex.client.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Holds only static accessors and key constants, with no instance state; callers need a Context
 * for every call.
 */
public class LJSharedPreference {

	/**
	 * Name of the preferences file that every method opens; changing it points all accessors at a
	 * new, empty store.
	 */
	static final String LIVEJOURNAL = "livejournal";
	/**
	 * The constants are package-private, and their string values, not their Java names, are the
	 * keys on disk.
	 */
	static final String MENU_GROUP = "menu_group";
	static final String IS_LOGIN = "isLogin";
	static final String TIME_LOGIN = "time_login";
	static final String USERNAME = "username";
	static final String PASSWORD = "password";
	/**
	 * The key on disk is this literal string, so changing the literal leaves previously saved
	 * tokens under the old key, and getAccessToken would return "" after an upgrade.
	 */
	static final String ACCESS_TOKEN = "acces_token";
	static final String TEMP_GROUP = "temp_group";
	static final String FAVORITE_GROUP = "favorite_group";
	static final String USER_INFO = "user_info";
	static final String COUNTRY = "country";
	static final String TEMP_FRIEND = "temp_friend";
	static final String DRAFT_MESSAGE = "draft_message";
	static final String LANGUAGE = "language";
	static final String LAST_SYNC_FRIEND_PAGES = "last_sync_friend_pages";
	static final String TOTAL_LAST_FRIEND_FEEDS = "total_last_friend_feeds";
	static final String CATEGORY_EDITORIAL = "category_editorial";
	static final String DRAFT_POST = "draft_post";
	/**
	 * The stored key is the literal value, which differs from the constant name; changing either
	 * one to match the other would orphan any delta already saved.
	 */
	static final String DELTA_TIME = "detal_time";
	static final String SHOW_MULTI_POST_FROM_THE_SAME_ACCOUNT = "show_multi_post_from_the_same_account";
	static final String COMMENT_DRAFT = "comment_draft";
	static final String LIST_USER = "list_user";
	static final String LIST_USER_CYRILLIC = "list_user_cyrillic";
	static final String LIST_USER_NONE_CYRILLIC = "list_user_none_cyrillic";
	/**
	 * The stored key uses this spelling, and the Ukraine list accessors depend on it; changing it
	 * loses any list already saved.
	 */
	static final String LIST_USER_UKARAINE = "list_user_ukaraine";
	static final String LIST_USER_CYRILLIC_COMMUNITY = "list_user_cyrillic_community";
	static final String LIST_USER_NONE_CYRILLIC_COMMUNITY = "list_user_none_cyrillic_community";
	static final String LIST_USER_UKARAINE_COMMUNITY = "list_user_ukaraine_community";

	/**
	 * These four request-time keys hold timestamps for the non-community user lists; the community
	 * variants below use separate keys, so the two sets never overwrite each other.
	 */
	static final String LAST_TIME_REQUEST = "last_time_request";
	static final String LAST_TIME_REQUEST_CYRILLIC = "last_time_request_cyrillic";
	static final String LAST_TIME_REQUEST_NONE_CYRILLIC = "last_time_request_none_cyrillic";
	static final String LAST_TIME_REQUEST_UKARAINE = "last_time_request_user_ukaraine";

	static final String LAST_TIME_REQUEST_CYRILLIC_COMMUNITY = "last_time_request_cyrillic_community";
	static final String LAST_TIME_REQUEST_NONE_CYRILLIC_COMMUNITY = "last_time_request_none_cyrillic_community";
	static final String LAST_TIME_REQUEST_UKARAINE_COMMUNITY = "last_time_request_user_ukaraine_community";

	/**
	 * Key for the first-install marker; its presence, not its value, is what hasFirsttime reports.
	 */
	static final String FIRST_INSTALL = "firsttime_install";

	/**
	 * Stores the menu group as one opaque string; passing null removes the key under the Editor
	 * contract, so getArrayGroup then returns "".
	 */
	public static void setArrayGroup(final Context mContext, String group) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(MENU_GROUP, group);
		// commit() blocks until the write reaches disk, so a read made right after this call sees
		// the new value.
		editor.commit();
	}

	/**
	 * Returns "" when nothing was ever stored, so callers cannot tell an unset group from one
	 * explicitly set to "".
	 */
	public static String getArrayGroup(final Context mContext) {
		String arrayGroup = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(MENU_GROUP, "");
		return arrayGroup;
	}

	/**
	 * Defaults to false, so a fresh install or cleared data reads as logged out.
	 */
	public static boolean isLogin(final Context mContext) {
		boolean isLogin = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getBoolean(IS_LOGIN, false);
		return isLogin;
	}

	/**
	 * Both values go into one editor and one commit, so the flag and its timestamp are written
	 * together.
	 */
	public static void setIsLogin(final Context mContext, boolean isLogin) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putBoolean(IS_LOGIN, isLogin);
		// The timestamp is refreshed on every call, including setIsLogin(false), so TIME_LOGIN
		// marks the last login-state change in milliseconds rather than the last successful login.
		editor.putLong(TIME_LOGIN, System.currentTimeMillis());
		editor.commit();

	}

	public static long getTimeLogin(final Context mContext) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		// If no login was ever recorded, the default is the current time, so now minus
		// getTimeLogin comes out near 0 instead of a huge value from a 0 default.
		return ref.getLong(TIME_LOGIN, System.currentTimeMillis());
	}

	/**
	 * Overwrites any earlier token; a null argument removes the key, and getAccessToken then
	 * returns "".
	 */
	public static void setAccessToken(final Context mContext, String accessToken) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(ACCESS_TOKEN, accessToken);
		editor.commit();
	}

	/**
	 * Returns "" when no token is stored, so callers should test for an empty string, not null.
	 */
	public static String getAccessToken(final Context mContext) {
		String username = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(ACCESS_TOKEN, "");
		return username;
	}

	/**
	 * Temporary group data kept as a single string under its own key, independent of the menu
	 * group and favorite group keys.
	 */
	public static void setTempGroup(final Context mContext, String tempGroup) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(TEMP_GROUP, tempGroup);
		editor.commit();
	}

	public static String getTempGroup(final Context mContext) {
		String username = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(TEMP_GROUP, "");
		return username;
	}

	/**
	 * Favorite groups are stored as one string; the whole value is replaced on each call, so
	 * callers must pass the full set, not a delta.
	 */
	public static void setFavoriteGroup(final Context mContext,
			String favoriteGroup) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(FAVORITE_GROUP, favoriteGroup);
		editor.commit();
	}

	public static String getFavoriteGroup(final Context mContext) {
		String username = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(FAVORITE_GROUP, "");
		return username;
	}

	/**
	 * Stores user info as a single string; its format is whatever the caller serialized.
	 */
	public static void setUserInfo(final Context mContext, String userInfo) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(USER_INFO, userInfo);
		editor.commit();
	}

	public static String getUserInfo(final Context mContext) {
		String username = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(USER_INFO, "");
		return username;
	}

	/**
	 * Any string is accepted; nothing here checks it against the "noncyr" default or any other set
	 * of values.
	 */
	public static void setCountry(final Context mContext, String country) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(COUNTRY, country);
		editor.commit();
	}

	/**
	 * Falls back to "noncyr" when unset, so an absent key and an explicit "noncyr" read the same;
	 * use hasContry to tell them apart.
	 */
	public static String getCountry(final Context mContext) {
		String country = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(COUNTRY, "noncyr");
		return country;
	}

	/**
	 * True as soon as setCountry has run, even with "noncyr" as the value; a null passed to
	 * setCountry removes the key and makes this false again.
	 */
	public static boolean hasContry(final Context mContext) {
		return mContext.getSharedPreferences(LIVEJOURNAL, Context.MODE_PRIVATE)
				.contains(COUNTRY);
	}

	/**
	 * Stores the temporary friends data as a single string that replaces the previous value.
	 */
	public static void setTempFriends(final Context mContext,
			String tempFriends) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(TEMP_FRIEND, tempFriends);
		editor.commit();
	}

	/**
	 * Returns "" when unset, despite the local variable's name.
	 */
	public static String getTempFriends(final Context mContext) {
		String country = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(TEMP_FRIEND, "");
		return country;
	}

	/**
	 * Draft message text persists across restarts until overwritten; storing "" keeps the key,
	 * while null removes it.
	 */
	public static void setDraftMessage(final Context mContext,
			String draftMessage) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(DRAFT_MESSAGE, draftMessage);
		editor.commit();
	}

	public static String getDraftMessage(final Context mContext) {
		String country = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(DRAFT_MESSAGE, "");
		return country;
	}

	/**
	 * Stores a language code string; nothing here checks it or applies it.
	 */
	public static void setLanguage(final Context mContext, String lang) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LANGUAGE, lang);
		editor.commit();
	}

	/**
	 * Returns "" when never set, which callers must treat as "no preference".
	 */
	public static String getLanguage(final Context mContext) {
		String lang = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LANGUAGE, "");
		return lang;
	}

	/**
	 * Stored as given, with no unit conversion; the getter's fallback is in seconds, so a caller
	 * that stores milliseconds would mix units with that fallback.
	 */
	public static void setLastSyncFriendPage(final Context mContext,
			long lastsync) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_SYNC_FRIEND_PAGES, lastsync);
		editor.commit();
	}

	public static long getLastSyncFriendPage(final Context mContext) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		// When unset, this returns now in seconds; for example 1,700,000,000,000 ms becomes
		// 1,700,000,000, so the first sync looks like it happened just now.
		long lastsync = ref.getLong(LAST_SYNC_FRIEND_PAGES,
				System.currentTimeMillis() / 1000);
		return lastsync;
	}

	/**
	 * Stored as an int, so counts above Integer.MAX_VALUE cannot be represented.
	 */
	public static void setTotalLastFriendFeed(final Context mContext, int total) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putInt(TOTAL_LAST_FRIEND_FEEDS, total);
		editor.commit();
	}

	/**
	 * Defaults to 0 when no total has been saved yet.
	 */
	public static int getTotalLastFriendFeed(final Context mContext) {
		int total = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getInt(TOTAL_LAST_FRIEND_FEEDS, 0);
		return total;
	}

	/**
	 * Category is stored as a single string and replaces the previous one.
	 */
	public static void setCategoryEditorial(final Context mContext,
			String category) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(CATEGORY_EDITORIAL, category);
		editor.commit();
	}

	public static String getCategoryEditorial(final Context mContext) {
		String category = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(CATEGORY_EDITORIAL, "");
		return category;
	}

	/**
	 * Post draft uses its own key, separate from the message and comment drafts, so each draft
	 * survives independently.
	 */
	public static void setDraftPost(final Context mContext, String draftPost) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(DRAFT_POST, draftPost);
		editor.commit();
	}

	public static String getDraftPost(final Context mContext) {
		String draftPost = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(DRAFT_POST, "");
		return draftPost;
	}

	/**
	 * The value is stored exactly as passed; any sign or unit meaning comes from the callers.
	 */
	public static void setDeltaTime(final Context mContext, long deltaTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(DELTA_TIME, deltaTime);
		editor.commit();
	}

	/**
	 * Defaults to 0, so an unset delta leaves any time adjustment unchanged.
	 */
	public static long getDeltaTime(final Context mContext) {
		long deltaTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(DELTA_TIME, 0);
		return deltaTime;
	}

	/**
	 * Persists a boolean display flag; writing false is the only way to turn it off, because the
	 * getter defaults to true.
	 */
	public static void setShowMultiPostFromTheSameAccount(
			final Context mContext, boolean showMultiPostFromTheSameAccount) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putBoolean(SHOW_MULTI_POST_FROM_THE_SAME_ACCOUNT,
				showMultiPostFromTheSameAccount);
		editor.commit();
	}

	public static boolean getShowMultiPostFromTheSameAccount(
			final Context mContext) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		ref.edit();
		// Defaults to true when the key is absent, so multiple posts from one account are shown
		// until the user saves false.
		boolean isShow = ref.getBoolean(
				SHOW_MULTI_POST_FROM_THE_SAME_ACCOUNT, true);
		return isShow;
	}

	/**
	 * Comment draft is kept under COMMENT_DRAFT; a single draft slot is shared for all comments.
	 */
	public static void setDraftComment(final Context mContext,
			String draftComment) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(COMMENT_DRAFT, draftComment);
		editor.commit();
	}

	public static String getDraftComment(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(COMMENT_DRAFT, "");
		return draftComment;
	}

	/**
	 * Each of the three region lists, Cyrillic, non-Cyrillic and Ukraine, has its own key, so a
	 * set call must be paired with the matching get call.
	 */
	public static void setListUserCyrillic(final Context mContext,
			String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_CYRILLIC, listUser);
		editor.commit();
	}

	/**
	 * Returns "" when the list was never saved, which callers can use to detect that a fetch is
	 * needed.
	 */
	public static String getListUserCyrillic(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LIST_USER_CYRILLIC, "");
		return draftComment;
	}

	public static void setListUserNoneCyrillic(final Context mContext,
			String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_NONE_CYRILLIC, listUser);
		editor.commit();
	}

	public static String getListUserNoneCyrillic(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LIST_USER_NONE_CYRILLIC, "");
		return draftComment;
	}

	public static void setListUserUkraine(final Context mContext,
			String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_UKARAINE, listUser);
		editor.commit();
	}

	public static String getListUserUkraine(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LIST_USER_UKARAINE, "");
		return draftComment;
	}

	/**
	 * Despite "InSeconds" in the name, the value is stored as passed, without conversion; callers
	 * must supply seconds.
	 */
	public static void setLastTimeCyrillicRequestInSeconds(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_CYRILLIC, longTime);
		editor.commit();
	}

	public static long getLastTimeCyrillicRequestInSeconds(
			final Context mContext) {
		// A default of 0 means no request was ever recorded, so any now-minus-last check treats it
		// as far in the past.
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(LAST_TIME_REQUEST_CYRILLIC, 0);
		return longTime;
	}

	public static void setLastTimeNoneCyrillicRequestInSeconds(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_NONE_CYRILLIC, longTime);
		editor.commit();
	}

	public static long getLastTimeNoneCyrillicRequestInSeconds(
			final Context mContext) {
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(
				LAST_TIME_REQUEST_NONE_CYRILLIC, 0);
		return longTime;
	}

	public static void setLastTimeUkraineRequestInSeconds(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_UKARAINE, longTime);
		editor.commit();
	}

	public static long getLastTimeUkraineRequestInSeconds(
			final Context mContext) {
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(LAST_TIME_REQUEST_UKARAINE, 0);
		return longTime;
	}

	/**
	 * Community lists use keys separate from the plain user lists, so saving one never overwrites
	 * the other.
	 */
	public static void setListUserCyrillicCommunity(final Context mContext,
			String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_CYRILLIC_COMMUNITY, listUser);
		editor.commit();
	}

	/**
	 * Returns "" when unset, in the same way as the non-community getters.
	 */
	public static String getListUserCyrillicCommunity(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LIST_USER_CYRILLIC_COMMUNITY,
				"");
		return draftComment;
	}

	public static void setListUserNoneCyrillicCommunity(
			final Context mContext, String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_NONE_CYRILLIC_COMMUNITY, listUser);
		editor.commit();
	}

	public static String getListUserNoneCyrillicCommunity(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(
				LIST_USER_NONE_CYRILLIC_COMMUNITY, "");
		return draftComment;
	}

	public static void setListUserUkraineCommunity(final Context mContext,
			String listUser) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putString(LIST_USER_UKARAINE_COMMUNITY, listUser);
		editor.commit();
	}

	public static String getListUserUkraineCommunity(final Context mContext) {
		String draftComment = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getString(LIST_USER_UKARAINE_COMMUNITY,
				"");
		return draftComment;
	}

	/**
	 * Request time for the Cyrillic community list, stored under its own key and not shared with
	 * the plain Cyrillic timestamp.
	 */
	public static void setLastTimeCyrillicRequestInSecondsCommunity(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_CYRILLIC_COMMUNITY, longTime);
		editor.commit();
	}

	public static long getLastTimeCyrillicRequestInSecondsCommunity(
			final Context mContext) {
		// Defaults to 0 when no community request time has been saved.
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(
				LAST_TIME_REQUEST_CYRILLIC_COMMUNITY, 0);
		return longTime;
	}

	public static void setLastTimeNoneCyrillicRequestInSecondsCommunity(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_NONE_CYRILLIC_COMMUNITY, longTime);
		editor.commit();
	}

	public static long getLastTimeNoneCyrillicRequestInSecondsCommunity(
			final Context mContext) {
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(
				LAST_TIME_REQUEST_NONE_CYRILLIC_COMMUNITY, 0);
		return longTime;
	}

	public static void setLastTimeUkraineRequestInSecondsCommunity(
			final Context mContext, long longTime) {
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(LAST_TIME_REQUEST_UKARAINE_COMMUNITY, longTime);
		editor.commit();
	}

	public static long getLastTimeUkraineRequestInSecondsCommunity(
			final Context mContext) {
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(
				LAST_TIME_REQUEST_UKARAINE_COMMUNITY, 0);
		return longTime;
	}

	// First install
	public static void setFirsttime(final Context mContext, long longTime) {
		// Stores the first-install time as a long; a later call overwrites it, so callers should
		// check hasFirsttime first if the value must keep the earliest time.
		SharedPreferences ref = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE);
		Editor editor = ref.edit();
		editor.putLong(FIRST_INSTALL, longTime);
		editor.commit();
	}

	public static long getFirsttime(final Context mContext) {
		// Returns 0 when unset, which cannot be told apart from a stored 0 without hasFirsttime.
		long longTime = mContext.getSharedPreferences(LIVEJOURNAL,
				Context.MODE_PRIVATE).getLong(FIRST_INSTALL, 0);
		return longTime;
	}

	/**
	 * Checks only whether the key exists, so it stays true once setFirsttime has run, whatever
	 * value was stored.
	 */
	public static boolean hasFirsttime(final Context mContext) {
		return mContext.getSharedPreferences(LIVEJOURNAL, Context.MODE_PRIVATE)
				.contains(FIRST_INSTALL);
	}

}
