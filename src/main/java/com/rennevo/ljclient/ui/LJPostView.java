package com.rennevo.ljclient.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.imageservice.ImageService;
import com.rennevo.ljclient.imageservice.ImageServiceHelper;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJPoll;
import com.rennevo.ljclient.utils.CommonUtils;
import com.rennevo.ljclient.utils.Entities;
import com.rennevo.ljclient.utils.ImageUtils;
import com.rennevo.ljclient.utils.Size;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galrirex.client.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

/**
 * Owns every child view of the post; the child order is the order of the post's content, and each
 * child's ViewItemInfo tag says how to save or serialize it. Callers register a
 * LJPostViewEventListener and call registerReceiver, which attaches this view to the result
 * receiver used by every image request.
 */
@SuppressLint("NewApi")
public class LJPostView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener, View.OnLongClickListener, View.OnClickListener, View.OnTouchListener, View.OnKeyListener, DetachableResultReceiver.Receiver {
    private final String LOG_TAG = getClass().getSimpleName();  
    
    /**
     * Bit flags combined in mStyle and returned by getStyle; for example bold plus strikethrough
     * is 0x4 | 0x1 = 5, and isStyleSet tests a single bit.
     */
    static public final int STYLE_STRIKETHROUGH = 0x1;
    static public final int STYLE_ITALIC = 0x2;
    static public final int STYLE_BOLD = 0x4;
    
    /**
     * Values stored in ViewItemInfo.type and saved under the VIEWTYPE_ bundle keys; recycleImages,
     * getImagePathMap, reloadImages and setContentsFromHtml compare against the literals 1 and 0
     * instead of these names, so the values must stay as they are.
     */
    static public final int TYPE_TEXT = 0;
    static public final int TYPE_PICTURE = 1;
    static public final int TYPE_LJCUT_START = 2;
    static public final int TYPE_LJCUT_END = 3;
    static public final int TYPE_LJPOLL = 4;
    static public final int TYPE_OBJECT_PLACEHOLDER = 6;
    
    /**
     * Counts image load requests made since the last reset; it is only logged.
     */
    private int image_counter = 0;
    /**
     * Running byte total of the bitmaps currently shown in ImageViews, raised when a bitmap is
     * placed and lowered by freeMemory; onReceiveResult compares it with mMaxMemorySize.
     */
    private int image_memory_size = 0;

    /**
     * Typing-style state for afterTextChanged: styleStart is where the span for the active styles
     * begins (-1 before any toggle), cursorLoc is the cursor position after the last change or
     * tap, and mStyle is the bitmask of styles applied to new text.
     */
    private int styleStart = -1;
    private int cursorLoc = 0;
    private int mStyle = 0;
    
    /**
     * Visible area that visibility and eviction distance are measured against; while it is null,
     * isViewVisible treats every view as visible.
     */
    private Rect mParentRect = null;
    /**
     * Byte budget for displayed bitmaps; by default 6,000,000 bytes may be shown before off-screen
     * images are evicted.
     */
    private int mMaxMemorySize = 6000000;
    
    /**
     * The editor that cursor, style, link and insert operations act on; set by onFocusChange,
     * addEditTextView and the restore methods.
     */
    private EditText mCurrentEditText = null;
    /**
     * Non-text item picked by a long click, a cut-start click or a backspace at the start of an
     * editor; removeLjTag, updateSelectedView and setCurrentViewData act on it.
     */
    private View mSelectedView = null;
    /**
     * Static, so ids keep rising across all instances; loadFromViewItemList resets it to 500.
     * Image results find their view by these ids, so a replaced child must keep the old id.
     */
    private static int id_counter = 0; 
    
    /**
     * Set by onTextChanged and cleared after every key event handled in onKey, so a backspace
     * key-up can tell whether its key already edited text.
     */
    private boolean mTextChanged = false;
  
    /**
     * Bitmaps that arrived when their view was gone or memory was short while the image cache was
     * still being written, keyed by path plus the rotation cache suffix. They are recycled when
     * result code 5 arrives for that key, and recycleImages leaves bitmaps listed here alone.
     */
    private HashMap<String, Bitmap> mPendingDeleteImageList = new HashMap<String, Bitmap>();
    
    /**
     * Receives item clicks, deletion requests and interaction events, and answers cache lookups;
     * the handlers call it directly, so it must be set before the user edits.
     */
    LJPostViewEventListener mListener;
    
    /**
     * Result target passed to every ImageServiceHelper.loadImage call in this class;
     * registerReceiver attaches this view to it.
     */
    DetachableResultReceiver mResultsReceiver;  
    
    /**
     * Starts with one empty editor, so mCurrentEditText refers to a child from construction on.
     * The view is its own click listener, so taps that reach it go to onClick.
     */
    @SuppressLint("NewApi")
    public LJPostView(Context context) {
        super(context);
        
        setOrientation(VERTICAL);
        try {
            setOverScrollMode(OVER_SCROLL_NEVER);
        } catch (NoSuchMethodError e) {
            // not available on older platforms
        }
        addEditTextView(-1);
        mResultsReceiver = new DetachableResultReceiver(new Handler());
        setOnClickListener(this);
    }

    /**
     * Inflation constructor; it sets up the same state as the single-argument constructor.
     */
    public LJPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setOrientation(VERTICAL);
        try {
            setOverScrollMode(OVER_SCROLL_NEVER);
        } catch (NoSuchMethodError e) {
            // not available on older platforms
        }
        addEditTextView(-1);
        mResultsReceiver = new DetachableResultReceiver(new Handler());
        setOnClickListener(this);
    }

    /**
     * Called before localized placeholder strings are read in reloadImages and addImage;
     * Preferences decides the language.
     */
    public void updateContextLanguage(){
        Preferences.setContextLanguage(getContext());
    }
    
    /**
     * Resets to a single empty editor and clears the typing-style state; the image counters and
     * the pending bitmap map are left as they are.
     */
    public void clear(){
        this.removeAllViews();
        addEditTextView(-1);
        mStyle = 0;
        cursorLoc = 0;
        styleStart = -1;
    }
    
    public void setParentViewRect(Rect r){
        mParentRect = r;
    }
    
    public void setMaxMemorySize(int size){
        mMaxMemorySize = size;
    }
    
    /**
     * Resets only the counters; no bitmap is recycled here.
     */
    public void clearImageCache(){
        image_counter = 0;
        image_memory_size = 0;
        Log.d(LOG_TAG, "Number of images: " + image_counter);  
    }
    
    /**
     * Releases the bitmaps of all displayed images. A bitmap whose key for the current rotation is
     * in mPendingDeleteImageList is not recycled here, since result code 5 recycles it; each
     * ImageView is cleared either way. Picture placeholders, which are not ImageViews, are
     * skipped.
     */
    public void recycleImages(){
        for(int i = 0; i < this.getChildCount(); i++){
            ViewItemInfo info = (ViewItemInfo) getChildAt(i).getTag();
            if(info != null && info.type == 1){
                View child = getChildAt(i);
                if(child instanceof ImageView){
                    ImageView iv = (ImageView)child;
                    BitmapDrawable d = (BitmapDrawable)iv.getDrawable();
                    // The key matches the one onReceiveResult uses: the stored path plus
                    // ImageService's suffix for the current rotation.
                    String path = info.data + ImageService.getCacheFileSuffix(CommonUtils.getScreenRotation(getContext())); 
                    if(!mPendingDeleteImageList.containsKey(path)){
                        d.getBitmap().recycle();
                    }
                    iv.setImageBitmap(null);
                }
            }
        }
    }
    
    /**
     * Maps view id to stored path for every picture child, loaded or placeholder; these ids are
     * the keys getContentsHtml expects in its imageUrlMap.
     */
    public HashMap<Integer, String> getImagePathMap() {
        HashMap<Integer, String> resultMap = new HashMap<Integer, String>();
        for(int i = 0; i < this.getChildCount(); i++){
            ViewItemInfo info = (ViewItemInfo) getChildAt(i).getTag();
            if(info != null){
                Log.d(LOG_TAG, "View type = " + info.type);
                Log.d(LOG_TAG, "       id = " + this.getChildAt(i).getId());
                if(info.type == 1){
                    resultMap.put(getChildAt(i).getId(), (String)info.data);
                }
            }
        }
        return resultMap;
        
    }
    
    /**
     * Re-requests every picture that can be loaded without the network, for example after a
     * rotation, counting memory use from zero again.
     */
    public void reloadImages(){
        ImageServiceHelper.resetWorkerThreads(getContext());
        updateContextLanguage();
        image_counter = 0;
        image_memory_size = 0;
        for(int i = 0; i < this.getChildCount(); i++){
            View child = getChildAt(i);
            ViewItemInfo info = (ViewItemInfo) child.getTag();
            if(info != null && info.type == 1){
                String path = (String)info.data;
                // Each reloadable picture, shown or not, is replaced by a loading placeholder at
                // the same index and with the same id, so the result for that id lands in the
                // right place. Pictures neither cached for this rotation nor local are left
                // unchanged.
                if(isCachedImageAvailable(path)){
                    View v = replaceImageWithPlaceholder((String)info.data, getContext().getString(R.string.postview_image_loading_image), child, false);
                    ImageServiceHelper.loadImage(getContext(), path, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                    image_counter++;
                    Log.d(LOG_TAG, "Number of images: " + image_counter);  
                }else{
                    if(isImageLocal(path)){
                        View v = replaceImageWithPlaceholder((String)info.data, getContext().getString(R.string.postview_image_loading_image), child, false);
                        ImageServiceHelper.loadImage(getContext(), path, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver); 
                        image_counter++;
                        Log.d(LOG_TAG, "Number of images: " + image_counter); 
                    }
                }
            }
        }
    }
    
    /**
     * Returns the children's tag objects in order; text items first get the editor's current text,
     * spans included, as data. Every child must carry a tag here.
     */
    public ArrayList<ViewItemInfo> getViewItemList(){
        ArrayList<ViewItemInfo> list = new ArrayList<ViewItemInfo>();
        for(int i = 0; i < this.getChildCount(); i++){
            ViewItemInfo info = (ViewItemInfo) getChildAt(i).getTag();

            if(info.type == TYPE_TEXT){
                info.data = ((EditText)getChildAt(i)).getText();
            }
            list.add(info);             
        }
        return list;
    }
    
    /**
     * Rebuilds the children from an item list in restore mode, so each item is appended at the
     * end. Consecutive text items end up in one editor, because addEditTextView reuses an editor
     * that is already the last child.
     */
    private void loadFromViewItemList(ArrayList<ViewItemInfo> list){
        this.removeAllViews();
        id_counter = 500;
        for(int i = 0; i < list.size(); i++){
            ViewItemInfo info = list.get(i);
            switch(info.type){
            case TYPE_TEXT:
                this.addEditTextView(-1);
                CharSequence data = (CharSequence) info.data; 
                mCurrentEditText.append(data);
                mCurrentEditText.setSelection(data.length(), data.length());
                break;
                
            case TYPE_LJCUT_START:
            case TYPE_LJCUT_END:
            case TYPE_LJPOLL:    
                addLjTag(info.type, info.data, true);
                break;

            case TYPE_PICTURE:
                String path = (String)info.data;
                
                // Pictures cached for the current rotation or stored locally start loading at
                // once; any other picture gets a placeholder whose click starts the load.
                if(isCachedImageAvailable(path)){
                    View v = addImagePlaceHolder((String)info.data, getContext().getString(R.string.postview_image_loading_image), true);
                    ImageServiceHelper.loadImage(getContext(), path, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                    image_counter++;
                    Log.d(LOG_TAG, "Number of images: " + image_counter);  
                    
                }else{
                    if(isImageLocal(path)){
                        View v = addImagePlaceHolder((String)info.data, getContext().getString(R.string.postview_image_loading_image), true);
                        ImageServiceHelper.loadImage(getContext(), path, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                        image_counter++;
                        Log.d(LOG_TAG, "Number of images: " + image_counter);  
                    }else{
                        addImagePlaceHolder(path, getContext().getString(R.string.postview_image_click), true);
                    }
                }
                break;
                
            // Embedded objects become fixed placeholders that keep their markup in the tag for
            // getContentsHtml.
            case TYPE_OBJECT_PLACEHOLDER:
                View v = preparePlacehoderView(this.getResources().getString(R.string.postview_image_embedded_object), R.drawable.ic_embed, null);
                v.setTag(info);
                addViewItem(v, true);
                break;
            }
        }
        // An empty list still leaves one editor, so mCurrentEditText refers to a child.
        if(list.size() == 0){
            addEditTextView(0);
        }
    }

    /**
     * Writes the children in order: their ids go to VIEW_IDS_ARRAY, and each tagged child stores
     * its type under "VIEWTYPE_" + id and, when it has one, its data under "VIEWDATA_" + id. Polls
     * store themselves through LJPoll.saveToBundle with the id as key, and cut ends store only a
     * type.
     */
    public void saveToBundle(Bundle bundle){
        ArrayList<Integer> ids_array = new ArrayList<Integer>();  
        for(int i = 0; i < this.getChildCount(); i++){
            View child = getChildAt(i);
            int view_id = child.getId();
            ids_array.add(view_id);
            String value = null;
            ViewItemInfo info = (ViewItemInfo) getChildAt(i).getTag();
            if(info != null){
                switch(info.type){
                case TYPE_TEXT:
                    // Text is kept as HTML so its spans survive; the newlines in Html.toHtml's
                    // output are removed.
                    value = Html.toHtml(((EditText)child).getText()).trim().replaceAll("\n", "");
                    // Moves line breaks out of paragraph ends, repeating until none are left:
                    // "<p>a<br><br></p>" becomes "<p>a<br></p><br>" and then "<p>a</p><br><br>".
                    while(value.contains("<br></p>")){
                        value = value.replaceAll("<br></p>", "</p><br>");
                    }
                    // An empty editor still stores a paragraph, so loadFromBundle recreates it.
                    if(value.length() == 0){
                        value = "<p></p>";
                    }
                    break;

                case TYPE_LJCUT_START:
                    value = (String)info.data;
                    break;                
                    
                case TYPE_LJPOLL:
                    LJPoll poll = (LJPoll)info.data;
                    poll.saveToBundle(bundle, view_id);
                    break;                
                    
                case TYPE_PICTURE:
                    value = (String)info.data;
                    break;
                    
                case TYPE_OBJECT_PLACEHOLDER:
                    value = (String)info.data;
                    break;
                    
                }
                bundle.putInt("VIEWTYPE_" + view_id, info.type);
                if(value != null){
                    bundle.putString("VIEWDATA_" + view_id, value);
                }
            }
        }
        bundle.putIntegerArrayList("VIEW_IDS_ARRAY", ids_array);
        // Cursor and selected item are saved by id so loadFromBundle can find the same positions
        // again.
        if(mCurrentEditText != null){
            bundle.putInt("CURRENT_VIEW_ID", mCurrentEditText.getId());
            bundle.putInt("SELECTION_START", mCurrentEditText.getSelectionStart());
            bundle.putInt("SELECTION_END", mCurrentEditText.getSelectionEnd());
        }
        if(mSelectedView != null){
            bundle.putInt("SELECTED_VIEW_ID", mSelectedView.getId());
        }
    }
    
    /**
     * Rebuilds the children from saveToBundle's keys in the saved order. Restored views get new
     * ids from id_counter; the saved ids serve only as bundle keys and for matching
     * CURRENT_VIEW_ID and SELECTED_VIEW_ID. A missing key reads as 0, which matches no view, since
     * ids start at 1.
     */
    public void loadFromBundle(Bundle bundle){
        this.removeAllViews();
        
        ArrayList<Integer> ids_array = bundle.getIntegerArrayList("VIEW_IDS_ARRAY");
        int current_view_id = bundle.getInt("CURRENT_VIEW_ID");
        int selected_view_id = bundle.getInt("SELECTED_VIEW_ID");
        
        EditText current_view = null;
        for(Integer view_id: ids_array){
            int view_type = bundle.getInt("VIEWTYPE_" + view_id, -1);
            String data = bundle.getString("VIEWDATA_" + view_id);
            View v = null;
            
            switch(view_type){
            case TYPE_TEXT:
                EditText view = addEditTextView(-1);
                
                // The tag handler turns strike and s elements into StrikethroughSpans through
                // processStrike; Html.fromHtml handles the other tags itself.
                CharSequence content = Html.fromHtml(data.trim(), null, new Html.TagHandler() {
                    @Override
                    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
                            processStrike(opening, output);
                        }
                    }
                    
                });
                
                // Drops the last two characters, the paragraph break Html.fromHtml produces for
                // the saved <p> wrapper, so the wrapper does not add a trailing line break to the
                // editor.
                if(content.length() >=2){
                    SpannableStringBuilder builder = new SpannableStringBuilder(content);
                    content = builder.subSequence(0, content.length() - 2);  
                }
                mCurrentEditText.append(content);
                mCurrentEditText.setSelection(content.length(), content.length());
                if(view_id == current_view_id){
                    current_view = view;
                }
                break;

            case TYPE_PICTURE:
                String path = data;
                
                if(isCachedImageAvailable(path)){
                    View pv = addImagePlaceHolder(path, getContext().getString(R.string.postview_image_loading_image), true);
                    // The load is already requested, so a tap on this placeholder must not request
                    // it again.
                    pv.setOnClickListener(null);
                    ImageServiceHelper.loadImage(getContext(), path, pv.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                    image_counter++;
                    Log.d(LOG_TAG, "Number of images: " + image_counter);  
                }else{
                    if(isImageLocal(path)){
                        View pv = addImagePlaceHolder(path, getContext().getString(R.string.postview_image_loading_image), true);
                        ImageServiceHelper.loadImage(getContext(), path, pv.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                        image_counter++;
                    }else{
                        addImagePlaceHolder(path, getContext().getString(R.string.postview_image_click), true);
                    }
                }
                break;
                
            case TYPE_LJCUT_START:
            case TYPE_LJCUT_END:
                v = addLjTag(view_type, data, true);
                break;
                
            case TYPE_LJPOLL:
                LJPoll poll = new LJPoll(bundle, view_id);
                v = addLjTag(view_type, poll, true);
                break;
                
            case TYPE_OBJECT_PLACEHOLDER:
                v = preparePlacehoderView(this.getResources().getString(R.string.postview_image_embedded_object), R.drawable.ic_embed, null);
                ViewItemInfo info = new ViewItemInfo();
                info.type = TYPE_OBJECT_PLACEHOLDER;
                info.data = data;
                v.setTag(info);
                addViewItem(v, true);
                break;
            }
            // Only the cut, poll and embedded-object cases set v, so a saved selection on a text
            // or picture item restores as null.
            if(selected_view_id == view_id){
                mSelectedView = v;
            }
        }
        // Focus returns to the editor that was current at save time; otherwise mCurrentEditText
        // stays on the last editor added.
        if(current_view != null){
            mCurrentEditText = current_view;
            mCurrentEditText.requestFocus();
        }
    }
    
    /**
     * Converts strike tags into spans in two steps: the opening tag leaves a zero-length
     * SPAN_MARK_MARK marker at the current end, and the closing tag replaces that marker with a
     * real span from the marker to the current end. Example: for "a<s>bc</s>" the marker sits at
     * 1, and the closing tag at 3 gives a span over [1, 3), "bc"; an empty element leaves no span.
     */
    private static void processStrike(boolean opening, Editable output) {
        int len = output.length();
        if (opening) {
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            if (where != len) {
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    
    /**
     * Returns the last span of the kind whose flags are exactly SPAN_MARK_MARK, that is the most
     * recent opening marker, or null if there is none; finished spans carry
     * SPAN_EXCLUSIVE_EXCLUSIVE and are skipped.
     */
    private static Object getLast(Editable text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (0 == objs.length) {
            return null;
        } else {
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }
    
    
    /**
     * Replaces the content with the parsed markup and puts the cursor at the start of the first
     * editor, which becomes current.
     */
    public void setContentsFromHtml(String source){
        
        ArrayList<ViewItemInfo> items = EventPostHtmlHandler.parse(getContext(), source);
        loadFromViewItemList(items);
        for(int i = 0; i < this.getChildCount(); i++){
            View child = getChildAt(i); 
            ViewItemInfo info = (ViewItemInfo)child.getTag();
            if(info != null && info.type == 0){
                mCurrentEditText = (EditText) child; 
                break;
            }
        }
        if(mCurrentEditText != null){
            mCurrentEditText.setSelection(0, 0); 
            mCurrentEditText.requestFocus();
        }
    }
    
    /**
     * Looks up the local file for a server image URL in the database; each
     * OpenHelperManager.getHelper is paired with releaseHelper, as its reference counting
     * requires.
     */
    private String getChachedImagePath(String serverUrl){
        DatabaseHelper helper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        String path = helper.getCachedImagePath(serverUrl);
        OpenHelperManager.releaseHelper();
        return path;
    }


    public String getContentsHtml(Map<Integer, String> imageUrlMap){
        return getContentsHtml(imageUrlMap, false);
    }
    
    /**
     * Serializes the children in order into post HTML. imageUrlMap, when given, supplies each
     * picture's URL by view id and a picture without an entry is left out; when it is null the
     * stored path is used. prepareForAutoformat replaces each line break in text with U+2021 and
     * leaves empty editors out.
     */
    public String getContentsHtml(Map<Integer, String> imageUrlMap, boolean prepareForAutoformat){
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < this.getChildCount(); i++){
            
            View child = getChildAt(i);
            ViewItemInfo info = (ViewItemInfo) child.getTag();
            if(info != null){
                switch(info.type){
                case TYPE_TEXT:
                    // In autoformat mode newlines become this character before Html.toHtml runs,
                    // so the line structure passes through as plain characters.
                    char ascii_code = '\u2021';
                    String aChar = new Character(ascii_code).toString();
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if(prepareForAutoformat){
                        Editable e = ((EditText)child).getText();
                        Pattern p = Pattern.compile("\n");
                        Matcher m = p.matcher(e);
                        int current_pos = 0;
                        while(m.find()){
                            int start = m.start(0);
                            int end = m.end(0);
                            sb.append(e.subSequence(current_pos, start));
                            sb.append(aChar);
                            current_pos = end;
                        }
                        sb.append(e.subSequence(current_pos, e.length()));
                    }else{
                        // Outside autoformat mode the editor's cursor is moved to the end of its
                        // text as a side effect.
                        EditText editor = (EditText)child; 
                        editor.setSelection(editor.getText().length(), editor.getText().length());                        
                        sb.append(editor.getText());
                    }
                    
                    // Only autoformat mode skips an empty editor; otherwise the empty text goes on
                    // to become "<br>" below.
                    if(sb.length() == 0){
                        if(sb.length() == 0){
                            if(prepareForAutoformat){
                                break;
                            }
                        }
                    }
                    String h = Html.toHtml(sb);
                    // A blank line becomes <br>, and the remaining single newlines of toHtml's
                    // output are dropped.
                    h = h.replaceAll("\n\n", "<br>");
                    h = h.replaceAll("\n", "");
                    // Markup the user typed, such as the lj user tags insertUser inserts as text,
                    // comes out of Html.toHtml escaped; turning &lt; and &gt; back makes it real
                    // markup in the post.
                    h = h.replaceAll("&lt;", "<");
                    h = h.replaceAll("&gt;", ">");
                    // Double quotes inside a style's font-family become &quot;, so they do not end
                    // the surrounding style attribute early.
                    h = h.replaceAll("font-family: \"(.*?)\"", "font-family: &quot;$1&quot;");

                    // Strips the outer paragraph: the leading "<p>" and the final four characters,
                    // the length of "</p>". Example: "<p>hi</p>" becomes "hi".
                    if(h.startsWith("<p>")){
                        h = h.substring(3, h.length() - 4);
                    }
                    // An editor that produced no markup still yields a line break.
                    if(h.length() == 0){
                        h = "<br>";
                    }
                    Entities entities = new Entities();
                    h = entities.unescape(h);
                    result.append(h);  
                    break;
                    
                case TYPE_PICTURE:
                    String url;
                    if(imageUrlMap == null){
                        url = (String)info.data;
                    }else{
                        url = imageUrlMap.get(child.getId());
                    }
                    // A remote URL is measured through its locally cached file, a local path
                    // directly; if the file is found and its height is above 17 the tag is wrapped
                    // in a paragraph, otherwise it stays inline. A missing file only prints a
                    // stack trace, and the unwrapped tag is still written.
                    if(url != null){
                        String image_src = "<img src=\"" + url + "\"/>";
                        String image_file_path;
                        if(url.startsWith("http")){
                            image_file_path = getChachedImagePath(url);
                        }else{
                            image_file_path = url;
                        }
                        if(image_file_path != null){
                            try {
                                Rect r = ImageUtils.getImageSize(image_file_path);
                                if(r.height() > 17){
                                    image_src = "<p>" + image_src + "</p>";    
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        result.append(image_src);
                    }
                    break;
                    
                case TYPE_LJCUT_START:
                    // The start marker opens a paragraph and the lj-cut element; TYPE_LJCUT_END
                    // writes the closing pair in reverse order.
                    String cut_tag_start = "<p><lj-cut text=\"" +(String)info.data + "\">";
                    result.append(cut_tag_start);
                    break;
                    
                case TYPE_LJCUT_END:
                    String cut_tag_end = "</lj-cut></p>";
                    result.append(cut_tag_end);
                    break;                
                    
                case TYPE_LJPOLL:
                    String poll_html = ((LJPoll)info.data).getHtml(); 
                    result.append(poll_html);
                    break;                
                    
                case TYPE_OBJECT_PLACEHOLDER:
                    String str = "<p>" + (String)info.data + "</p>"; 
                    result.append(str);
                    break;                
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Adds a loading placeholder for the image at data and requests it; the bitmap argument is not
     * read, the image arrives later through onReceiveResult, and the method always returns null.
     */
    public ImageView addImage(Bitmap img, String data) {
        updateContextLanguage();
        View v = addImagePlaceHolder(data, getContext().getString(R.string.postview_image_loading_image), false);
        ImageServiceHelper.loadImage(getContext(), data, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
        image_counter++;
        Log.d(LOG_TAG, "Number of images: " + image_counter);  
        return null;
    }
    
    /**
     * Inserts a non-text view relative to the cursor in the current editor and returns its index.
     * Interactive insertion has three cases: the cursor at 0 puts the view above the editor behind
     * a new empty editor, a cursor inside the text splits the editor, and a cursor at the end puts
     * the view below with an empty editor after it. In restore mode the view is simply appended.
     * Every case gives the view a fresh id and this class as long-click listener.
     */
    private int addViewItem(View view, boolean onViewRestore){
        view.setId(++id_counter);
        int cursor_pos = mCurrentEditText.getSelectionStart();
        int text_length = mCurrentEditText.getText().length();
        int view_pos = this.indexOfChild(mCurrentEditText);
        int new_view_pos = 0;
        
        // Example: with [E0] and the cursor at 0, addEditTextView(0) creates E1 at index 0 and the
        // view goes to 1, giving [E1, view, E0]; E0 is made current again because addEditTextView
        // switched to E1.
        if((cursor_pos == 0)&&(!onViewRestore)){
            EditText currentText = mCurrentEditText;
            
            if(view_pos == 0){
                addEditTextView(0);
                addView(view, 1);
                new_view_pos = 1;
            }else{
                addEditTextView(view_pos);
                addView(view, view_pos+1);
                new_view_pos = view_pos+1;
            }
            
            mCurrentEditText = currentText;
            mCurrentEditText.requestFocus();
            
        }else if((cursor_pos < text_length)&&(!onViewRestore)){
            Editable text = mCurrentEditText.getText();
            CharSequence text_before_cursor = text.subSequence(0, cursor_pos).toString().trim();
            CharSequence text_after_cursor = text.subSequence(cursor_pos, text_length).toString().trim();
            
            addView(view, view_pos+1);
            mCurrentEditText.setText(text_before_cursor);
            addEditTextView(view_pos+2);
            mCurrentEditText.append(text_after_cursor);
            new_view_pos = view_pos+1;
        }else {
            if(!onViewRestore){
                addView(view, view_pos+1);
                if(!onViewRestore){
                    addEditTextView(view_pos+2);
                }
                new_view_pos = view_pos+1;
            }else {
                addView(view);
                new_view_pos = indexOfChild(view);
            }
        }
        view.setOnLongClickListener(this);
        return new_view_pos;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(LOG_TAG, "PostView:OnLayout");
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Only logs the new size; the superclass method is not called.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(LOG_TAG, "PostView:OnSizeChanged w = " + w);
        Log.d(LOG_TAG, "PostView:OnSizeChanged h = " + h);
        
    }
    
    /**
     * Removes mSelectedView through removeViewElement, so the editors around it are merged.
     */
    public void removeSelectedView(){
        removeViewElement(mSelectedView);
    }
    
    private void removeViewElement(int view_pos){
        View v = getChildAt(view_pos);
        removeViewElement(v);
    }
    
    /**
     * Removes one child. When it sits between two editors, the lower editor's text is appended to
     * the upper one after a newline and the lower editor is removed too, so the two editors do not
     * end up adjacent. Example: [E"ab", image, E"cd"] becomes [E"ab\ncd"]. The lower text is
     * joined as a String, so its spans are not carried over. The first and last children are
     * removed without merging, and the neighbours' tags must be set.
     */
    private void removeViewElement(View v){
        int view_index = this.indexOfChild(v);
        int view_count = this.getChildCount();
        
        ViewItemInfo info;
        if(view_index == 0){
            removeView(v);
        }else if(view_index == (view_count - 1)){
            removeView(v);
        }else{
            View top_view = this.getChildAt(view_index - 1);
            info = (ViewItemInfo) top_view.getTag();
            if(info.type == TYPE_TEXT){
                View bottom_view = this.getChildAt(view_index + 1);
                info = (ViewItemInfo) bottom_view.getTag();
                if(info.type == TYPE_TEXT){
                    removeView(v);
                    EditText top = (EditText) top_view;
                    EditText bottom = (EditText) bottom_view;
                    top.append("\n" + bottom.getText());
                    removeView(bottom_view);  
                }else{
                    removeView(v);
                }
            }else{
                removeView(v);
            }
        }
    }
    
    /**
     * Public entry for interactive insertion at the cursor; the private overload does the work.
     */
    public void addLjTag(int ljtag_type, Object data){
        addLjTag(ljtag_type, data, false);
    }
    
    /**
     * Returns -1 when no item is selected.
     */
    public int getSelectedViewIndex(){
        return this.indexOfChild(mSelectedView);
    }
    
    /**
     * An index out of range leaves no selection, since getChildAt then returns null.
     */
    public void setSelectedView(int index){
        mSelectedView = this.getChildAt(index);
    }
    
    public EditText getSelectedEditText(){
        return mCurrentEditText;
    }
    
    /**
     * Stores new data on the selected cut start or poll and refreshes its label: a cut start shows
     * the cut text, a poll its summary from LJPoll.getPollText. Other types are ignored.
     */
    public void updateSelectedView(Object data){
        ViewItemInfo info = (ViewItemInfo)mSelectedView.getTag();
        switch(info.type){
        case TYPE_LJCUT_START:
            setCurrentViewData(data);
            TextView tag = (TextView)mSelectedView;
            tag.setText((String)data);
            break;
        case TYPE_LJPOLL:
            setCurrentViewData(data);
            LJPoll poll = (LJPoll) data;
            tag = (TextView)mSelectedView.findViewById(R.id.placeholder_text);
            tag.setText(poll.getPollText(this.getResources().getString(R.string.ljpoll_poll_type)));
            break;
        }
    }
    
    /**
     * Creates a cut marker or a poll placeholder. An interactive cut start also creates the end
     * marker and an editor between the two, notifies the listener and returns null; in restore
     * mode only the requested marker is appended and returned, since a restored list carries start
     * and end as separate items.
     */
    private View addLjTag(int ljtag_type, Object data, boolean onViewRestore){
        TextView view_start;
        TextView view_end;
        View v = null;
        
        ViewItemInfo info;
        switch(ljtag_type){
            case TYPE_LJCUT_START:
                String string_data = (String)data;
                view_start = new TextView(getContext());
                view_start.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ljcut_begin, 0, 0, 0);
                view_start.setText(string_data);
                view_start.setCompoundDrawablePadding(10);
                view_start.setPadding(15, 0, 0, 0);
                info = new ViewItemInfo();
                info.type = TYPE_LJCUT_START;
                info.data = string_data;
                view_start.setTag(info);
                view_start.setOnClickListener(this);
                
                if(!onViewRestore){
                    int selection_start = mCurrentEditText.getSelectionStart();
                    int selection_end = mCurrentEditText.getSelectionEnd();
                    // With no selection the cut is empty: the start marker goes in at the cursor,
                    // a new editor follows it, then the end marker, and that inner editor is
                    // current so typing lands inside the cut.
                    if(selection_start == selection_end){
                        int view_pos = addViewItem(view_start, onViewRestore);
                        addEditTextView(view_pos+1);
                        view_end = new TextView(getContext());
                        view_end.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ljcut_end, 0, 0, 0);
                        view_end.setText("");
                        view_end.setCompoundDrawablePadding(10);
                        view_end.setPadding(15, 0, 0, 0);
                        info = new ViewItemInfo();
                        info.type = TYPE_LJCUT_END;
                        info.data = null;
                        view_end.setTag(info);
                        view_end.setId(++id_counter);
                        view_end.setOnLongClickListener(this);
                        addView(view_end, view_pos+2);
                    }else{
                        // A selection can be reversed, so the bounds are ordered first.
                        if(selection_start > selection_end){
                            int tmp = selection_end;
                            selection_end = selection_start;
                            selection_start = tmp;
                        }
                        // Splits the editor into three trimmed plain-text parts and wraps the
                        // middle one. Example: "hello world" with "lo wo" selected (3 to 8) ends
                        // as [E"hel", start, E"lo wo", end, E"rld"]: the cursor is put at the end
                        // of "hel" so addViewItem takes its end-of-text case, its new editor
                        // receives "rld", and a further editor created above that one holds "lo
                        // wo".
                        Editable text = mCurrentEditText.getText();
                        int text_length = text.length();
                        CharSequence text_before_selection = text.subSequence(0, selection_start).toString().trim();
                        CharSequence text_selection = text.subSequence(selection_start, selection_end).toString().trim(); 
                        CharSequence text_after_selection = text.subSequence(selection_end, text_length).toString().trim();
                        
                        mCurrentEditText.setText(text_before_selection);
                        mCurrentEditText.setSelection(text_before_selection.length(), text_before_selection.length());
                        int view_pos = addViewItem(view_start, onViewRestore);
                        mCurrentEditText.setText(text_after_selection);
                        addEditTextView(view_pos+1);
                        mCurrentEditText.setText(text_selection);
                        view_end = new TextView(getContext());
                        view_end.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ljcut_end, 0, 0, 0);
                        view_end.setText("");
                        view_end.setCompoundDrawablePadding(10);
                        view_end.setPadding(15, 0, 0, 0);
                        info = new ViewItemInfo();
                        info.type = TYPE_LJCUT_END;
                        info.data = null;
                        view_end.setTag(info);
                        view_end.setId(++id_counter);
                        view_end.setOnLongClickListener(this);
                        addView(view_end, view_pos+2);
                    }
                    mListener.onViewInteraction(true);
                }else{
                    addViewItem(view_start, true);
                    v = view_start;
                }
                break;
                
            // End markers built here get no click listener, so only the long click set in
            // addViewItem selects them.
            case TYPE_LJCUT_END:
                view_end = new TextView(getContext());
                view_end.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ljcut_end, 0, 0, 0);
                view_end.setText("");
                view_end.setCompoundDrawablePadding(10);
                view_end.setPadding(15, 0, 0, 0);
                info = new ViewItemInfo();
                info.type = TYPE_LJCUT_END;
                info.data = null;
                view_end.setTag(info);
                addViewItem(view_end, onViewRestore);
                v = view_end;
                break;

            // Poll placeholders show the poll summary left-aligned and keep the LJPoll object as
            // data.
            case TYPE_LJPOLL:
                LJPoll poll = (LJPoll) data;
                v = preparePlacehoderView(poll.getPollText(this.getResources().getString(R.string.ljpoll_poll_type)), R.drawable.ic_ljpoll, null);
                TextView tv = (TextView) v.findViewById(R.id.placeholder_text);
                tv.setGravity(Gravity.LEFT);
                ((LinearLayout)v).setGravity(Gravity.LEFT);
                info = new ViewItemInfo();
                info.type = TYPE_LJPOLL;
                info.data = data;
                v.setTag(info);
                addViewItem(v, onViewRestore);
                break;
                
        }
        return v;
    }
    
    /**
     * Inflates the shared placeholder layout with a new id. Without a size it fills the width with
     * horizontal margins of 15 and vertical margins of 10; with a size it gets fixed dimensions,
     * the width reduced by 10.
     */
    private View preparePlacehoderView(String text, int icon_resource_id, Size size){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.placeholder_element, null);
        LinearLayout.LayoutParams params;
        if(size == null){
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 10, 15, 10);
        }else{
            params = new LinearLayout.LayoutParams(size.getWidth()-10, size.getHeight());
        }
        
        view.setLayoutParams(params);
        view.setId(++id_counter);
        
        TextView tv = (TextView) view.findViewById(R.id.placeholder_text);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        tv.setCompoundDrawablesWithIntrinsicBounds(icon_resource_id, 0, 0, 0);
        tv.setCompoundDrawablePadding(20);
        
        return view;
        
    }
    
    /**
     * Removes the selected cut marker together with its partner, or a selected poll; only cut
     * removals notify the listener.
     */
    public void removeLjTag(){
        ViewItemInfo info = (ViewItemInfo)mSelectedView.getTag();
        int view_pos;
        int i;
        switch(info.type){
        case TYPE_LJCUT_START:
            view_pos = this.indexOfChild(mSelectedView);
            // The nearest end marker below the selected start is removed, and then the start
            // itself. Both go through removeViewElement, so editors around them are merged.
            for(i = view_pos + 1; i < this.getChildCount(); i++){
                View v = getChildAt(i);
                ViewItemInfo item_info = (ViewItemInfo) v.getTag();
                if(item_info.type == TYPE_LJCUT_END){
                    removeViewElement(v);
                    break;
                }
            }
            removeSelectedView();
            mListener.onViewInteraction(true);
            break;
        case TYPE_LJCUT_END:
            // For an end marker the nearest start above it is removed, then the end itself.
            view_pos = this.indexOfChild(mSelectedView);
            for(i = view_pos - 1; i >= 0; i--){
                ViewItemInfo item_info = null;
                View v = getChildAt(i);
                item_info = (ViewItemInfo) v.getTag();
                if(item_info.type == TYPE_LJCUT_START){
                    removeViewElement(v);
                    break;
                }
            }
            removeSelectedView();
            mListener.onViewInteraction(true);
            break;
        case TYPE_LJPOLL:
            removeSelectedView();
            break;
        }
    }
    
    /**
     * Walks up from the current editor and lets the nearest cut marker decide. Example: [start, E]
     * gives true, [start, E, end, E] with the last editor current gives false, and no marker above
     * gives false.
     */
    public boolean isInsideLjCut(){
        boolean inside = false;
        
        int view_pos = this.indexOfChild(mCurrentEditText);
        for(int i = view_pos - 1; i >= 0; i--){
            ViewItemInfo item_info = null;
            View v = getChildAt(i);
            item_info = (ViewItemInfo) v.getTag();
            if(item_info != null){
                if(item_info.type == TYPE_LJCUT_START){
                    inside = true;
                    break;
                }
                
                if(item_info.type == TYPE_LJCUT_END){
                    inside = false;
                    break;
                }
            }
        }
        return inside;
    }
    
    /**
     * Appends an anchor whose href is the given text to the last editor, or to a new editor when
     * the last child is not one, and places the cursor before "</a>", four characters from the
     * end, so link text can be typed.
     */
    public void addExtraText(String text){
        EditText editText = addEditTextView(-1);
        CharSequence str = "<a href=\"" + text + "\"></a>";
        editText.append(str);
        int len = editText.getText().length();
        editText.setSelection(len - 4, len - 4);
    }
    
    /**
     * Returns an editor at position (-1 appends) and makes it current. When the child just above
     * that position is already an editor, that editor is reused and nothing is added, which keeps
     * editors from sitting next to each other. New editors get this class as focus, text, touch
     * and key listener.
     */
    private EditText addEditTextView(int position){
        EditText edittext;
        
        int new_view_pos;
        if(position == -1){
            new_view_pos = this.getChildCount();
        }else{
            new_view_pos = position;
        }
        
        if(new_view_pos != 0){
            View top_view = this.getChildAt(new_view_pos-1);
            ViewItemInfo info = (ViewItemInfo) top_view.getTag();
            if((info != null)&&(info.type == TYPE_TEXT)){
                mCurrentEditText = (EditText)top_view;
                edittext = mCurrentEditText;
                return edittext;
            }
        }
            
        edittext = new EditText(getContext());
        edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edittext.setGravity(Gravity.TOP | Gravity.LEFT);
        edittext.setMinLines(1);
        edittext.setMaxLines(128);
        // 0xffffff has a zero alpha byte, so the background is fully transparent.
        edittext.setBackgroundColor(0xffffff);
        edittext.setId(++id_counter);
        edittext.setOnFocusChangeListener(this);
        edittext.addTextChangedListener(this);
        edittext.setOnTouchListener(this);
        edittext.setOnKeyListener(this);
        
        ViewItemInfo info = new ViewItemInfo();
        info.type = TYPE_TEXT;
        edittext.setTag(info);
        if(position == -1){
            this.addView(edittext);
        }else{
            this.addView(edittext, position);
        }
        this.focusableViewAvailable(edittext);
        edittext.requestFocus();
        
        return edittext;
    }
    
    /**
     * Returns the style bitmask of the text at the cursor or selection and stores it in mStyle,
     * which afterTextChanged applies to new text. An empty editor returns 0 without touching
     * mStyle, so a style toggled there still applies to the first typed character.
     */
    public int getStyle(){
        if(mCurrentEditText.getText().length() == 0) {
            return 0;
        } else {
            int style = 0;
            int selectionStart = mCurrentEditText.getSelectionStart();
            int selectionEnd = mCurrentEditText.getSelectionEnd();
            if(selectionStart > selectionEnd) {
                int temp = selectionEnd;
                selectionEnd = selectionStart;
                selectionStart = temp;
            }
            if(selectionStart == selectionEnd) {
                // A collapsed cursor is widened to one neighbouring character, so the style of the
                // adjacent text is reported. Example: in "abc" the cursor at 3 checks [2, 3), "c".
                // The cursor at 0 checks [0, 1).
                if(selectionStart == mCurrentEditText.getText().length()) {
                    selectionStart --;
                } else {
                    selectionEnd ++;
                }
            }
            
            // Any StyleSpan overlapping the range counts; a span whose style is BOLD_ITALIC
            // matches neither check.
            if(selectionEnd > selectionStart) {
                Spannable str = mCurrentEditText.getText();
                StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                for(int i=0; i < ss.length; i++) {
                    if(ss[i].getStyle() == Typeface.BOLD) {
                        style = style | STYLE_BOLD;
                    }
                    if(ss[i].getStyle() == Typeface.ITALIC) {
                        style = style | STYLE_ITALIC;
                    }
                }
                StrikethroughSpan[] strikeSpans = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                if(strikeSpans.length != 0) {
                    style = style | STYLE_STRIKETHROUGH;
                }
            }

            mStyle = style;
            
            return mStyle;
        }
    }
    
    /**
     * Flips bold for text typed next and, when text is selected, toggles it on the selection:
     * every bold span touching the selection is removed whole, including parts outside it, and if
     * none existed the selection is made bold. styleStart moves to the selection start so
     * afterTextChanged extends from there.
     */
    public void toggleStyleBold(){
        mStyle ^= STYLE_BOLD;
        int selectionStart = mCurrentEditText.getSelectionStart();
        styleStart = selectionStart;
        int selectionEnd = mCurrentEditText.getSelectionEnd();
        if(selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        if(selectionEnd > selectionStart) {
            Spannable str = mCurrentEditText.getText();
            StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
            boolean exists = false;
            for(int i=0; i < ss.length; i++) {
                if(ss[i].getStyle() == Typeface.BOLD) {
                    str.removeSpan(ss[i]);
                    exists = true;
                }
            }
            if(!exists) {
                str.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Same scheme as toggleStyleBold, for italic spans.
     */
    public void toggleStyleItalic(){
        mStyle ^= STYLE_ITALIC;
        int selectionStart = mCurrentEditText.getSelectionStart();
        styleStart = selectionStart;
        int selectionEnd = mCurrentEditText.getSelectionEnd();
        if(selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        if(selectionEnd > selectionStart) {
            Spannable str = mCurrentEditText.getText();
            StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
            boolean exists = false;
            for(int i=0; i < ss.length; i++) {
                if(ss[i].getStyle() == Typeface.ITALIC) {
                    str.removeSpan(ss[i]);
                    exists = true;
                }
            }
            if(!exists) {
                str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    
    /**
     * Same scheme for strikethrough, except that every StrikethroughSpan touching the selection
     * counts, since that span has no style value to check.
     */
    public void toggleStyleStrikethrough(){
        mStyle ^= STYLE_STRIKETHROUGH;
        int selectionStart = mCurrentEditText.getSelectionStart();
        styleStart = selectionStart;
        int selectionEnd = mCurrentEditText.getSelectionEnd();
        if(selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        if(selectionEnd > selectionStart) {
            Spannable str = mCurrentEditText.getText();
            StrikethroughSpan[] ss = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
            boolean exists = false;
            for(int i=0; i < ss.length; i++) {
                str.removeSpan(ss[i]);
                exists = true;
            }
            if(!exists) {
                str.setSpan(new StrikethroughSpan(), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    
    /**
     * Tests one STYLE_ flag in a bitmask; for example isStyleSet(5, STYLE_BOLD) is true.
     */
    static public boolean isStyleSet(int style, int styleValue){
        return ((style & styleValue) != 0);
    }

    private boolean isStyleSet(int style){
        return ((mStyle & style) != 0);
    }
    
    /**
     * After every change, each active style is reapplied from styleStart to the cursor, replacing
     * the matching spans found in that range with one span. Example: bold on, styleStart 5,
     * cursorLoc 5; typing "a" moves the cursor to 6 and gives bold [5, 6), and typing "b" widens
     * it to [5, 7).
     */
    @Override
    public void afterTextChanged(Editable s) {
        int position = Selection.getSelectionStart(mCurrentEditText.getText());
        if(position < 0){
            position = 0;
        }
        if(position > 0) {
            // styleStart is reset when the cursor is before it or has jumped more than one past
            // cursorLoc. A jump of several characters, such as pasting 3 at cursorLoc 5 (cursor
            // 8), starts at cursorLoc and gives [5, 8); otherwise only the character just typed is
            // covered, from position - 1.
            if(styleStart > position || position > cursorLoc+1) {
                if((position - cursorLoc) > 1) {
                    styleStart = cursorLoc;
                } else {
                    styleStart = position-1;
                }
            }
            if(isStyleSet(STYLE_BOLD)) {
                StyleSpan[] ss = s.getSpans(styleStart, position, StyleSpan.class);
                for(int i=0; i < ss.length; i++) {
                    if(ss[i].getStyle() == Typeface.BOLD) {
                        s.removeSpan(ss[i]);
                    }
                }
                s.setSpan(new StyleSpan(Typeface.BOLD), styleStart, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(isStyleSet(STYLE_ITALIC)) {
                StyleSpan[] ss = s.getSpans(styleStart, position, StyleSpan.class);
                for(int i=0; i < ss.length; i++) {
                    if(ss[i].getStyle() == Typeface.ITALIC) {
                        s.removeSpan(ss[i]);
                    }
                }
                s.setSpan(new StyleSpan(Typeface.ITALIC), styleStart, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(isStyleSet(STYLE_STRIKETHROUGH)) {
                StrikethroughSpan[] ss = s.getSpans(styleStart, position, StrikethroughSpan.class);
                for(int i=0; i < ss.length; i++) {
                    s.removeSpan(ss[i]);
                }
                s.setSpan(new StrikethroughSpan(), styleStart, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Remembered for the next change; onTouch also updates it after a tap.
        cursorLoc = Selection.getSelectionStart(mCurrentEditText.getText());
    }
    
    /**
     * Swaps a picture child for a placeholder at the same index with the same id. With set_size,
     * an ImageView's current dimensions are passed, so the placeholder is laid out at the image's
     * size rather than full width; freeMemory relies on this.
     */
    private View replaceImageWithPlaceholder(String data, String text, View view, boolean set_size){
        int index = indexOfChild(view);
        Size size = null;
        if(set_size){
            if(view instanceof ImageView){
                size = new Size(view.getHeight(), view.getWidth());
            }
        }
        return addImagePlaceHolder(data, text, index, false, size);    
    }
    
    private View addImagePlaceHolder(String data, String text, boolean onViewRestore){
        return addImagePlaceHolder(data, text, -1, onViewRestore, null);
    }
    
    /**
     * image_pos -1 inserts through addViewItem at the cursor, or appends when restoring; otherwise
     * the child at that index is replaced and its id carried over, so a pending load result for
     * that id finds the new placeholder. The placeholder gets both long-click and click listeners,
     * and a click starts a load in onClick.
     */
    private View addImagePlaceHolder(String path, String text, int image_pos, boolean onViewRestore, Size size){
        View view = preparePlacehoderView(text, R.drawable.ic_image, size);
        ViewItemInfo info = new ViewItemInfo();
        info.type = TYPE_PICTURE;
        info.data = path;
        info.image_out_of_memory_flag = false;
        view.setTag(info);
        if(image_pos == -1){
            addViewItem(view, onViewRestore);
        }else{
            View v = getChildAt(image_pos);
            ImageView iv;
            if(v instanceof ImageView){
                iv = (ImageView)v;
            }
            int id = v.getId();
            removeViewAt(image_pos);
            view.setId(id);
            addView(view, image_pos);
            
        }
        view.setOnLongClickListener(this);
        view.setOnClickListener(this);
        return view;
    }
    
    /**
     * Swaps the placeholder at image_pos for an ImageView holding img, keeping its id; image_pos
     * -1 appends the image with a new id. The image is centred, scaled to fit and gets only a
     * long-click listener.
     */
    private View replacePlaceHolderWithImage(Bitmap img, String path, int image_pos){
        ImageView image = new ImageView(getContext());
        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        params.gravity = Gravity.CENTER;
        image.setLayoutParams(params);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(img);
        image.setPadding(10, 10, 10, 10);
        ViewItemInfo info = new ViewItemInfo();
        info.type = TYPE_PICTURE;
        info.data = path;
        info.image_out_of_memory_flag = false;
        image.setTag(info);
        
        if(image_pos == -1){
              image.setId(++id_counter);
              addViewItem(image, true);
        }else{
            int id = getChildAt(image_pos).getId();
            removeViewAt(image_pos);
            image.setId(id);
            addView(image, image_pos);
        }
        image.setOnLongClickListener(this);
        return image;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        Log.d("PostView", "beforeTextChanged: " + s);
        Log.d("PostView", "beforeTextChanged2: start = " + start + ", before = " + before + ", count = " + count);
        
    }

    /**
     * Every edit notifies the listener with false, where cursor moves and item changes pass true,
     * and marks the current key cycle as having changed text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mListener.onViewInteraction(false);
        Log.d("PostView", "onTextChanged: " + s);
        Log.d("PostView", "onTextChanged2: start = " + start + ", before = " + before + ", count = " + count);
        mTextChanged = true;
    }

    
    
    /**
     * Keeps mCurrentEditText on the focused editor; only editors register this listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ViewItemInfo info = (ViewItemInfo)v.getTag();
        if((info.type == TYPE_TEXT)&&(hasFocus)){
            mCurrentEditText = (EditText)v;
        }
    }
    
    /**
     * Sets the listener for every callback this view makes, including text changes, delete
     * requests and cache lookups, not only long clicks.
     */
    public void setOnImageLongClickListener(LJPostViewEventListener listener){
        mListener = listener;
    }

    /**
     * Records the pressed item as selected for later removeLjTag or updateSelectedView calls;
     * returning false leaves the long click unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        mSelectedView = v;
        mListener.onItemLongClick(v);
        return false;
    }

    /**
     * Taps on the body_layout view focus the current editor and open the soft keyboard. A picture
     * placeholder tap starts its load, showing the loading text and dropping the click listener so
     * it is not requested twice; a cut start tap selects it and is reported like a long click.
     */
    public void onClick(View v){
        if(v.getId() == R.id.body_layout){
            if(mCurrentEditText != null){
                mCurrentEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCurrentEditText, 0);
            }
            return;
        }
        ViewItemInfo info = (ViewItemInfo) v.getTag();
        switch(info.type){
        case TYPE_PICTURE :
            Rect r = new Rect();  
            v.getHitRect(r);
            Log.d("VIEW RECT","(" + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
            // mParentRect must be set before a picture is clicked, since it is read here.
            Log.d("PARENT RECT","(" + mParentRect.left + ", " + mParentRect.top + ", " + mParentRect.right + ", " + mParentRect.bottom);
            
            TextView tv = (TextView)v.findViewById(R.id.placeholder_text);
                tv.setText(getContext().getString(R.string.postview_image_loading_image));
                v.setOnClickListener(null);
                ImageServiceHelper.loadImage(getContext(), (String)info.data, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);
                image_counter++;
                Log.d(LOG_TAG, "Number of images: " + image_counter);  
            break;
        case TYPE_LJCUT_START:
            mSelectedView=v;
            mListener.onItemLongClick(v);
            break;
        }
    }
    
    /**
     * Stores data in the selected item's tag; with no selection nothing happens.
     */
    public void setCurrentViewData(Object data){
        if(mSelectedView != null){
            ViewItemInfo info = (ViewItemInfo) mSelectedView.getTag();
            info.data = data;
            mSelectedView.setTag(info);
        }
    }
    
    public ViewItemInfo getSelectedViewInfo() {
        return (mSelectedView == null) ? null : (ViewItemInfo) mSelectedView.getTag();
    }
    
    /**
     * Returns the selected plain text with the bounds ordered, or null when the selection is
     * collapsed.
     */
    public String getCurrentSelection(){
        String s;
        int start = mCurrentEditText.getSelectionStart();
        int end = mCurrentEditText.getSelectionEnd();

        if(start == end){
            s = null; 
        }else{
            if(start > end){
                int tmp = end;
                end = start;
                start = tmp;
            }
            String text = mCurrentEditText.getText().toString();
            s = text.substring(start, end);
        }
        
        return s;
    }
    
    public void insertLink(){
        int start = mCurrentEditText.getSelectionStart();
        int end = mCurrentEditText.getSelectionEnd();
        
        if(start > end){
            int tmp = end;
            end = start;
            start = tmp;
        }
        Editable edit_text = mCurrentEditText.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
        if(start == end){
            String str = "<a href=\"http://\"></a>";
            builder.insert(start, str);
        }else{
            CharSequence text = builder.subSequence(start, end);
            String str = "<a href=\"http://\">" + text + "</a>";
            builder.replace(start, end, str);  
        }
        
        mCurrentEditText.setText(builder);
        mCurrentEditText.setSelection(start + 16, start + 16);
    }
    
    public void insertLink(String text, String url){
        String html = "<a href=\"" + url + "\">" + ((text == null)||(text.length() == 0) ? url : text) + "</a>";
        Spanned s = Html.fromHtml(html);
        
        int start = mCurrentEditText.getSelectionStart();
        int end = mCurrentEditText.getSelectionEnd();
        
        if(start > end){
            int tmp = end;
            end = start;
            start = tmp;
        }
        Editable edit_text = mCurrentEditText.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
        if(start == end){
            builder.insert(start, s);
        }else{
            builder.replace(start, end, s);  
        }
        
        mCurrentEditText.setText(builder);
        
    }
    
    /**
     * Inserts a literal lj user tag at the cursor or over the selection and puts the cursor after
     * it. For an empty name the cursor goes to start + 10, between the quotes of user="", so the
     * name can be typed there.
     */
    public void insertUser(String user){
        String str = "<lj user=\"" + user.trim() + "\"/>";
        
        int start = mCurrentEditText.getSelectionStart();
        int end = mCurrentEditText.getSelectionEnd();
        
        if(start > end){
            int tmp = end;
            end = start;
            start = tmp;
        }
        Editable edit_text = mCurrentEditText.getText();
        
        SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
        if(start == end){
            builder.insert(start, str);
        }else{
            builder.replace(start, end, str);  
        }
        
        int pos = start + str.length();
        if(user.trim().length() == 0){
            pos = start + 10;
        }
        
        mCurrentEditText.setText(builder);
        mCurrentEditText.setSelection(pos, pos);
        
    }
    
    
    
    /**
     * A friend of type community gets a comm tag, anyone else a user tag with the HTML-escaped
     * full name as title. The tag goes in at the selection start without replacing selected text,
     * and the cursor moves after it.
     */
    public void insertUser(LJFriend user){
        String str;
        String user_type = user.getFriendType();
        if((user_type != null)&&(user_type.equalsIgnoreCase("community"))){
            str = "<lj comm=\"" + user.getUserName() + "\"/>";
        }else{
            str = "<lj user=\"" + user.getUserName() + "\" title=\"" + TextUtils.htmlEncode(String.valueOf(user.getFullName())) + "\"/>";
        }
        
        int start = mCurrentEditText.getSelectionStart();
        
        
        Editable edit_text = mCurrentEditText.getText();
        
        SpannableStringBuilder builder = new SpannableStringBuilder(edit_text);
        builder.insert(start, str);
        
        int pos = start + str.length();
        
        mCurrentEditText.setText(builder);
        mCurrentEditText.setSelection(pos, pos);
        
    }

    /**
     * Makes the last editor current and puts its cursor at the end; with no editor nothing
     * changes.
     */
    public void putCursorToEndOfPost() {
        EditText text = null;
        int count = this.getChildCount();
        for(int i = count - 1; i >= 0; i--){
            View child = this.getChildAt(i);
            ViewItemInfo info = (ViewItemInfo)child.getTag();
            if((info != null)&&(info.type == TYPE_TEXT)){
                text = (EditText) child;
                break;
            }
        }
        if(text != null){
            int len = text.getText().length();
            text.setSelection(len, len);
            mCurrentEditText = text;
        }
    }

    
    /**
     * On finger up, the cursor position is read 100 ms later, once the editor has handled the tap,
     * so cursorLoc and the listener see the new position. Returning false lets the editor process
     * the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_UP ){
          final EditText etv = (EditText) v;
          
          Runnable r = new Runnable(){
              public void run(){
                  cursorLoc = etv.getSelectionStart();
                  mListener.onViewInteraction(true);
              }
          };
          etv.postDelayed(r, 100);
        }
        return false;

    }

    /**
     * Arrow key releases report a cursor move. A backspace released at position 0 in a key cycle
     * that changed no text asks the listener to delete the item above, since there was nothing
     * left to erase in this editor.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(v instanceof EditText){
            if(event.getAction() == KeyEvent.ACTION_UP){
                switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mListener.onViewInteraction(true);
                    break;
                    
                case KeyEvent.KEYCODE_DEL:
                    EditText text = (EditText)v;
                    if((text.getSelectionStart() == 0) && (!mTextChanged)){
                        handleBackspaceViewDelete();
                        return true;
                    }
                    break;
                    
                default:
                    break;
                }
            }
            // The flag is cleared for every key event, so only a change made since the previous
            // key event counts; a backspace that erased a character therefore does not also delete
            // the item above.
            mTextChanged = false;
        }
        return false;
    }    

    /**
     * Selects the child above the current editor and lets the listener decide through onViewDelete
     * whether to remove it; in the first child nothing happens.
     */
    private void handleBackspaceViewDelete(){
        int currentViewPos = indexOfChild(mCurrentEditText);
        if(currentViewPos == 0){
            return;
        }
        
        mSelectedView = getChildAt(currentViewPos - 1);
        mListener.onViewDelete(getSelectedViewInfo());
    }

    /**
     * True when there are no children or only one editor whose text is blank after trimming.
     */
    public boolean isEmpty(){
        boolean empty = true;
        if(this.getChildCount() != 0){
            if(this.getChildCount() == 1){
                ViewItemInfo info = (ViewItemInfo) getChildAt(0).getTag();
                if(info.type == TYPE_TEXT){
                    EditText t = (EditText) getChildAt(0); 
                    if(t.getText().toString().trim().length() == 0){
                        return empty;
                    }
                }
            }
            empty = false;
        }
        return empty;
    }
    

    
    /**
     * Handles image service results for view ids this class passed to loadImage; results tagged
     * with a rotation other than the current one are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Intent intent = (Intent)resultData.get("CALLING_INTENT");
        
        int image_orientation = intent.getIntExtra("SCREEN_ORIENTATION", -1);
        if (image_orientation != CommonUtils.getScreenRotation(getContext())) {
            return;
        }

        int view_id = intent.getIntExtra("VIEW_ID", -1);
        int pos;
        TextView tv;
        View placeholder = findViewById(view_id);
        // Code 0 carries a bitmap; codes 1 to 4 set an error text on the placeholder, and codes 1,
        // 3 and 4 make it clickable again for a retry; code 5 recycles a bitmap parked in
        // mPendingDeleteImageList.
        switch(resultCode){
        case 0:
            int size = resultData.getInt("RESULT_IMAGE_SIZE");
            boolean chache_in_progress = resultData.getBoolean("CACHE_IN_PROGRESS");
            Log.d(LOG_TAG, "Loaded image " + size + " / " + image_memory_size);
            Bitmap b = (Bitmap)resultData.get("RESULT_IMAGE");
            
            pos = indexOfChild(placeholder);
            // The placeholder is no longer a child: the bitmap is recycled, or, while
            // CACHE_IN_PROGRESS is set, parked under path plus rotation suffix until code 5
            // arrives.
            if(pos == -1){
                if(!chache_in_progress){
                    b.recycle();
                }else{
                    String path = intent.getStringExtra("PATH");
                    path = path + ImageService.getCacheFileSuffix(image_orientation);
                    mPendingDeleteImageList.put(path, b);
                }
                return;
            }
            
            boolean visible = isViewVisible(placeholder);
            Log.d(LOG_TAG, "Placeholder on position " + pos + "; visibility = " + visible);
            
            // Over budget, only a visible placeholder may evict other images. Example: budget
            // 6,000,000, in use 5,000,000, new 2,000,000; 7,000,000 exceeds the budget, so
            // freeMemory must release at least 2,000,000 bytes first. On failure, or for an
            // off-screen placeholder, the bitmap is dropped or parked and the placeholder flagged
            // out of memory so handleScrollChange loads it once visible.
            if((image_memory_size + size) > mMaxMemorySize){
                if(visible){
                    if(freeMemory(size)){
                        image_memory_size += size;
                        replacePlaceHolderWithImage(b, intent.getStringExtra("PATH"), pos);
                    }else{
                        int s = image_memory_size + size;
                        Log.d(LOG_TAG, "Memory size exceeded " + s + " / " + image_memory_size);
                        if(!chache_in_progress){
                            b.recycle();
                        }else{
                            String path = intent.getStringExtra("PATH");
                            path = path + ImageService.getCacheFileSuffix(image_orientation);
                            mPendingDeleteImageList.put(path, b);
                        }
                        ((ViewItemInfo)placeholder.getTag()).image_out_of_memory_flag = true;
                    }
                }else{
                    int s = image_memory_size + size;
                    Log.d(LOG_TAG, "Memory size exceeded " + s + " / " + image_memory_size);
                    if(!chache_in_progress){
                        b.recycle();
                    }else{
                        String path = intent.getStringExtra("PATH");
                        path = path + ImageService.getCacheFileSuffix(image_orientation);
                        mPendingDeleteImageList.put(path, b);
                    }
                    ((ViewItemInfo)placeholder.getTag()).image_out_of_memory_flag = true;
                }
            }else{
                image_memory_size += size;
                replacePlaceHolderWithImage(b, intent.getStringExtra("PATH"), pos);
            }
                
            break;
            
        case 1:
            if(placeholder != null){
                tv = (TextView)placeholder.findViewById(R.id.placeholder_text);
                tv.setText(R.string.postview_image_out_of_memory);
                placeholder.setOnClickListener(this);
            }
            break;
        
        case 2: // Resource not found
            if(placeholder != null){
                tv = (TextView)placeholder.findViewById(R.id.placeholder_text);
                tv.setText(R.string.postview_image_not_found);
            }
            break;
            
        case 3: // SDCARD not available
            if(placeholder != null){
                tv = (TextView)placeholder.findViewById(R.id.placeholder_text);
                tv.setText(R.string.postview_image_sdcard_not_available);
                placeholder.setOnClickListener(this);
            }
            break;
            
        case 4:
            if(placeholder != null){
                tv = (TextView)placeholder.findViewById(R.id.placeholder_text);
                tv.setText(R.string.ljpost_view_cannotloadimage);
                placeholder.setOnClickListener(this);
            }
            break;

        // Recycles the parked bitmap for this path and rotation; a missing entry is ignored.
        case 5:
            String path = intent.getStringExtra("PATH");
            path = path + ImageService.getCacheFileSuffix(image_orientation);
            Bitmap image = mPendingDeleteImageList.remove(path);
            if(image != null){
                image.recycle();
            }
            break;

            
        }
        
    }
    
    /**
     * Attaches this view as receiver of image results; pair with unregisterReceiver.
     */
    public void registerReceiver(){
        mResultsReceiver.setReceiver(this);
    }
    
    public void unregisterReceiver(){
        mResultsReceiver.clearReceiver();
    }

    /**
     * Rotations 0 and 2 use the portrait cache flag, 1 and 3 the landscape flag; a missing record
     * or any other rotation gives false.
     */
    private boolean isCachedImageAvailable(String path) {
        boolean available = true;
        LJLocalCachedImage cache_info = mListener.getLocalImageCacheInfo(path);
        if(cache_info != null){
            switch(CommonUtils.getScreenRotation(getContext())){
            case 0:
            case 2:
                if(cache_info.isAvailableForPortrait()){
                    return available;
                }
                break;
                
            case 1:
            case 3:
                if(cache_info.isAvailableForLandscape()){
                    return available;
                }
                break;                
            }
        }
        return false;
    }
  
    
    /**
     * A path under external storage counts as local; any other path is local only when the
     * listener knows a cached copy of it.
     */
    private boolean isImageLocal(String path){
        boolean local = true;
        String storage_path = Environment.getExternalStorageDirectory().getPath();
        if(!path.startsWith(storage_path)){
            String local_path = mListener.getCachedImagePath(path);
            if(local_path == null){
                local = false;
            }
        }
        return local;
    }
    
    
    private boolean isViewVisible(int view_id){
        return isViewVisible(findViewById(view_id));
    }
    
    
    /**
     * Without mParentRect every view, even null, counts as visible; otherwise the view's hit
     * rectangle must intersect mParentRect.
     */
    private boolean isViewVisible(View view){
        boolean visible = true;
        if(mParentRect != null){
            if(view == null){
                visible = false;
            }else{
                Rect r = new Rect();
                view.getHitRect(r);
                if(!r.intersect(mParentRect)){
                    visible = false;
                }
            }
        }
        return visible;
    }
    
    /**
     * Evicts off-screen images, farthest from the centre of the visible area first, until
     * requested_size bytes are freed or none are left. Each is replaced by a "hidden" placeholder
     * sized like the image and flagged out of memory, its bitmap recycled and its bytes taken off
     * image_memory_size. Example: offsets [300, 1200, 50] evict the second image first, then the
     * first. Returns whether enough was freed.
     */
    private boolean freeMemory(int requested_size){
        int offset;
        int released_size = 0;
        int index;
        
        ArrayList<ImageView> images = getInvisibleImages();
        ArrayList<Integer> offsets = getViewsOffset(images);
        
        while((images.size() != 0)&&(released_size < requested_size)){
            index = -1;
            offset = 0;
            for(int i = 0; i < images.size(); i++){
                // Offsets are never negative and the test uses >=, so a non-empty list always
                // yields an index; ties pick the later image.
                if(offsets.get(i) >= offset){
                    index = i;
                    offset = offsets.get(i);
                }
            }
            if(index == -1){
                break;
            }else{
                ImageView iv = images.get(index);
                ViewItemInfo info = (ViewItemInfo) iv.getTag();
                Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                // The freed size is computed from the bitmap itself, as row bytes times height.
                int size = b.getRowBytes() * b.getHeight();
                Log.d(LOG_TAG, "Removing bitmap with size " + size + " bytes");
                images.remove(index);
                offsets.remove(index);
                
                View v = replaceImageWithPlaceholder((String)info.data, getContext().getString(R.string.postview_image_hidden), iv, true);
                
                b.recycle();
                info.image_out_of_memory_flag = true;
                v.setTag(info);
                
                released_size = released_size + size;
                image_memory_size = image_memory_size - size;
            }
        }
        Log.d(LOG_TAG, "Freed " + released_size + " bytes of memory");
        return (released_size >= requested_size);
    }
    
    /**
     * Returns each view's vertical distance from the centre of mParentRect. Example: an area from
     * 0 to 800 (centre 400) and an image spanning 1000 to 1400 (centre 1200) give 800.
     */
    private ArrayList<Integer> getViewsOffset(ArrayList<ImageView> views){
        ArrayList<Integer> results = new ArrayList<Integer>(views.size());
        int center = (mParentRect.top + mParentRect.bottom)/2;
        Rect r = new Rect();
        int view_center;
        for(int i = 0; i < views.size(); i++){
            views.get(i).getHitRect(r);
            view_center = (r.top + r.bottom)/2;
            results.add(i, Math.abs(view_center - center));
        }
        return results;
    }
    
    /**
     * ImageViews that currently lie outside mParentRect, the candidates for eviction.
     */
    private ArrayList<ImageView> getInvisibleImages(){
        ArrayList<ImageView> images = new ArrayList<ImageView>();
        for(int i = 0; i < this.getChildCount(); i++){
            View v = this.getChildAt(i);
            if(v instanceof ImageView){
                if(!isViewVisible(v)){
                    images.add((ImageView)v);
                }
            }
        }
        return images;
    }
    
    /**
     * Picture items flagged out of memory that are now inside the visible area.
     */
    private ArrayList<View> getVisiblePlaceholders(){
        ArrayList<View> placeholders = new ArrayList<View>();
        for(int i = 0; i < this.getChildCount(); i++){
            View v = this.getChildAt(i);
            ViewItemInfo info = (ViewItemInfo)v.getTag();
            if((info.type == TYPE_PICTURE)&&(info.image_out_of_memory_flag)){
                if(isViewVisible(v)){
                    placeholders.add(v);
                }
            }
        }
        return placeholders;
    }
    
    /**
     * Call after scrolling: every flagged placeholder now visible is reset to the loading text,
     * unflagged and requested again, so images dropped for memory come back as they scroll into
     * view.
     */
    public void handleScrollChange(){
        ArrayList<View> views = getVisiblePlaceholders();
        for(View v : views){
            ViewItemInfo info = (ViewItemInfo)v.getTag();
            if(info.image_out_of_memory_flag){
                TextView tv = (TextView)v.findViewById(R.id.placeholder_text);
                if(tv != null){
                    tv.setText(R.string.postview_image_loading_image);
                }
                info.image_out_of_memory_flag = false;
                v.setTag(info);
                ImageServiceHelper.loadImage(getContext(), (String)info.data, v.getId(), CommonUtils.getScreenRotation(getContext()), mResultsReceiver);  
            }
        }
    }

}
