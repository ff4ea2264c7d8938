/*
 * Supplies the rows of a friend list view from a list of JSON user records, binding each recycled
 * row through a ViewHolder. getView reuses or inflates the row layout, fills it in setupItemToView
 * and wires the name, comment and avatar to open a profile. Per-position flags in listFlagOption,
 * rebuilt by initFlag whenever the list is replaced or resized through the adapter, can hide the
 * quick message button on chosen rows. A row counts as the signed-in user's own when its id, minus
 * a fixed prefix, matches the id read from stored user info at construction, and such rows lose
 * their action buttons. Button taps are forwarded to the hosting context, which must be a
 * SearchActivity for them to work.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.ProfileDetailActivity;
import com.galrirex.client.R;
import com.galrirex.client.SearchActivity;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.xml2json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Locale;

public class FriendsAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<JSONObject> arrayFriendList;
    /**
     * When true, the option area of every row is shown and the quick message button can appear;
     * when false, both are hidden.
     */
    private boolean isMe = false;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Read once in the constructor and compared case-insensitively with each row's stripped id.
     */
    private String myProfileID;
    /**
     * Maps a row position to true when that row's quick message button must be hidden. Keys are
     * positions, not records, so they do not follow an item when rows shift.
     */
    private SparseBooleanArray listFlagOption;
    public class ViewHolder {
        public ImageView img_avatar;
        public TextView tv_title;
        public TextView tv_comment;
        public Button bt_message_option;
        public Button bt_favorite;
        public Button bt_in_friend;
        public Button bt_quick_message;
        public LinearLayout lay_option;
        public RelativeLayout lay_main_view;
    }
    public FriendsAdapter(Context _ctx, ArrayList<JSONObject>  array_list, boolean isMe) {
        mContext = _ctx;
        arrayFriendList = array_list;
        this.isMe =isMe;

        // The stored user info is a JSON string, and its "userid" field becomes the id that
        // decides which row is the user's own.
        JSONObject object = new JSONObject(LJSharedPreference.getUserInfo(mContext));
        myProfileID = object.getString("userid");
        imageLoader = ImageLoader.getInstance();
        // One options object is shared by all rows. The default avatar shows while loading, for an
        // empty URI and on failure. RGB_565 stores two bytes per pixel instead of the four of
        // ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_avatar)
                .showImageForEmptyUri(R.drawable.img_avatar)
                .showImageOnFail(R.drawable.img_avatar)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
        listFlagOption = new SparseBooleanArray();
        initFlag();
    }
    /**
     * Resets every position to false. For example, with 3 rows and checkShowOption(1, true)
     * applied, a later addItemAtBeginning rebuilds keys 0 to 3 as false, so the hidden button on
     * the old row 1 is dropped rather than moved to row 2.
     */
    private void initFlag() {
        listFlagOption.clear();
        for (int i = 0; i < arrayFriendList.size(); i++) {
            listFlagOption.put(i, false);
        }
    }
    public void addItemAtBeginning(JSONObject item) {
        arrayFriendList.add(0, item);
        initFlag();
        notifyDataSetChanged();
    }
    public void removeItem(JSONObject item) {
        arrayFriendList.remove(item);
        initFlag();
        notifyDataSetChanged();
    }
    /**
     * Unlike the other list mutators, this one leaves listFlagOption untouched.
     */
    public void clearlistview() {
        arrayFriendList.clear();
        notifyDataSetChanged();
    }

    /**
     * Passing true hides the quick message button of that row on the next bind; the refresh call
     * makes the change visible at once.
     */
    public void checkShowOption(int position, boolean issetFlag) {
        listFlagOption.put(position , issetFlag);
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip initFlag and the
     * refresh.
     */
    public ArrayList<JSONObject> getArrayFriendList() {
        return arrayFriendList;
    }

    /**
     * The adapter keeps the given list itself, and the flags are rebuilt for its size.
     */
    public void setArrayFriendList(ArrayList<JSONObject> value) {
        arrayFriendList = value;
        initFlag();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return arrayFriendList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayFriendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater.from(mContext));
            view = inflater.inflate(R.layout.view_mutual_friend, null);
            holder = new ViewHolder();

            holder.img_avatar = (ImageView) view.findViewById(R.id.img_avatar);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.tv_comment = (TextView) view.findViewById(R.id.tv_comment);
            holder.lay_option = (LinearLayout) view.findViewById(R.id.lay_option);
            holder.lay_main_view = (RelativeLayout) view.findViewById(R.id.lay_main_view);
            holder.bt_message_option = (Button) view.findViewById(R.id.bt_message_option);
            holder.bt_favorite = (Button) view.findViewById(R.id.bt_favorite);
            holder.bt_in_friend = (Button) view.findViewById(R.id.bt_in_friend);
            holder.bt_quick_message = (Button) view.findViewById(R.id.bt_quick_message);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Binding runs only when the list is non-null and non-empty. The option area's visibility
        // below is still applied either way.
        if (arrayFriendList != null && arrayFriendList.size() > 0) {
            setupItemToView(holder, position);
        }
        if (isMe) {
            holder.lay_option.setVisibility(View.VISIBLE);
        } else {
            holder.lay_option.setVisibility(View.GONE);
        }
        // The title, avatar and comment all open the same profile screen for the record at this
        // position.
        holder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayFriendList != null && arrayFriendList.size() > 0) {
                    gotoProfileUser(arrayFriendList.get(position));
                }
            }
        });

        holder.img_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayFriendList != null && arrayFriendList.size() > 0) {
                    gotoProfileUser(arrayFriendList.get(position));
                }
            }
        });

        holder.tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayFriendList != null && arrayFriendList.size() > 0) {
                    gotoProfileUser(arrayFriendList.get(position));
                }
            }
        });


        return view;
    }
    /**
     * Builds a profile payload from the row record. A missing thumbnail becomes an empty avatar
     * URL, and preferredUsername is copied only when present. The payload then opens either the
     * own-profile or the other-profile screen. Any exception, including a failed cast of the
     * context to BaseActivity, is logged, and the tap has no further effect.
     */
    private void gotoProfileUser(JSONObject userInfo) {
        try {
            LJLog.log("userInfo",userInfo.toString());
            JSONObject objectProfile = new JSONObject();
            // The id arrives prefixed, e.g. "galrirex.com:123" becomes "123" before it is
            // compared with myProfileID.
            String id = userInfo.getString("id");
            id = id.replace("galrirex.com:","");
            objectProfile.put("userId", id);
            objectProfile.put("userName", userInfo.getString("displayName"));
            objectProfile.put("fullName", userInfo.getString("displayName"));
            if (userInfo.has("preferredUsername")) {
                objectProfile.put("preferredUsername", userInfo.getString("preferredUsername"));
            }
            if (userInfo.has("thumbnailUrl")) {
                objectProfile.put("userAvatar", userInfo.getString("thumbnailUrl"));
            } else {
                objectProfile.put("userAvatar", "");
            }
            objectProfile.put("isCommunities", false);
            objectProfile.put("tag", "");
            // Matching ignores case, so for example "ABC" and "abc" both count as the user's own
            // id.
            if (myProfileID.equalsIgnoreCase(id)) {
                ProfileDetailActivity.showMyProfile((BaseActivity) mContext, objectProfile.toString());
            } else {
                ProfileDetailActivity.showAnotherProfile((BaseActivity) mContext, objectProfile.toString());
            }
        } catch (Exception e) {
            LJLog.log(e);
        }
    }

    /**
     * Fills one row from its record and sets all button states. Every visibility and background is
     * assigned on each path, because a recycled row keeps whatever state its previous item left.
     */
    private void setupItemToView(final ViewHolder holder, final int position) {
        try {
            final JSONObject object = arrayFriendList.get(position);
            // A missing or empty thumbnailUrl sets the default avatar directly instead of calling
            // the loader.
            String url = "";
            if (object.has("thumbnailUrl")) {
                url = object.getString("thumbnailUrl");
            }

            if (!TextUtils.isEmpty(url)) {
                imageLoader.displayImage(url, holder.img_avatar, options);
            } else {
                holder.img_avatar.setImageResource(R.drawable.img_avatar);
            }

            // A fixed locale keeps upper-casing the same on every device, whatever its language
            // setting.
            holder.tv_title.setText(object.getString("displayName").toUpperCase(Locale.US));
            // A true flag hides the button even when isMe is set. Otherwise it is shown only for
            // isMe, and on the user's own row it is dimmed to 30% and disabled.
            if (listFlagOption.get(position)) {
                holder.bt_quick_message.setVisibility(View.GONE);
            } else {
                if (isMe ) {
                    holder.bt_quick_message.setVisibility(View.VISIBLE);
                    if (isMyRow(object)) {
                        holder.bt_quick_message.setAlpha(0.3f);
                        holder.bt_quick_message.setEnabled(false);
                        holder.bt_quick_message.setClickable(false);
                    } else {
                        holder.bt_quick_message.setAlpha(1f);
                        holder.bt_quick_message.setClickable(true);
                        holder.bt_quick_message.setEnabled(true);
                    }
                } else {
                    holder.bt_quick_message.setVisibility(View.GONE);
                }
            }

            // Rows whose stripped id matches the signed-in user's id are treated as the user's own
            // row and lose the favorite, message and friend buttons.
            if (!isMyRow(object)) {
                holder.bt_quick_message.setBackgroundResource(R.drawable.img_message);
                holder.bt_favorite.setVisibility(View.VISIBLE);
                holder.bt_message_option.setVisibility(View.VISIBLE);
                holder.bt_in_friend.setVisibility(View.VISIBLE);
            } else {
                // Both branches reset the message icon, because a recycled row may still carry the
                // add-friend icon set below.
                holder.bt_quick_message.setBackgroundResource(R.drawable.img_message);
                holder.bt_favorite.setVisibility(View.GONE);
                holder.bt_message_option.setVisibility(View.GONE);
                holder.bt_in_friend.setVisibility(View.GONE);
            }

            // Rows with a "search" key switch the quick button to the add-friend icon and show a
            // follow prompt. INVISIBLE keeps the friend button's space in the layout, while the
            // other two buttons collapse.
            if (object.has("search")) {
                holder.bt_quick_message.setBackgroundResource(R.drawable.img_add_friend);
                holder.bt_in_friend.setVisibility(View.INVISIBLE);
                holder.bt_favorite.setVisibility(View.GONE);
                holder.bt_message_option.setVisibility(View.GONE);
                holder.tv_comment.setText(mContext.getString(R.string.click_to_follow));
            } else {
                // A missing aboutMe clears the text so that a recycled row does not show the
                // previous user's comment.
                if (object.has("aboutMe")) {
                    holder.tv_comment.setText(object.getString("aboutMe"));
                    if (isMyRow(object)) {
                        holder.bt_in_friend.setVisibility(View.INVISIBLE);
                    } else {
                        holder.bt_in_friend.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.tv_comment.setText("");
                    if (isMyRow(object)) {
                        holder.bt_in_friend.setVisibility(View.INVISIBLE);
                    } else {
                        holder.bt_in_friend.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A missing key counts as not favorite.
            if (object.has("belongFavorite") && object.getBoolean("belongFavorite")) {
                holder.bt_favorite.setBackgroundResource(R.drawable.img_fav_active);
            } else {
                holder.bt_favorite.setBackgroundResource(R.drawable.img_fav);
            }


            // The decision uses the record captured at bind time: if it has "search", the tap adds
            // a friend, otherwise it sends a message.
            holder.bt_quick_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrayFriendList != null && arrayFriendList.size() > 0) {
                        if(object.has("search"))
                        {
                            addFriend(arrayFriendList.get(position));
                        }
                        else {
                            sentMessage(arrayFriendList.get(position));
                        }

                    }
                }
            });

            holder.bt_message_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrayFriendList != null && arrayFriendList.size() > 0) {
                        // Taps on the user's own row are ignored.
                        if (isMyRow(object)) {

                        } else {
                            sentMessage(arrayFriendList.get(position));
                        }
                    }
                }
            });

            // The toggle calls the host first, then flips belongFavorite on the list item and
            // swaps the icon directly, so the row updates without a refresh. The next bind reads
            // the new value.
            holder.bt_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrayFriendList != null && arrayFriendList.size() > 0) {
                        if (isMyRow(object)) {

                        } else {
                            if (object.has("belongFavorite") && object.getBoolean("belongFavorite")) {
                                removeFavorite(arrayFriendList.get(position));
                                arrayFriendList.get(position).put("belongFavorite", false);
                                holder.bt_favorite.setBackgroundResource(R.drawable.img_fav);
                            } else {
                                addFavorite(arrayFriendList.get(position));
                                arrayFriendList.get(position).put("belongFavorite", true);
                                holder.bt_favorite.setBackgroundResource(R.drawable.img_fav_active);
                            }
                        }
                    }
                }
            });

            holder.bt_in_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrayFriendList != null && arrayFriendList.size() > 0) {
                        // Both the user's own row and search rows ignore this tap.
                        if (isMyRow(object)||object.has("search")) {

                        } else {
                            removeFriend(arrayFriendList.get(position));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If binding fails, the texts are cleared and all four buttons hidden, so the row
            // shows no leftover data from another user.
            LJLog.log(e);
            holder.tv_title.setText("");
            holder.tv_comment.setText("");
            holder.bt_quick_message.setVisibility(View.GONE);
            holder.bt_favorite.setVisibility(View.GONE);
            holder.bt_message_option.setVisibility(View.GONE);
            holder.bt_in_friend.setVisibility(View.GONE);
        }
    }

    /**
     * The id's fixed prefix is removed before the comparison, matching the handling in
     * gotoProfileUser.
     */
    private boolean isMyRow(JSONObject object) {
        return myProfileID.equalsIgnoreCase(object.getString("id").replace("galrirex.com:", ""));
    }
    /**
     * Each of these forwarding helpers casts the context to SearchActivity. With any other
     * context, the cast throws ClassCastException when the button is tapped, because the click
     * listeners do not catch it.
     */
    private void addFriend(JSONObject userInfo)
    {
        ((SearchActivity) mContext).addFriend(userInfo);
    }
    private void removeFavorite(JSONObject userInfo) {
        ((SearchActivity) mContext).removeFavorite(userInfo);
    }

    private void sentMessage(JSONObject userInfo) {
        ((SearchActivity) mContext).sentMessage(userInfo);
    }

    private void addFavorite(JSONObject userInfo) {
        ((SearchActivity) mContext).addFavorite(userInfo);
    }

    private void removeFriend(JSONObject userInfo) {
        ((SearchActivity) mContext).removeFriend(userInfo);
    }
}
