/*
 * An EditText that reports selection changes to an optional listener and can keep the selection
 * off the first character. removeAllStyle strips bold, italic and underline spans from the
 * selected range of the EditText it is given.
 */
package com.galrirex.client.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectEditText extends EditText {

	private OnSelectionChangedListener mOnSelectionChanged;

	public SelectEditText(Context context) {
		super(context);
		setCapsFirstCharacter();
	}

	public SelectEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCapsFirstCharacter();
	}

	public SelectEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCapsFirstCharacter();
	}

	/**
	 * Every constructor calls this. It only clears composing text and allows multiple lines.
	 */
	public void setCapsFirstCharacter() {
		clearComposingText();
		setSingleLine(false);
	}

	public void setOnSelectionChangeListener(OnSelectionChangedListener listener) {
		mOnSelectionChanged = listener;
	}

	/**
	 * The selection ends are swapped so that start <= end, so a backward selection from 8 to 3 is
	 * handled as 3 to 8. Every matching span that overlaps the range is removed whole, including
	 * any part outside the selection. Only spans whose style is exactly BOLD or ITALIC are
	 * removed, so a BOLD_ITALIC span stays.
	 */
	public void removeAllStyle(EditText et) {
		int startSelection = et.getSelectionStart();
		int endSelection = et.getSelectionEnd();
		if (startSelection > endSelection) {
			startSelection = et.getSelectionEnd();
			endSelection = et.getSelectionStart();
		}

		Spannable str = et.getText();
		StyleSpan[] ss = str.getSpans(startSelection, endSelection, StyleSpan.class);
		for (int i = 0; i < ss.length; i++) {
			if (ss[i].getStyle() == Typeface.BOLD) {
				str.removeSpan(ss[i]);
			}
			if (ss[i].getStyle() == Typeface.ITALIC) {
				str.removeSpan(ss[i]);
			}
		}

		UnderlineSpan[] ulSpan = str.getSpans(startSelection, endSelection, UnderlineSpan.class);
		for (int i = 0; i < ulSpan.length; i++) {
			str.removeSpan(ulSpan[i]);
		}

		et.setText(str);
		// The saved bounds are applied again after the text is set back.
		et.setSelection(startSelection, endSelection);
	}
	
	private boolean isAllowSelectFirstSymbol = true;
	
	public void setAllowSelectFirstSymbol(boolean value) {
		isAllowSelectFirstSymbol = value;
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// Moves a selection that starts at 0 to start at 1. A tap at 0 becomes 1..1, and 0..5
		// becomes 1..5. The setSelection call re-enters this method with start 1, and that pass
		// takes the else branch and reaches the listener.
		if(!isAllowSelectFirstSymbol && selStart == 0) {
			// keep the cursor away from the first symbol
			int n1 = 1;
			int n2;
			if(selEnd == 0) {
				n2 = 1;
			} else {
				n2 = selEnd;
			}

			// On empty text, index 1 is out of range and setSelection throws, so the exception is
			// swallowed and the selection stays where it was.
			try {
				setSelection(n1, n2);
			} catch (Exception ex) {
				// skip
			}			
		} else {
			super.onSelectionChanged(selStart, selEnd);
			if (mOnSelectionChanged != null) {
				mOnSelectionChanged.onChange(this, selStart, selEnd);
			}
		}
	}

	public interface OnSelectionChangedListener {

		void onChange(SelectEditText et, int startSelection, int endSelection);
	}
}
