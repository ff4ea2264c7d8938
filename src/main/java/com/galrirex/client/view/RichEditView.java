/*
 * Manages a post editor: a scroll view whose single vertical LinearLayout holds an ordered run of
 * SelectEditText text blocks, image blocks tagged with their Uri, and TagImage begin/end markers
 * for an lj-cut. Insert operations target the focused text block, or else the bottom-most one;
 * they split or extend it, add new children at index + 1, index + 2 and so on, and then notify the
 * content listener. getText walks the children in order to build an HTML body with img and lj-cut
 * tags, and saveToBundle and loadFromBundle store the same sequence under indexed bundle keys.
 * Text blocks below another child start with a padding space, which is stripped before any HTML
 * conversion. insertLink reads lastFocusedEditText, which cachedLastFocusedEditText sets.
 */
package com.galrirex.client.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrirex.client.AddCommentActivity;
import com.galrirex.client.AddPostActivity;
import com.galrirex.client.R;
import com.galrirex.client.utils.LJLog;
import com.galrirex.client.utils.RichTextUtils;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.widget.ConfirmDialog;
import com.galrirex.client.widget.InputDialog;
import com.galrirex.client.widget.ListActionDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichEditView extends ScrollView
{
	/**
	 * These match the Android values of ViewGroup.LayoutParams.WRAP_CONTENT and MATCH_PARENT, and
	 * size the container and every text block.
	 */
	public static final int WRAP_CONTENT = -2;
	public static final int MATCH_PARENT = -1;

	protected Context mContext;
	protected LinearLayout mLinearLayout;
	/**
	 * Shared image loader singleton; every image block is loaded with it using the options built
	 * in init.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * Told which styles RichTextUtils reports for a text block's selection each time that
	 * selection changes.
	 */
	private OnStyleChangeListener mListener;
	/**
	 * Called after every text edit in any block and after each insert operation, so the host can
	 * refresh its state.
	 */
	private OnContentChaneListener mContentListener;
	/**
	 * Hint shown only by a text block that buildEditText creates at position 0; setHintRes affects
	 * blocks built after it is called.
	 */
	private int mHintRes = R.string.your_message;

	/**
	 * Shared by every text block; it turns each selection change into a style report for the
	 * selected range.
	 */
	private SelectEditText.OnSelectionChangedListener onSelectionChanged = new SelectEditText.OnSelectionChangedListener()
	{
		@Override
		public void onChange(SelectEditText _editText, int start, int end)
		{
			if (mListener != null)
			{
				int styles = RichTextUtils.getButtonStyles(_editText, start, end);
				mListener.onStyleChange(styles);
			}
			if (start == end)
			{
				Html.toHtml(_editText.getText());

			}
		}
	};

	/**
	 * Logs the key code on key release and returns false, so the key still reaches the EditText's
	 * own handling and typing works.
	 */
	private OnKeyListener onKeyListener = new OnKeyListener()
	{
		@Override
		public boolean onKey(View arg0, final int keyCode, KeyEvent event)
		{

			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				Utils.log("KEYCODE", "" + keyCode);
			}
			return false;
		}
	};

	/**
	 * Snapshot taken by cachedLastFocusedEditText. Whenever it is non-null, insertLink uses it
	 * instead of looking up the current focus, and nothing in this class resets it.
	 */
	public SelectEditText lastFocusedEditText;
	/**
	 * External listener; it gets focus changes only from the text block placed inside a newly
	 * inserted cut.
	 */
	OnFocusChangeListener onCutTagChangeListener;

	public OnFocusChangeListener getOnCutTagChangeListener()
	{
		return onCutTagChangeListener;
	}

	public void setOnCutTagChangeListener(OnFocusChangeListener onFocusChangeListener)
	{
		this.onCutTagChangeListener = onFocusChangeListener;
	}

	/**
	 * Attached only to the inner text block that insertCutTag creates between the begin and end
	 * markers; it forwards to the external listener when one is set.
	 */
	private OnFocusChangeListener onEditCutFocusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (onCutTagChangeListener != null)
				onCutTagChangeListener.onFocusChange(v, hasFocus);
		}
	};

	public RichEditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	public RichEditView(Context context)
	{
		super(context);

		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context)
	{
		mContext = context;
		setBackgroundColor(Color.WHITE);

		mLinearLayout = new LinearLayout(getContext());
		mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mLinearLayout);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.empty_userpic)
				.showImageOnFail(R.drawable.empty_userpic)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}

	/**
	 * The string becomes the hint of a new empty text block inserted at index 0, not its content.
	 */
	public void setData(String data)
	{
		buildEditTextHint(data);
	}

	public void setOnStyleChangeListener(OnStyleChangeListener listener)
	{
		mListener = listener;
	}

	public void setOnContentChangeListener(OnContentChaneListener listener)
	{
		mContentListener = listener;
	}

	/**
	 * Does nothing when no text block has focus; it does not fall back to the last block as the
	 * insert methods do.
	 */
	public void setStyle(int type, boolean isOn)
	{
		EditText editText = getFocusedEditText();
		if (editText != null)
		{
			RichTextUtils.styleChange(editText, type, isOn);
		}
	}

	/**
	 * Turns off bold, italic, strikethrough and underline in turn on the focused block, through
	 * the same RichTextUtils call setStyle uses.
	 */
	public void clearStyle()
	{
		EditText editText = getFocusedEditText();
		if (editText != null)
		{
			RichTextUtils.styleChange(editText, RichTextUtils.BOLD_STYLE, false);
			RichTextUtils.styleChange(editText, RichTextUtils.ITALIC_STYLE, false);
			RichTextUtils.styleChange(editText, RichTextUtils.STRIKETHROUGH_STYLE, false);
			RichTextUtils.styleChange(editText, RichTextUtils.UNDERLINE_STYLE, false);
		}
	}

	/**
	 * The focused block, or else the last one, is split by RichTextUtils.splitText. The image goes
	 * right below it and a new block holding the returned Spannable goes below the image. For
	 * example, a block at 0 gives image at 1 and new block at 2.
	 */
	public void insertImage(Uri uri)
	{
		SelectEditText editText = getFocusedEditText();

		if (editText == null)
		{
			editText = getLastEditText();
		}

		if (editText != null)
		{
			int index = mLinearLayout.indexOfChild(editText);

			Spannable spannable = RichTextUtils.splitText(editText);
			// The image must be added first, so that index + 2 is the slot directly after it.
			buildImageView(uri, index + 1);
			editText = buildEditText(spannable, index + 2);

			scrollToView(editText);
			editText.requestFocus();
			// The new block sits below an image, so buildEditText has given it a leading padding
			// space, and the cursor goes in front of it.
			editText.setSelection(0);

			if (mContentListener != null)
			{
				mContentListener.onContentChange();
			}
		}
	}

	/**
	 * Stores the focused block, or the bottom-most one when none has focus, for a later insertLink
	 * call.
	 */
	public void cachedLastFocusedEditText()
	{
		lastFocusedEditText = getFocusedEditText();

		if (lastFocusedEditText == null)
		{
			lastFocusedEditText = getLastEditText();
		}
	}

	public void insertLink(String link)
	{
		link = link.replace(" ", "");
		link = link.replace("\n", "");
		SelectEditText editText;
		if (lastFocusedEditText == null)
		{
			editText = getFocusedEditText();

			if (editText == null)
			{
				editText = getLastEditText();
			}

			if (editText == null)
			{
				return;
			}
		}
		else
		{
			editText = lastFocusedEditText;
		}

		int index = mLinearLayout.indexOfChild(editText);
		int length = editText.getText().length();

		int start = editText.getSelectionStart();

		if (!link.contains("http") && !link.contains("https"))
		{
			link = "http://" + link;

			String _url = "<a href=\"" + link + "\">" + link + "</a>";
			editText.getText().insert(start, Html.fromHtml(_url));
		}
		else
		{
			String _url = "<a href=\"" + link + "\">" + link + "</a>";
			editText.getText().insert(start, Html.fromHtml(_url));
		}

		editText.requestFocus();
		editText.setSelection(start + link.length());
		scrollToView(editText);

		if (mContentListener != null)
		{
			mContentListener.onContentChange();
		}
	}

	/**
	 * Appends at the end of the block regardless of where the cursor is, then moves the cursor to
	 * the new end.
	 */
	public void insertEndWord(String content)
	{
		SelectEditText editText = getFocusedEditText();

		if (editText == null)
		{
			editText = getLastEditText();
		}

		if (editText != null)
		{
			editText.append(content);

			editText.requestFocus();
			editText.setSelection(editText.getText().length());
			scrollToView(editText);

			if (mContentListener != null)
			{
				mContentListener.onContentChange();
			}
		}
	}

	/**
	 * Each saved child gets rich_edit_type and rich_edit_content keys suffixed by a running count.
	 * Plain LinearLayout children are skipped without advancing the count, while rich_edit_count
	 * records the full child count. loadFromBundle turns the missing type keys into empty strings
	 * that build nothing.
	 */
	public void saveToBundle(Bundle outState)
	{
		outState.putInt("rich_edit_count", mLinearLayout.getChildCount());

		int count = 0;

		for (int i = 0; i < mLinearLayout.getChildCount(); i++)
		{
			View view = mLinearLayout.getChildAt(i);

			if (view instanceof LinearLayout && !(view instanceof TagImage))
			{
				// LinearLayout children other than TagImage are not saved
				continue;
			}
			else if (view instanceof SelectEditText)
			{
				SelectEditText editText = (SelectEditText) view;
				// Stored as HTML with the padding space removed; on load, buildEditText adds the
				// space back for any position above 0, so a round trip keeps exactly one.
				outState.putString("rich_edit_type" + count, "edit_text");
				outState.putString("rich_edit_content" + count, getHtmlText(editText));
			}
			else if (view instanceof RelativeLayout)
			{
				Object tag = view.getTag();
				// The tag holds the image Uri, which buildImageView sets and may later replace
				// with its lj_ copy.
				String uri = tag == null ? null : tag.toString();
				outState.putString("rich_edit_type" + count, "image_view");
				outState.putString("rich_edit_content" + count, uri);
			}
			else if (view instanceof TagImage)
			{
				TagImage tag_cut = (TagImage) view;
				if (tag_cut.name.equals("cut_view_begin"))
				{
					outState.putString("rich_edit_type" + count, "cut_view_begin");
					outState.putString("rich_edit_content" + count, tag_cut.tv_description.getText().toString());
				}
				else if (tag_cut.name.equals("cut_view_end"))
				{
					outState.putString("rich_edit_type" + count, "cut_view_end");
					outState.putString("rich_edit_content" + count, "");
				}
			}

			// hasFocus is also true when a descendant has focus, so a cut marker whose inner view
			// holds focus is recorded as well.
			if (view.hasFocus())
			{
				outState.putInt("rich_edit_focused", count);
			}

			count++;
		}
	}

	/**
	 * The blocks are rebuilt in saved order, and each is added at its own index i onto a layout
	 * that has just been cleared. Every built text block takes focus, so the saved focused entry
	 * is refocused at the end. The method returns the number of image blocks restored.
	 */
	public int loadFromBundle(Bundle savedInstanceState)
	{
		mLinearLayout.removeAllViews();
		int count_image = 0;

		int count = savedInstanceState.getInt("rich_edit_count");
		int focused = savedInstanceState.getInt("rich_edit_focused", -1);

		View viewFocused = null;

		for (int i = 0; i < count; i++)
		{
			String type = savedInstanceState.getString("rich_edit_type" + i);

			if (type == null)
			{
				type = "";
			}

			String content = savedInstanceState.getString("rich_edit_content" + i);

			if (content == null)
			{
				content = "";
			}
			Utils.log("CountEditText", count + "");
			View view = null;

			if (type.equals("edit_text"))
			{
				// Content is HTML from getHtmlText; this overload decodes it and also restores
				// strikethrough spans.
				view = buildEditText(content, i);
			}
			else if (type.equals("image_view"))
			{
				view = buildImageView(Uri.parse(content), i);
				count_image++;
			}
			else if (type.equals("cut_view_begin"))
			{
				view = buildCutTag(content, type, i);
			}
			else if (type.equals("cut_view_end"))
			{
				view = buildCutTag("", type, i);
			}

			if (focused == i)
			{
				viewFocused = view;
			}
		}

		if (viewFocused != null)
		{
			viewFocused.requestFocus();
			scrollToView(viewFocused);
		}

		return count_image;

	}

	/**
	 * Result of serialising the editor: the HTML body, plus the image URIs in document order.
	 */
	public class PostStorage
	{
		public String body;
		public ArrayList<String> url = new ArrayList<String>();
	}

	/**
	 * Text blocks contribute their HTML, image blocks an img tag and cut markers the opening or
	 * closing lj-cut tag. The body is the plain concatenation in child order.
	 */
	public PostStorage getText()
	{
		PostStorage storage = new PostStorage();
		StringBuilder results = new StringBuilder();

		for (int i = 0; i < mLinearLayout.getChildCount(); i++)
		{
			View view = mLinearLayout.getChildAt(i);

			if (view instanceof SelectEditText)
			{
				SelectEditText editText = (SelectEditText) view;
				results.append(getHtmlText(editText));
			}
			else if (view instanceof RelativeLayout)
			{
				// Casting the tag to Uri relies on every RelativeLayout child being an image block
				// tagged by buildImageView.
				Uri uri = (Uri) view.getTag();

				// URIs whose string contains file: are converted by Utils.uriToString before going
				// into src; any other uri is written as its string.
				if (uri.toString().contains("file:"))
				{
					results.append("<img alt=\"\" src=\"" + Utils.uriToString(uri) + "\" title=\"\" />");
				}
				else
				{
					results.append("<img alt=\"\" src=\"" + uri.toString() + "\" title=\"\" />");
				}

				// The raw uri string is listed whichever form went into the body.
				storage.url.add(uri.toString());
			}
			else if (view instanceof TagImage)
			{
				TagImage tagImage = (TagImage) view;
				if (tagImage.name.equals("cut_view_end"))
				{
					String tag = "</lj-cut>";
					results.append(tag);
				}
				else if (tagImage.name.equals("cut_view_begin"))
				{
					// The begin marker's label becomes the text attribute of the opening lj-cut
					// tag.
					String tag = "<lj-cut text=\"" + tagImage.tv_description.getText().toString() + "\">";
					results.append(tag);
				}
			}

		}
		storage.body = results.toString();
		return storage;
	}

	/**
	 * Same result as getText, but with entity-encoded text between tags decoded into plain
	 * characters.
	 */
	public PostStorage getHtmlContentRichEditView()
	{
		PostStorage postStorage = getText();

		// This matches text between a > and the next <. For example, >a &amp; b< yields a &amp; b,
		// which is replaced by its decoded form a & b. Whitespace-only runs are left alone.
		// String.replace changes every occurrence of that text in the body, while the matcher
		// keeps scanning the original string.
		Pattern mPattern = Pattern.compile(">([^<]*)<");
		Matcher mMatcher = mPattern.matcher(postStorage.body);

		while (mMatcher.find())
		{
			if (!mMatcher.group(1).trim().equals(""))
			{
				postStorage.body = postStorage.body.replace(mMatcher.group(1), Html.fromHtml(mMatcher.group(1)).toString());
			}
		}

		return postStorage;
	}

	private View buildImageView(Uri uri, final int position)
	{
		final View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_rich_edit_image_view, null);
		layout.setTag(uri);

		final ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);

		File imagefile = new File(uri.getPath());

		if (imagefile.exists())
		{
			if (imagefile.getAbsolutePath().contains("file://"))
			{
				String fileName = imagefile.getName();
				String filePath = imagefile.getPath();

				imageLoader.displayImage(imagefile.getAbsolutePath(), imageView, options, null);
			}
			else
			{
				final String fileName = imagefile.getName();
				final String filePath = imagefile.getPath();
				String imgPath = imagefile.getAbsolutePath();

				imageLoader.displayImage("file://" + imgPath, imageView, options, new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View image_view, Bitmap loadedImage)
					{
						// Names already carrying lj_ are left alone, so loading a copy never
						// produces lj_lj_ files. For example, /x/photo.jpg gives /x/lj_photo.jpg.
						if(!fileName.contains("lj_")){
							String newPath = filePath.replace(fileName, "lj_"+fileName);
							File newFile = new File(newPath);
							if (!newFile.exists())
							{
								String mimetype = Utils.getMimeType(newFile);
								try
								{
									View v = mLinearLayout.getChildAt(position);
									image_view.setTag(Uri.fromFile(newFile));
									
									FileOutputStream fOut = new FileOutputStream(newFile);
									// The copy is always written as JPEG at quality 100, whatever
									// the source format.
									loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
									fOut.flush();
									fOut.close();
									// The block's own view is retagged once the copy is written.
									layout.setTag(Uri.fromFile(newFile));
								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									// On a write error the partial copy is deleted, so the exists
									// check above does not later reuse a broken file.
									newFile.delete();
									e.printStackTrace();
								}
							}
							else
							{
								// An existing copy is reused for the tag without being written
								// again.
								layout.setTag(Uri.fromFile(newFile));

							}
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{

					}
				});
			}
		}
		else
		{
			imageLoader.displayImage(uri.toString(), imageView, options, null);

		}

		ImageView closeImageView = (ImageView) layout.findViewById(R.id.close_image_view);
		// Deleting an image needs a text block directly below it, because imageDelete merges that
		// block into the one above the image.
		closeImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int index = mLinearLayout.indexOfChild(layout);

				// Returns only when the image is at index 0 and nothing follows it.
				if (index < 1 && index + 1 >= mLinearLayout.getChildCount())
				{
					return;
				}

				View editText = mLinearLayout.getChildAt(index + 1);

				if (editText instanceof SelectEditText)
				{
					imageDeleteConfirm((SelectEditText) editText);
				}
			}
		});

		mLinearLayout.addView(layout, position);

		// After an image is added, an empty first text block loses its hint.
		View view = mLinearLayout.getChildAt(0);

		if (view instanceof SelectEditText)
		{
			String text = ((SelectEditText) view).getText().toString();

			if (Utils.isStringEmpty(text))
			{
				((SelectEditText) view).setHint("");
			}
		}

		return layout;
	}

	/**
	 * Builds the block at index 0 with the given hint and no padding space, and gives it focus
	 * with the cursor at its end. allowSelectFirstSymbol is false here, whereas buildEditText sets
	 * it true only at position 0.
	 */
	private SelectEditText buildEditTextHint(String hint)
	{
		SelectEditText editText = new SelectEditText(getContext());
		Utils.typefaceTextView(editText);
		editText.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		editText.setBackgroundColor(Color.WHITE);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.post_font_size));
		mLinearLayout.addView(editText, 0);
		editText.setAllowSelectFirstSymbol(false);
		editText.setHint(hint);

		editText.setOnSelectionChangeListener(onSelectionChanged);
		editText.setOnKeyListener(onKeyListener);

		editText.requestFocus();
		editText.setSelection(editText.getText().length());

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (mContentListener != null)
				{
					mContentListener.onContentChange();
				}
			}
		});

		return editText;
	}

	/**
	 * Decodes the HTML into a new block at the given position and then applies strikethrough to
	 * each <strike> section, located through the displayed text.
	 */
	private SelectEditText buildEditText(String content, int position)
	{
		SelectEditText editText = new SelectEditText(getContext());
		Utils.typefaceTextView(editText);
		editText.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		editText.setBackgroundColor(Color.WHITE);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.post_font_size));
		mLinearLayout.addView(editText, position);

		if (position == 0)
		{
			editText.setHint(mHintRes);
		}

		editText.setAllowSelectFirstSymbol(position == 0);

		if (position == 0)
		{
			editText.setText(Html.fromHtml(content));
		}
		else
		{
			// A block below another child starts with a space; getText(SelectEditText) strips it
			// again before conversion to HTML.
			editText.setText(TextUtils.concat(" ", Html.fromHtml(content)));
		}

		Spannable spannable = editText.getText();
		String text = spannable.toString();

		try
		{
			// Apply strikethrough style to the text found between <strike> tags
			int offset = position == 0 ? 0 : 1;
			// Each pass handles the first remaining <strike> pair and then cuts content after its
			// closing tag. offset grows by the displayed length of the HTML before each pair, so
			// the search moves forward through the text.
			while (content.contains("<strike>"))
			{
				int beginIndex = content.indexOf("<strike>");
				int endIndex = content.indexOf("</strike>");

				int startIndex = endIndex + "</strike>".length();

				String sub = content.substring(beginIndex + "<strike>".length(), endIndex);
				Spanned spa = Html.fromHtml(sub);
				offset += getSpanFromHtml(content.substring(0, beginIndex)).length();

				if (spa.toString().length() > 0)
				{
					// The decoded inner text is located in the displayed text, padding space
					// included, searching from the end of the text before it. For example, content
					// a<strike>b</strike> at position 1 shows " ab", so b is styled over 2..3.
					beginIndex = text.indexOf(spa.toString(), offset);
					endIndex = beginIndex + spa.toString().length();

					RichTextUtils.styleChange(editText, beginIndex, endIndex, RichTextUtils.STRIKETHROUGH_STYLE, true);
					offset = endIndex;
				}


				content = content.substring(startIndex);
			}
		}
		catch (Exception e)
		{
			LJLog.log(e);
		}

		editText.setOnSelectionChangeListener(onSelectionChanged);
		editText.setOnKeyListener(onKeyListener);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (mContentListener != null)
				{
					mContentListener.onContentChange();
				}
			}
		});

		// A newly built block always takes focus with the cursor at its end, so the latest
		// insertion is the one being edited.
		editText.requestFocus();
		editText.setSelection(editText.getText().length());

		return editText;
	}

	/**
	 * Same as the String overload, but for text that is already spanned, such as a split-off part;
	 * it does no HTML decoding or strikethrough pass.
	 */
	private SelectEditText buildEditText(Spanned content, int position)
	{
		SelectEditText editText = new SelectEditText(getContext());
		Utils.typefaceTextView(editText);
		editText.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		editText.setBackgroundColor(Color.WHITE);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.post_font_size));
		mLinearLayout.addView(editText, position);

		if (position == 0)
		{
			editText.setHint(mHintRes);
		}

		editText.setAllowSelectFirstSymbol(position == 0);

		if (position == 0)
		{
			editText.setText(content);
		}
		else
		{
			editText.setText(TextUtils.concat(" ", content));
		}

		editText.setOnSelectionChangeListener(onSelectionChanged);
		editText.setOnKeyListener(onKeyListener);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (mContentListener != null)
				{
					mContentListener.onContentChange();
				}
			}
		});

		editText.requestFocus();
		editText.setSelection(editText.getText().length());

		return editText;
	}
	
	/**
	 * Returns only a text block that holds focus itself; it returns null when focus is on another
	 * child or outside the editor.
	 */
	private SelectEditText getFocusedEditText()
	{
		for (int i = 0; i < mLinearLayout.getChildCount(); i++)
		{
			View view = mLinearLayout.getChildAt(i);

			if (view instanceof SelectEditText)
			{
				SelectEditText editText = (SelectEditText) view;

				if (editText.isFocused())
				{
					return editText;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same search as getFocusedEditText but starting at index; returns null when index is at or
	 * past the child count.
	 */
	private SelectEditText getFocusedEditText(int index)
	{
		if (index < mLinearLayout.getChildCount())
		{
			for (int i = index; i < mLinearLayout.getChildCount(); i++)
			{
				View view = mLinearLayout.getChildAt(i);

				if (view instanceof SelectEditText)
				{
					SelectEditText editText = (SelectEditText) view;

					if (editText.isFocused())
					{
						return editText;
					}
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Returns the child index, which counts image and marker children too, not a position among
	 * text blocks; returns -1 when no text block has focus.
	 */
	public int getIndexFocusedEditText()
	{
		for (int i = 0; i < mLinearLayout.getChildCount(); i++)
		{
			View view = mLinearLayout.getChildAt(i);

			if (view instanceof SelectEditText)
			{
				SelectEditText editText = (SelectEditText) view;

				if (editText.isFocused())
				{
					return i;
				}
			}
		}

		return -1;
	}
	/**
	 * index is a child index; nothing happens if that child is not a text block.
	 */
	public void setFocuseEditText(int index)
	{
		for (int i = 0; i < mLinearLayout.getChildCount(); i++)
		{
			View view = mLinearLayout.getChildAt(i);

			if (view instanceof SelectEditText)
			{
				SelectEditText editText = (SelectEditText) view;

				if (i == index)
				{
					editText.requestFocus();
				}
			}
		}
	}
	/**
	 * Scans from the bottom up, so this is the last text block in the document, or null if there
	 * is none.
	 */
	private SelectEditText getLastEditText()
	{
		for (int i = mLinearLayout.getChildCount() - 1; i >= 0; i--)
		{
			View view = mLinearLayout.getChildAt(i);
			if (view instanceof SelectEditText)
			{
				return (SelectEditText) view;
			}
		}
		return null;
	}


	/**
	 * Posted to the calling thread's looper, so the scroll runs after pending layout, once a
	 * freshly added view has its final top.
	 */
	private void scrollToView(final View view)
	{
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollTo(0, view.getTop());
			}
		});
	}

	/**
	 * Acts only when the layout above the block is text, image, this block, with the block at
	 * index 2 or more. The image is removed and this block's text is appended to the upper block,
	 * padding space included, with the cursor at the join. For example, abc plus " de" gives "abc
	 * de" with the cursor at 3.
	 */
	private void imageDelete(SelectEditText editText)
	{
		int index = mLinearLayout.indexOfChild(editText);

		if (index > 1)
		{
			View image = mLinearLayout.getChildAt(index - 1);

			if (image instanceof RelativeLayout)
			{
				View editText2 = mLinearLayout.getChildAt(index - 2);

				if (editText2 instanceof SelectEditText)
				{
					mLinearLayout.removeView(image);

					SelectEditText topEditText = (SelectEditText) editText2;
					int length = topEditText.getText().length();

					topEditText.append(editText.getText());

					mLinearLayout.removeView(editText);

					topEditText.requestFocus();
					topEditText.setSelection(length, length);
					scrollToView(topEditText);
				}
			}
		}
	}

	/**
	 * After the delete, setButtonStatus(false) is called on the hosting activity when it is one of
	 * the two activity types checked.
	 */
	private void imageDeleteConfirm(final SelectEditText editText)
	{
		final ConfirmDialog dialog = new ConfirmDialog(mContext);
		dialog.setMessage(R.string.do_you_want_to_delete_post);
		dialog.setOkButtonClick(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				imageDelete(editText);

				if (mContext instanceof AddCommentActivity)
				{
					((AddCommentActivity) mContext).setButtonStatus(false);
				}
				else if (mContext instanceof AddPostActivity)
				{
					((AddPostActivity) mContext).setButtonStatus(false);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Copies the block's spanned text and drops one leading space, including a space the user
	 * typed at the start of the first block.
	 */
	private Spannable getText(SelectEditText editText)
	{
		String text = editText.getText().toString();

		LJLog.log("Spannable.getText", text);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());

		if (text.length() > 0 && text.charAt(0) == ' ')
		{
			ssb.delete(0, 1);
		}

		return ssb;
	}

	/**
	 * Html.toHtml ends its output with a newline; one trailing newline is removed, so concatenated
	 * blocks do not pick up extra line breaks.
	 */
	private String getHtmlText(SelectEditText editText)
	{
		String html = Html.toHtml(getText(editText));

		if (html != null && html.length() > 1 && html.charAt(html.length() - 1) == '\n')
		{
			html = html.substring(0, html.length() - 1);
		}
		
		return html;

	}

	/**
	 * Removes every trailing newline that Html.fromHtml adds after block elements. It is used to
	 * measure the displayed length of the HTML that comes before a strikethrough section.
	 */
	private Spanned getSpanFromHtml(String html)
	{
		Spanned spanned = Html.fromHtml(html);

		SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

		while (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == '\n')
		{
			ssb.delete(ssb.length() - 1, ssb.length() + 0);
		}
		
		return ssb;
	}

	/**
	 * Before each touch is handled, the last block is given focus if no text block has it, so
	 * style and insert calls have a target.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		SelectEditText editText = getFocusedEditText();
		if (editText == null)
		{
			editText = getLastEditText();

			if (editText != null)
			{
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public void setHintRes(int resId)
	{
		mHintRes = resId;
	}


	public static interface OnStyleChangeListener
	{
		public void onStyleChange(int type);
	}

	public static interface OnContentChaneListener
	{
		public void onContentChange();
	}


	/**
	 * Adds a marker at position. A begin marker shows its label and an end marker hides it.
	 * Tapping either one opens a two-item dialog in which item 0 deletes the cut and the other
	 * item edits its label.
	 */
	public View buildCutTag(String text, String type, int position)
	{
		final TagImage tagcut = new TagImage(getContext());
		mLinearLayout.addView(tagcut, position);

		tagcut.tv_description.setText(text);

		if (type.equals("cut_view_begin"))
		{
			tagcut.name = "cut_view_begin";
			tagcut.img_icon.setImageResource(R.drawable.img_ljcut_begin);
			tagcut.tv_description.setVisibility(VISIBLE);
		}
		else
		{

			tagcut.name = "cut_view_end";
			tagcut.img_icon.setImageResource(R.drawable.img_ljcut_end);
			tagcut.tv_description.setVisibility(GONE);
		}

		tagcut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final TagImage tag = (TagImage) v;
				final ListActionDialog dialog = new ListActionDialog(mContext);
				ArrayList<String> listAction = new ArrayList<String>();
				listAction.add(mContext.getString(R.string.delete_lj_cut));
				listAction.add(mContext.getString(R.string.change_lable));

				dialog.setDatas(listAction);
				dialog.setCancelable(true);
				dialog.setOnItemClick(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long ids)
					{
						dialog.dismiss();
						if (position == 0)
						{

							cutTagImageDelete(tag);
						}
						else
						{
							showEditTagCut(tag);
						}

					}
				});
				dialog.setTitle(mContext.getString(R.string.insert_cut));
				dialog.show();
			}
		});
		return tagcut;
	}

	/**
	 * The input is prefilled with the begin marker's label, or for an end marker with the label of
	 * the nearest begin marker above it. On OK it is written back through setTextCutTagImage.
	 */
	public void showEditTagCut(final TagImage tag)
	{
		final InputDialog inputdialog = new InputDialog(mContext);
		inputdialog.setOkButtonClick(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String content = inputdialog.getEt_messages_dialog().getText().toString();
				setTextCutTagImage(tag, content);
				inputdialog.dismiss();
			}
		});
		inputdialog.setTitleDialog(mContext.getString(R.string.edit_lj_cut));
		inputdialog.getEt_messages_dialog().setText(getTextCutTagImage(tag));
		inputdialog.show();
	}

	public void insertCutTag(String content)
	{

		SelectEditText editText = getFocusedEditText();

		if (editText == null)
		{
			editText = getLastEditText();
		}

		if (editText != null)
		{
			int index = mLinearLayout.indexOfChild(editText);
			int length = editText.getText().length();

			int start = editText.getSelectionStart();
			// With the cursor at the end, the block is left whole. Otherwise the
			// text is split at the cursor and the part after it moves below the end marker. Either
			// way the result is text, begin marker, inner text, end marker, text.
			if (start == length)
			{
				buildCutTag(content, "cut_view_begin", index + 1);

				// Only the inner block gets the cut focus listener; the last buildEditText call
				// leaves focus on the block after the end marker.
				buildEditText(Html.fromHtml(""), index + 2).setOnFocusChangeListener(onEditCutFocusChangeListener);
				buildCutTag(content, "cut_view_end", index + 3);
				buildEditText(Html.fromHtml(""), index + 4);
			}
			else
			{
				CharSequence firstPart = editText.getText().subSequence(0, start);
				CharSequence secondPart = editText.getText().subSequence(start, length);
				// The block keeps its text before the cursor; subSequence of the editable keeps
				// its spans, and so does the moved second part.
				editText.setText(firstPart);
				buildCutTag(content, "cut_view_begin", index + 1);

				buildEditText(Html.fromHtml(""), index + 2).setOnFocusChangeListener(onEditCutFocusChangeListener);
				buildCutTag(content, "cut_view_end", index + 3);

				SpannableStringBuilder results = new SpannableStringBuilder();
				results.append(secondPart);
				buildEditText(results, index + 4);
			}

		}
	}

	public static String convertUnicode(CharSequence input)
	{
		StringBuffer result = new StringBuffer();

		String regex = "\\\\u([0-9a-zA-Z]{4,4})\\b";

		Matcher m = Pattern.compile(regex).matcher(input);

		while (m.find())
		{
			char ch = (char) Integer.parseInt(m.group(1), 16);
			m.appendReplacement(result, String.valueOf(ch));
		}

		m.appendTail(result);

		return result.toString();
	}

	/**
	 * Removes a whole cut: both markers and every child between them. If a text block follows the
	 * end marker and one sits above the begin marker, the lower one's text is appended to the
	 * upper one and the lower one is removed. Afterwards focus goes to a text block with the
	 * cursor at its end.
	 */
	private void cutTagImageDelete(TagImage image)
	{

		int index = mLinearLayout.indexOfChild(image);
		int indexEnd = 0;
		int indexBegin = 0;

		ArrayList<View> list = new ArrayList<View>();
		if (image.name.equals("cut_view_begin"))
		{
			// Collects from the begin marker down to and including the first end marker, or to the
			// last child if there is no end marker.
			for (int i = index; i < mLinearLayout.getChildCount(); i++)
			{
				View view = mLinearLayout.getChildAt(i);
				list.add(view);
				indexEnd = i;
				if (view instanceof TagImage)
				{
					TagImage cut = (TagImage) view;
					if (cut.name.equals("cut_view_end"))
					{
						break;
					}
				}

			}
			SelectEditText top = null;
			View bottom = null;

			for (int ii = index; ii >= 0; ii--)
			{
				if (mLinearLayout.getChildAt(ii) instanceof SelectEditText)
				{
					top = (SelectEditText) (mLinearLayout.getChildAt(ii));
					break;
				}
			}
			// When the end marker is the last child, getChildAt returns null here, and the null
			// check below handles that.
			if (indexEnd + 1 <= mLinearLayout.getChildCount())
			{
				bottom = mLinearLayout.getChildAt(indexEnd + 1);
			}

			if (bottom != null && bottom instanceof SelectEditText)
			{
				if (top != null)
				{
					SelectEditText bottomtmp = (SelectEditText) (bottom);
					top.append(bottomtmp.getText());
					mLinearLayout.removeView(bottomtmp);
				}
			}
			for (View view : list)
			{
				mLinearLayout.removeView(view);
			}
		}
		else
		{
			// Collects upward from the end marker to and including the nearest begin marker; the
			// loop stops before index 0, so the first child is never collected.
			for (int i = index; i > 0; i--)
			{
				View view = mLinearLayout.getChildAt(i);
				list.add(view);
				indexBegin = i;

				if (view instanceof TagImage)
				{
					TagImage cut = (TagImage) view;
					if (cut.name.equals("cut_view_begin"))
					{
						break;
					}
				}

			}
			SelectEditText top = null;
			View bottom = null;

			for (int ii = indexBegin; ii >= 0; ii--)
			{
				if (mLinearLayout.getChildAt(ii) instanceof SelectEditText)
				{
					top = (SelectEditText) (mLinearLayout.getChildAt(ii));
					break;
				}
			}
			if (index + 1 <= mLinearLayout.getChildCount())
			{
				bottom = mLinearLayout.getChildAt(index + 1);
			}

			if (bottom != null && bottom instanceof SelectEditText)
			{
				if (top != null)
				{
					SelectEditText bottomtmp = (SelectEditText) (bottom);
					top.append(bottomtmp.getText());
					mLinearLayout.removeView(bottomtmp);
				}
			}
			for (View view : list)
			{
				mLinearLayout.removeView(view);
			}
		}
		mLinearLayout.removeView(image);

		SelectEditText editText = getFocusedEditText();

		if (editText == null)
		{
			editText = getLastEditText();
		}

		if (editText != null)
		{
			editText.requestFocus();
			editText.setSelection(editText.getText().length());
			scrollToView(editText);
		}
	}

	/**
	 * A begin marker returns its own label. An end marker returns the label of the nearest begin
	 * marker above it, or an empty string if none is found.
	 */
	private String getTextCutTagImage(TagImage image)
	{

		int index = mLinearLayout.indexOfChild(image);
		ArrayList<View> list = new ArrayList<View>();
		if (image.name.equals("cut_view_begin"))
		{
			return image.tv_description.getText().toString();
		}
		else
		{
			for (int ii = index; ii > 0; ii--)
			{
				View view = mLinearLayout.getChildAt(ii);
				list.add(view);
				if (view instanceof TagImage)
				{
					TagImage cut = (TagImage) view;
					if (cut.name.equals("cut_view_begin"))
					{
						return cut.tv_description.getText().toString();
					}
				}

			}

		}
		return "";
	}

	/**
	 * An end marker's label is written to the nearest begin marker above it, as getTextCutTagImage reads it.
	 */
	private void setTextCutTagImage(TagImage image, String content)
	{

		int index = mLinearLayout.indexOfChild(image);
		ArrayList<View> list = new ArrayList<View>();
		if (image.name.equals("cut_view_begin"))
		{
			image.tv_description.setText(content);
		}
		else
		{
			for (int ii = index; ii > 0; ii--)
			{
				View view = mLinearLayout.getChildAt(ii);
				list.add(view);
				if (view instanceof TagImage)
				{
					TagImage cut = (TagImage) view;
					if (cut.name.equals("cut_view_begin"))
					{
						cut.tv_description.setText(content);
						break;
					}
				}

			}

		}
	}

	/**
	 * Cut marker view; name holds TAG_CUT_BEGIN or TAG_CUT_END, which the outer code compares as
	 * literal strings, and tv_description holds the label.
	 */
	public class TagImage extends LinearLayout
	{
		public static final String TAG_CUT_BEGIN = "cut_view_begin";
		public static final String TAG_CUT_END = "cut_view_end";
		public String name;
		public ArrayList<View> listView = new ArrayList<View>();
		ImageView img_icon;
		TextView tv_description;

		public TagImage(Context context)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_image_tag, this, true);

			img_icon = (ImageView) findViewById(R.id.img_icon);
			tv_description = (TextView) findViewById(R.id.tv_description);
		}

	}

	/**
	 * Single view built from one layout, combining a begin icon, label, editable content and end
	 * icon.
	 */
	public class TagCut extends LinearLayout
	{
		public static final String TAG_CUT_BEGIN = "cut_begin";
		public static final String TAG_CUT_END = "cut_end";
		public String name;
		ImageView img_end;
		ImageView img_begin;
		TextView tv_description;
		SelectEditText ed_content;

		public TagCut(Context context)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_cut_tag, this, true);

			img_begin = (ImageView) findViewById(R.id.img_icon);
			tv_description = (TextView) findViewById(R.id.tv_description);
			ed_content = (SelectEditText) findViewById(R.id.ed_content);
			img_end = (ImageView) findViewById(R.id.img_end_cut);
		}

	}
	
	/**
	 * Inserts the tag as plain characters at the cursor. <lj user=" is 10 characters, so with the
	 * cursor at 4 it moves to 14. getText escapes the angle brackets through Html.toHtml, and the
	 * decoding pass in getHtmlContentRichEditView turns them back into literal brackets.
	 */
	public void inserTagUser() {
		SelectEditText editText = getFocusedEditText();

		if (editText == null)
		{
			editText = getLastEditText();
		}
		
		if (editText != null)
		{
			int length = editText.getText().length();
			int start = editText.getSelectionStart();
 
			editText.getText().insert(start, "<lj user=\"\"/>");
			// Place the cursor between the quotes of the user attribute
			editText.setSelection(start+10, start+10);

		}
	}
	
	/**
	 * Inserts the given text at the cursor of the focused block, or else the last block, and
	 * places the cursor right after it; nothing happens when there is no text block.
	 */
	public void insertTag(String tag) {
		SelectEditText editText = getFocusedEditText();		
		

		if (editText == null)
		{
			editText = getLastEditText();
		}
		
		if (editText != null)
		{
			int start = editText.getSelectionStart();
			editText.getText().insert(start, tag);
			editText.setSelection(start+tag.length(), start+tag.length());
		}
	}
}
