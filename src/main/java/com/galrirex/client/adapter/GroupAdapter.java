/*
 * Feeds an ExpandableListView from a JSONObject whose groups are looked up by the string keys in
 * arrayIndexGroups; each group has a "name" and a "categories" array whose entries become child
 * rows. Children under keys "0" and "4" can be renamed or deleted inline, and the key "4" header
 * opens a field for creating a group instead of expanding. editGroup/editChild and isCreateGroup
 * record which row shows its editor, so each bind re-applies that state to recycled views.
 * Logged-in changes go to the NavigationDrawerFragment; otherwise the in-memory group is changed,
 * saved with LJSharedPreference.setTempGroup and the list is redrawn.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.R;
import com.galrirex.client.fragment.NavigationDrawerFragment;
import com.galrirex.client.sharedpreference.LJSharedPreference;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.xml2json.JSONArray;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class GroupAdapter extends BaseExpandableListAdapter {

    Context mContext;
    NavigationDrawerFragment mFragment;
    /**
     * Holds every group object, keyed by the strings in arrayIndexGroups; despite its name it is a
     * JSONObject, not a list.
     */
    JSONObject arrayList;
    /**
     * Maps list position to group key: position p shows arrayList's object under
     * arrayIndexGroups.get(p), so the order and size of this list fix the group order and
     * getGroupCount.
     */
    ArrayList<String> arrayIndexGroups;
    /**
     * Position of the child row whose inline editor is open; -1 for both means no child is being
     * edited, and getChildView compares against these on every bind.
     */
    int editGroup = -1, editChild = -1;
    /**
     * True while the key "4" header shows its new-group field; getGroupView reads it so the field
     * stays open when the header is rebound.
     */
    boolean isCreateGroup = false;

    public GroupAdapter(Context context,NavigationDrawerFragment fragment, JSONObject arrayList, ArrayList<String> arrayIndex){
        mContext = context;
        mFragment = fragment;
        this.arrayList = arrayList;
        this.arrayIndexGroups = arrayIndex;
        editGroup = editChild = -1;
    }

    public ArrayList<String> getArrayIndexGroups() {
        return arrayIndexGroups;
    }

    public void setArrayIndexGroups(ArrayList<String> arrayIndexGroups) {
        this.arrayIndexGroups = arrayIndexGroups;
    }

    public JSONObject getArrayList() {
        return arrayList;
    }

    /**
     * Swaps the keys and the group data in one call; it does not call notifyDataSetChanged, so the
     * list redraws only when the caller asks.
     */
    public void setArrayList(ArrayList<String> arrayIndex,JSONObject arrayList) {
        this.arrayList = arrayList;
        this.arrayIndexGroups = arrayIndex;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONObject group = (JSONObject)getGroup(groupPosition);
        JSONObject jsonObject = null;
        try {
            jsonObject =  group.getJSONArray("categories").getJSONObject(childPosition);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject =  group.getJSONArray("categories").getJSONObject(childPosition);
        }

        return jsonObject;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child JSONObject's hashCode; hasStableIds returns false, so the list does
        // not rely on these ids staying the same.
        return ((JSONObject)getGroup(groupPosition)).getJSONArray("categories").getJSONObject(childPosition).hashCode();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,  View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, so every visibility, image and listener below is
        // set again on each bind rather than only at inflation.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService("layout_inflater");
            convertView = infalInflater.inflate(R.layout.view_group_child,
                    null);
        }
        TextView tv_name = (TextView)convertView.findViewById(R.id.tv_name);
        ImageView img_icon = (ImageView)convertView.findViewById(R.id.img_icon);
        ImageView img_del = (ImageView)convertView.findViewById(R.id.img_delete);
        final JSONObject child =((JSONObject)getChild(groupPosition,childPosition));
         final JSONObject group = ((JSONObject)getGroup(groupPosition));
        String nameGroup = group.getString("name");
        Object objectChild = child.get("name");

        // Only children of keys "0" and "4" get edit and delete controls; the favourites child,
        // matched by either favorites_group_en or favorites_group_ru, gets greyed icons and its
        // edit and delete taps are ignored below. Children of other keys show a plain menu icon
        // and no delete button.
        if(arrayIndexGroups.get(groupPosition).equals("0") || arrayIndexGroups.get(groupPosition).equals("4")) {
            img_del.setVisibility(View.VISIBLE);
            if(child.getString("name").equals(mContext.getString(R.string.favorites_group_en ))
                    || child.getString("name").equals(mContext.getString(R.string.favorites_group_ru))){
                img_del.setImageResource(R.drawable.img_del_gray);
                img_icon.setImageResource(R.drawable.img_edit_gray);
            }else{
                img_del.setImageResource(R.drawable.img_del);
                img_icon.setImageResource(R.drawable.img_edit);
            }
        }
        else{
            img_icon.setImageResource(R.drawable.img_menu_group);
            img_del.setVisibility(View.GONE);
        }

        // Opens the edit layout only on the row recorded in editGroup/editChild, so a recycled
        // view does not carry an open editor over to another child.
        if(groupPosition == editGroup && childPosition == editChild)
        {
            convertView.findViewById(R.id.lay_view).setVisibility(View.GONE);
            convertView.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
        }else
        {
            convertView.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.lay_edit).setVisibility(View.GONE);
        }

        // A name stored as a number, for example 42, is shown as "42"; strings are shown as they
        // are, and any other type through string concatenation.
        if(objectChild instanceof Integer) {
            tv_name.setText(child.getInt("name") + "");
        } else if(objectChild instanceof String) {
            tv_name.setText(child.getString("name"));
        } else{
            tv_name.setText("" + child.get("name"));
        }
        final View view = convertView;
        final int groupPos = groupPosition;
        final int childPos = childPosition;
        Button btCancel = (Button)convertView.findViewById(R.id.bt_cancel);
        Button btOk = (Button)convertView.findViewById(R.id.bt_ok);
        final EditText ed_group = (EditText)view.findViewById(R.id.ed_group);
        // On the keyboard's Done action the new name is submitted and the editor closed, even when
        // updateChildView only showed the empty-name alert; returning false leaves the default
        // handling of the action in place.
        ed_group.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateChildView(ed_group,childPos,child, group);
                    ((EditText) view.findViewById(R.id.ed_group)).setText("");
                    view.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.lay_edit).setVisibility(View.GONE);
                    editGroup = -1;
                    editChild = -1;

                }
                return false;
            }
        });
        // Cancel discards the typed text and closes this row's editor without touching the data.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) view.findViewById(R.id.ed_group)).setText("");
                view.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
                view.findViewById(R.id.lay_edit).setVisibility(View.GONE);
                editGroup = -1;
                editChild = -1;
            }
        });
        // Unlike Done, OK does not hide the edit layout itself; the row returns to its view layout
        // on the next bind, which the local path triggers through notifyDataSetChanged.
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChildView(ed_group, childPos,child,group);
                editGroup = -1;
                editChild = -1;
            }
        });
        // Tapping the name area reports a selection through mCategorySelected, switching on the
        // group position rather than its key. The id passed is the child's "id" as text; logged
        // in, position 0 reads it as an int and converts it, so 17 becomes "17".
        view.findViewById(R.id.lay_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LJSharedPreference.isLogin(mContext)) {
                    switch (groupPos) {
                        case 0:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, childPos, String.valueOf(child.getInt("id")));
                            break;
                        case 1:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, childPos, child.getString("id"));
                            break;
                        case 2:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, childPos, child.getString("id"));
                            break;
                        case 3:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, childPos, child.getString("id"));
                            break;
                        case 4:
                            if(String.valueOf(groupPos).equals("0") && childPos == 0) {
                                view.findViewById(R.id.lay_view).setVisibility(View.GONE);
                                view.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
                                editGroup = groupPos;
                                editChild = childPos;
                            }
                            break;
                    }
                }
                else{
                    // Logged out, positions 0 and 1 always report the tap, and position 2 does so
                    // unless its key is "4".
                    switch (groupPos){
                        case 0:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos,childPos,child.getString("id"));
                            break;
                        case 1:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos,childPos,child.getString("id"));
                            break;
                        case 2:
                            // without the third category list, position 2 holds the local groups ("4")
                            if (!arrayIndexGroups.get(groupPos).equals("4"))
                                mFragment.mCategorySelected.onSubCategorySelected(groupPos,childPos,child.getString("id"));
                            break;
                        case 3:
                            if(String.valueOf(groupPos).equals("0") && childPos == 0){
                                view.findViewById(R.id.lay_view).setVisibility(View.GONE);
                                view.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
                                editGroup = groupPos;
                                editChild = childPos;
                            }
                            break;
                    }
                }}

        });
        // The edit icon opens the inline editor prefilled with the current name, but only for keys
        // "0" and "4" and never for the favourites child.
        img_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( (arrayIndexGroups.get(groupPos).equals("0") || arrayIndexGroups.get(groupPos).equals("4"))
                        && !child.getString("name").equals(mContext.getString(R.string.favorites_group_en))
                        && !child.getString("name").equals(mContext.getString(R.string.favorites_group_ru))) {
                    view.findViewById(R.id.lay_view).setVisibility(View.GONE);
                    view.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
                    EditText ed_group = (EditText) view.findViewById(R.id.ed_group);
                    ed_group.setText(child.getString("name"));
                    editGroup = groupPos;
                    editChild = childPos;
                }
            }
        });
        img_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the favourites child does nothing; any other child is removed only
                // after the ConfirmDialog's OK button.
                if(child.getString("name").equals(mContext.getString(R.string.favorites_group_en))
                        || child.getString("name").equals(mContext.getString(R.string.favorites_group_ru))) {
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(mContext);
                    dialog.setMessage(mContext.getString(R.string.do_you_want_to_delete));
                    dialog.setOkButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new object built from the child's string is sent to the fragment
                            // with the child's position, so the adapter's own data is left
                            // unchanged on the logged-in path.
                            JSONObject data = new JSONObject(child.toString());
                            if (LJSharedPreference.isLogin(mContext)) {
                                data.put("position", childPos);
                                mFragment.deleteGroup(data);
                            } else {
                                int current = childPos;
                                // Logged out, the child is removed from the group's categories
                                // array in place, then the whole group, categories included, is
                                // saved as a string and the list redrawn.
                                group.getJSONArray("categories").remove(childPos);
                                LJSharedPreference.setTempGroup(mContext, group.toString());
                                notifyDataSetChanged();
                            }
                            // Edit state is cleared so no row reopens its editor after the list
                            // changes.
                            editGroup = -1;
                            editChild = -1;
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        return convertView;
    }

    /**
     * Shared by Done and OK on a child row: an empty field only shows an alert and changes
     * nothing. Otherwise the logged-in path sends a copy carrying the new name and the child's
     * position to addEditGroup, while the local path renames the child in place, saves the group
     * and redraws.
     */
    private void updateChildView(EditText ed_group, int childPos, JSONObject child, JSONObject group){
        if(ed_group.getText().toString().equals("")){
            BaseActivity activity = (BaseActivity)mContext;
            activity.showAlertDialog(mContext.getString(R.string.please_enter_group_name ));
        }else {
            JSONObject data = new JSONObject(child.toString());
            data.put("name",ed_group.getText().toString());
            if(LJSharedPreference.isLogin(mContext)){
                data.put("position", childPos);
                mFragment.addEditGroup(data);
            }else{
                child.put("name",ed_group.getText().toString());
                // The stored value is the whole group object as a string, categories included.
                JSONObject tempGroup = new JSONObject(group.toString());
                LJSharedPreference.setTempGroup(mContext,tempGroup.toString());
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONObject group = ((JSONObject)getGroup(groupPosition));
        if(arrayIndexGroups.get(groupPosition).equals("4")) {
            if(LJSharedPreference.isLogin(mContext)) {
                return 0;
            }else{
                int countAllGroup = group.getJSONArray("categories").length();
            }
        }else if(arrayIndexGroups.get(groupPosition).equals("1") || arrayIndexGroups.get(groupPosition).equals("2")) {
            if(LJSharedPreference.getCountry(mContext).equals("noncyr")) {
                return 0;
            }
        }
        return group.getJSONArray("categories").length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The position is translated to a key before lookup, so a position past the end of
        // arrayIndexGroups throws.
        return arrayList.getJSONObject(arrayIndexGroups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return arrayIndexGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds a header row: title, feed counter, icon, expand arrow and, for key "4", the inline
     * create-group field.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {


        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService("layout_inflater");
            convertView = infalInflater.inflate(
                    R.layout.view_group_category, null);
        }
        JSONObject group = ((JSONObject) getGroup(groupPosition));
        String name = group.getString("name");
        LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.lay_row_view);

        final TextView tv_name = (TextView)convertView.findViewById(R.id.tv_name);
        final ImageView img_indicator = (ImageView)convertView.findViewById(R.id.img_indicator);
        final ImageView img_icon = (ImageView)convertView.findViewById(R.id.img_icon);

        final TextView tv_number = (TextView)convertView.findViewById(R.id.tv_number);

        // Only the key "0" header shows a counter, the stored total from getTotalLastFriendFeed,
        // and only when it is above zero.
        if(arrayIndexGroups.get(groupPosition).equals("0")){
            if(LJSharedPreference.getTotalLastFriendFeed(mContext) > 0){
                tv_number.setVisibility(View.VISIBLE);
                int number  =  LJSharedPreference.getTotalLastFriendFeed(mContext);
                tv_number.setText(number + "");

            }
            else {
                tv_number.setVisibility(View.GONE);
            }
        }else{
            tv_number.setVisibility(View.GONE);
        }
        // Keys "1", "2" and "3" take their title from string resources instead of the group's own
        // "name".
        if(arrayIndexGroups.get(groupPosition).equals("3")){
            name = mContext.getString(R.string.editorial_posts);
        }
        if(arrayIndexGroups.get(groupPosition).equals("1")){
            name = mContext.getString(R.string.top_journal);
        }
        if(arrayIndexGroups.get(groupPosition).equals("2")){
            name = mContext.getString(R.string.top_communities);
        }
        tv_name.setText(name);
        // The key "4" header gets the add-group icon; logged in, its arrow is hidden because
        // getChildrenCount returns 0 there.
        if(arrayIndexGroups.get(groupPosition).equals("4")){
            img_icon.setImageResource(R.drawable.img_add_group);
            if(LJSharedPreference.isLogin(mContext)){
                img_indicator.setVisibility(View.GONE);
            }else{
                img_indicator.setVisibility(View.VISIBLE);
            }
        }else{
            img_icon.setImageResource(R.drawable.img_menu_group);
            img_indicator.setVisibility(View.VISIBLE);
        }
        if(isExpanded){
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.group_open));
            img_indicator.setImageResource(R.drawable.img_menu_up);
        }else{
            img_indicator.setImageResource(R.drawable.img_menu_down);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.group_close));
        }

        // The create field stays open across rebinds while isCreateGroup is set, and only on the
        // key "4" header.
        if(isCreateGroup && arrayIndexGroups.get(groupPosition).equals("4")) {
            convertView.findViewById(R.id.lay_view).setVisibility(View.GONE);
            convertView.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.lay_edit).setVisibility(View.GONE);
        }
        final int groupPos = groupPosition;
        final JSONObject group2 = group;
        final View view = convertView;
        final ViewGroup par = parent;
        final boolean isExpand = isExpanded;
        // Tapping the title toggles expansion for every key but "4", using the isExpanded value
        // captured at bind time and casting parent to ExpandableListView. The key "4" header
        // instead opens an empty create field.
        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!arrayIndexGroups.get(groupPos).equals("4")) {
                    if (isExpand)
                        ((ExpandableListView) par).collapseGroup(groupPos);
                    else
                        ((ExpandableListView) par).expandGroup(groupPos, true);
                }
                if(arrayIndexGroups.get(groupPos).equals("4")) {
                    view.findViewById(R.id.lay_view).setVisibility(View.GONE);
                    view.findViewById(R.id.lay_edit).setVisibility(View.VISIBLE);
                    ((EditText) view.findViewById(R.id.ed_group)).setText("");
                    isCreateGroup = true;
                }else if (LJSharedPreference.isLogin(mContext)) {
                    switch (groupPos) {
                        case 0:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                        case 1:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                        case 2:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                        case 3:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                    }
                }else {
                    switch (groupPos) {
                        case 0:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                        case 1:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                        case 2:
                            mFragment.mCategorySelected.onSubCategorySelected(groupPos, -1, "");
                            break;
                    }
                }

            }
        });
        Button btCancel = (Button)convertView.findViewById(R.id.bt_cancel);
        Button btOk = (Button)convertView.findViewById(R.id.bt_ok);
        final EditText ed_group = (EditText)view.findViewById(R.id.ed_group);
        // Done submits the new group and closes the field straight away, whether or not
        // addNewGroup accepted the name.
        ed_group.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    addNewGroup(ed_group,group2);
                    ((EditText) view.findViewById(R.id.ed_group)).setText("");
                    view.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.lay_edit).setVisibility(View.GONE);
                    isCreateGroup = false;

                }
                return false;
            }
        });
        // Cancel collapses the header, empties the field and ends create mode.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpandableListView) par).collapseGroup(groupPos);
                ((EditText) view.findViewById(R.id.ed_group)).setText("");
                view.findViewById(R.id.lay_view).setVisibility(View.VISIBLE);
                view.findViewById(R.id.lay_edit).setVisibility(View.GONE);
                isCreateGroup = false;
            }
        });
        // OK collapses the header and submits; the field closes on the next bind because
        // isCreateGroup is cleared.
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpandableListView) par).collapseGroup(groupPos);
                addNewGroup(ed_group,group2);
                isCreateGroup = false;
            }
        });
        // For keys "1" and "2" the arrow is hidden when getChildrenCount gives 0, overriding the
        // earlier visibility setting.
        if(arrayIndexGroups.get(groupPosition).equals("1")) {
            if(getChildrenCount(groupPosition) == 0)
            {
                img_indicator.setVisibility(View.GONE);
            }else{
                img_indicator.setVisibility(View.VISIBLE);
            }
        }

        if(arrayIndexGroups.get(groupPosition).equals("2")) {
            if(getChildrenCount(groupPosition) == 0)
            {
                img_indicator.setVisibility(View.GONE);
            }else{
                img_indicator.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }
    /**
     * Creates a group named from the field. An empty name only shows an alert; logged in, an
     * object holding just "name" goes to addEditGroup, with no position, unlike the rename path.
     */
    private void addNewGroup(EditText ed_group, JSONObject group){
        if(ed_group.getText().toString().equals("")){
            BaseActivity activity = (BaseActivity)mContext;
            activity.showAlertDialog(mContext.getString(R.string.please_enter_group_name));
        }
        else{
            JSONObject data = new JSONObject();
            data.put("name",ed_group.getText().toString());
            if(LJSharedPreference.isLogin(mContext)){
                mFragment.addEditGroup(data);
            }else{
                JSONArray arrayTempGroup = group.getJSONArray("categories");
                // Logged out, the local list is capped at
                // NavigationDrawerFragment.MAX_TOTAL_GROUP: with that many entries already stored,
                // an alert is shown and nothing is added.
                if(arrayTempGroup.length() < NavigationDrawerFragment.MAX_TOTAL_GROUP) {
                    boolean checkIsExits = false;
                    // Names are compared exactly and case-sensitively, so with "Work" stored,
                    // "Work" is refused with an alert while "work" is added.
                    for (int i = 0; i < arrayTempGroup.length(); i++) {
                        if (arrayTempGroup.getJSONObject(i).getString("name").equals(data.getString("name"))) {
                            checkIsExits = true;
                            break;
                        }
                    }
                    if (checkIsExits) {
                        BaseActivity activity = (BaseActivity) mContext;
                        activity.showAlertDialog(mContext.getString(R.string.a_group_with_this_name_already_exits));
                        return;
                    }
                    // The new group is appended to the categories array, the whole group saved
                    // through setTempGroup and the list redrawn.
                    arrayTempGroup.put(data);
                    JSONObject tempGroup = new JSONObject(group.toString());
                    LJSharedPreference.setTempGroup(mContext, tempGroup.toString());
                    notifyDataSetChanged();
                    return;
                }else{
                    BaseActivity activity = (BaseActivity) mContext;
                    activity.showAlertDialog(mContext.getString(R.string.you_only_can_create_up));

                }
            }
        }

    }
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
