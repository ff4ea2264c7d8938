/*
 * Reads and edits bold, italic, underline and strikethrough spans in an EditText's text. The style
 * constants are bit flags, so getButtonStyles can OR several into one mask. styleChange takes a
 * single flag and dispatches to styleClick, which uses isSpan to find matching spans and
 * createSpan to extend, merge or split them. insertText and splitText rebuild the text and copy
 * spans across. Every pass skips spans flagged SPAN_COMPOSING, the input method's in-progress
 * composition, so these are neither counted nor copied.
 */
package com.galrirex.client.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

public class RichTextUtils {

    /**
     * Each style is a separate bit (1, 2, 4, 8), so one mask can hold any mix; bold plus underline
     * is 1 | 4 = 5.
     */
    public static final int BOLD_STYLE = 1;
    public static final int ITALIC_STYLE = 1 << 1;
    public static final int UNDERLINE_STYLE = 1 << 2;
    public static final int STRIKETHROUGH_STYLE = 1 << 3;

    /**
     * Replaces the whole content with the sample from debugGetText.
     */
    public static void debugSetText(EditText editText) {

        editText.setText(debugGetText());
    }

    public static Spannable debugGetText() {

        Spannable text;
        // In a release build the sample is empty, so debugSetText clears the field.
        if (Constants.IS_RELEASE) {
            text = new SpannableString("");
        } else {
            text = new SpannableString("This is underline and bold text.");
            // The range 8 to 17 covers "underline", and 22 to 26 covers "bold".
            text.setSpan(new UnderlineSpan(), 8, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), 22, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return text;
    }

    /**
     * Writes each style, underline or strikethrough span through Utils.log, with its range and
     * flags; underline and strikethrough report style 0.
     */
    public static void log(EditText editText) {

        Spannable text = editText.getText();
        if (text == null) {
            return;
        }

        int start = 0;
        int end = 0;
        int flags = 0;
        int style = 0;

        Object objects[] = text.getSpans(0, text.length(), Object.class);
        for (Object span : objects) {
            flags = text.getSpanFlags(span);
            if ((flags & Spannable.SPAN_COMPOSING) != 0) {
                continue;
            }

            style = 0;
            // The empty branches let underline and strikethrough spans reach the log line; any
            // other span type is skipped.
            if (span instanceof StyleSpan) {
                style = ((StyleSpan) span).getStyle();
            } else if (span instanceof UnderlineSpan) {
            } else if (span instanceof StrikethroughSpan) {
            } else {
                continue;
            }

            start = text.getSpanStart(span);
            end = text.getSpanEnd(span);
            Utils.log("Span found", "class:" + span.getClass().getName() + "\nstart: " + start + " / end: " + end + " / style: " + style + " / flags" + text.getSpanFlags(span));
        }
    }

    /**
     * Returns the mask of styles found on any span overlapping start..end, not whether the whole
     * range is covered. With bold on 0..5 and underline on 3..8, the range 4..6 gives 1 | 4 = 5.
     */
    public static int getButtonStyles(EditText editText, int start, int end) {

        int styles = 0;

        Spannable text = editText.getText();
        if (text == null) {
            return styles;
        }

        int flags = 0;

        Object objects[] = text.getSpans(start, end, Object.class);
        if (objects == null) {
            return styles;
        }

        for (Object span : objects) {
            flags = text.getSpanFlags(span);

            if ((flags & Spannable.SPAN_COMPOSING) != 0) {
                continue;
            }

            if (span instanceof StyleSpan) {
                int style = ((StyleSpan) span).getStyle();
                // A span with the combined bold-italic style matches neither case and adds nothing
                // to the mask.
                switch (style) {
                    case Typeface.BOLD:
                        styles |= BOLD_STYLE;
                        break;
                    case Typeface.ITALIC:
                        styles |= ITALIC_STYLE;
                        break;
                }
            } else if (span instanceof UnderlineSpan) {
                styles |= UNDERLINE_STYLE;
            } else if (span instanceof StrikethroughSpan) {
                styles |= STRIKETHROUGH_STYLE;
            }
        }

        return styles;
    }

    /**
     * Applies or removes one style on the current selection. style must be a single flag; a mask
     * such as 5 matches no case, and nothing changes.
     */
    public static void styleChange(EditText editText, int style, boolean isSelected) {

        switch (style) {
            case BOLD_STYLE:
                RichTextUtils.styleClick(editText, isSelected, StyleSpan.class, Typeface.BOLD);
                break;
            case ITALIC_STYLE:
                RichTextUtils.styleClick(editText, isSelected, StyleSpan.class, Typeface.ITALIC);
                break;
            case STRIKETHROUGH_STYLE:
                RichTextUtils.styleClick(editText, isSelected, StrikethroughSpan.class, 0);
                break;
            case UNDERLINE_STYLE:
                RichTextUtils.styleClick(editText, isSelected, UnderlineSpan.class, 0);
                break;
        }
    }

    /**
     * Same as above on an explicit start..end range, which styleClick checks against the text
     * length.
     */
    public static void styleChange(EditText editText, int start, int end, int style, boolean isSelected) {

        switch (style) {
            case BOLD_STYLE:
                RichTextUtils.styleClick(editText, start, end, isSelected, StyleSpan.class, Typeface.BOLD);
                break;
            case ITALIC_STYLE:
                RichTextUtils.styleClick(editText, start, end, isSelected, StyleSpan.class, Typeface.ITALIC);
                break;
            case STRIKETHROUGH_STYLE:
                RichTextUtils.styleClick(editText, start, end, isSelected, StrikethroughSpan.class, 0);
                break;
            case UNDERLINE_STYLE:
                RichTextUtils.styleClick(editText, start, end, isSelected, UnderlineSpan.class, 0);
                break;
        }
    }

    /**
     * Inserts text at the cursor while keeping the formatting. The text is rebuilt from its plain
     * string with each non-composing span reattached, so the composition is dropped before
     * inserting. Typing XY into abc with the cursor at 1 gives aXYbc and moves the cursor to 3.
     */
    public static void insertText(EditText editText, String appendedText) {

        Spannable text = editText.getText();
        if (text == null
                || appendedText == null
                || appendedText.length() == 0) {
            return;
        }

        int start = editText.getSelectionStart();

        Object spans[] = text.getSpans(0, text.length(), Object.class);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text.toString());

        int f = 0;// temporary for spans flags
        for (Object s : spans) {
            f = text.getSpanFlags(s);
            if ((f & Spannable.SPAN_COMPOSING) != 0) {
                continue;
            }

            // The same span objects are reattached at their old offsets and flags, and insert then
            // shifts or stretches them as those flags dictate.
            spannableString.setSpan(s, text.getSpanStart(s), text.getSpanEnd(s), text.getSpanFlags(s));
        }

        spannableString.insert(start, appendedText);

        editText.setText(spannableString);

        // If the computed cursor falls outside the new text, the exception is swallowed and the
        // cursor stays where setText left it.
        try {
            editText.setSelection(start + appendedText.length());
        } catch (IndexOutOfBoundsException ex) {

        }
    }

    /**
     * Splits the text at the cursor: the head stays in the EditText and the tail is returned, each
     * keeping its spans. A single newline right after the cursor is dropped from the tail. For
     * ab\ncd with the cursor at 2, the field keeps ab and cd is returned with tailOffset 3, so a
     * span on 3..5 becomes 0..2. Returns null when there is no text.
     */
    public static Spannable splitText(EditText editText) {

        Spannable text = editText.getText();
        if (text == null) {
            return null;
        }

        String srcString = editText.getText().toString();
        int start = editText.getSelectionStart();

        Object spans[] = text.getSpans(0, start, Object.class);
        SpannableString spannableString = new SpannableString(srcString.substring(0, start));// start <= srcString.length()

        int flags = 0;  // temporary for spans flags
        for (Object s : spans) {
            flags = text.getSpanFlags(s);
            if ((flags & Spannable.SPAN_COMPOSING) != 0) {
                continue;
            }

            try {
                // Span ends are clamped to the cursor so no span reaches past the head; a span
                // that still cannot be placed is skipped.
                spannableString.setSpan(s, text.getSpanStart(s), Math.min(start, text.getSpanEnd(s)), text.getSpanFlags(s));
            } catch (IndexOutOfBoundsException ex) {
                continue;
            }
        }

        spans = text.getSpans(start, srcString.length(), Object.class);
        String appendedString = srcString.substring(start, srcString.length()); // start could be = srcStrings.length()
        int breakLine = appendedString.indexOf("\n");// for chop string if break line before the first character

        if (breakLine == 0) {
            appendedString = appendedString.substring(1);
        }
        // Shifting by one more when the newline was dropped keeps the tail's span offsets aligned
        // with the shortened string.
        int tailOffset = breakLine == 0 ? start + 1 : start;

        SpannableString appendedSpannableString = new SpannableString(appendedString);

        for (Object s : spans) {
            flags = text.getSpanFlags(s);
            if ((flags & Spannable.SPAN_COMPOSING) != 0) {
                continue;
            }

            try {
                // Offsets are made relative to the start of the tail, and spans that begin before it are
                // clamped to 0. A span that no longer fits is skipped.
                appendedSpannableString.setSpan(s, Math.max(0, text.getSpanStart(s) - tailOffset), text.getSpanEnd(s) - tailOffset, text.getSpanFlags(s));
            } catch (IndexOutOfBoundsException ex) {
                continue;
            }
        }

        // The head is written back only after both halves have been built from the original text.
        editText.setText(spannableString);

        return appendedSpannableString;
    }

    /**
     * Attaches a new span of spanClass over start..end; option is the typeface style and only
     * matters for StyleSpan. An empty range uses flag value 18 instead of exclusive-exclusive. Any
     * other class adds nothing, and an out-of-range position is swallowed, so a bad range leaves
     * the text unchanged.
     */
    private static <T> void createSpan(Class<T> spanClass, int option, int start, int end, Spannable text) {

        try {
            int flags = start == end ? 18 : Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

            if (spanClass == StyleSpan.class) {
                text.setSpan(new StyleSpan(option), start, end, flags);
            } else if (spanClass == UnderlineSpan.class) {
                text.setSpan(new UnderlineSpan(), start, end, flags);
            } else if (spanClass == StrikethroughSpan.class) {
                text.setSpan(new StrikethroughSpan(), start, end, flags);
            }
        } catch (IndexOutOfBoundsException ex) {

        }
    }

    /**
     * True only for a non-composing span of exactly spanClass, not a subclass. A StyleSpan must
     * also have exactly the style option, so a bold-italic span counts as neither bold nor italic.
     */
    private static <T> boolean isSpan(Class<T> spanClass, int option, Spannable text, Object span) {

        if ((text.getSpanFlags(span) & Spannable.SPAN_COMPOSING) != 0) {
            return false;
        }

        if (spanClass == span.getClass()) {
            if (span instanceof StyleSpan) {
                StyleSpan styleSpan = (StyleSpan) span;

                if (styleSpan.getStyle() == option) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies or removes one style over the selection. Applying does nothing if a matching span
     * already covers the selection. Otherwise the first matching overlapping span is replaced by
     * one over the union, or a new span is made if there is none. Removing cuts each matching span
     * and recreates the parts outside the selection.
     */
    private static <T> void styleClick(EditText editText, boolean isSelected, Class<T> spanClass, int typeface) {

        Spannable text = editText.getText();
        if (text == null) {
            return;
        }

        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        Object spans[] = text.getSpans(start, end, spanClass);

        if (isSelected) {
            boolean isCreated = false;

            if (spans != null) {
                // check the selected text already had style
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        if (s <= start && e >= end) {
                            return;
                        }
                    }
                }

                // get the span style that extend to closed selected interval
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        text.removeSpan(span);

                        // Only the first match is merged. With bold on 2..5 and a selection of
                        // 4..9, the result is one bold span on 2..9, while any further matches
                        // stay as they were.
                        createSpan(spanClass, typeface, Math.min(s, start), Math.max(e, end), text);

                        isCreated = true;
                        break;
                    }
                }
            }

            if (!isCreated) {
                createSpan(spanClass, typeface, start, end, text);
            }
        } else {
            if (spans != null) {
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        text.removeSpan(span);

                        // Bold on 0..10 with 3..6 cleared leaves two spans, 0..3 and 6..10; a span
                        // wholly inside the selection is simply removed.
                        if (s < start && e > end) {
                            createSpan(spanClass, typeface, s, start, text);
                            createSpan(spanClass, typeface, end, e, text);
                        } else if (s < start) {
                            createSpan(spanClass, typeface, s, start, text);
                        } else if (e > end) {
                            createSpan(spanClass, typeface, end, e, text);
                        }
                    }
                }
            }
        }

        // Asks the view to redraw so the changed spans show.
        editText.invalidate();
    }

    /**
     * Same algorithm as the selection variant, on an explicit range. It returns early when start
     * is negative or end exceeds the text length.
     */
    private static <T> void styleClick(EditText editText, int start, int end, boolean isSelected, Class<T> spanClass, int typeface) {

        Spannable text = editText.getText();
        if (text == null || start < 0 || end > editText.length()) {
            return;
        }

        Object spans[] = text.getSpans(start, end, spanClass);

        if (isSelected) {
            boolean isCreated = false;

            if (spans != null) {
                // check the selected text already had style
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        if (s <= start && e >= end) {
                            return;
                        }
                    }
                }

                // get the span style that extend to closed selected interval
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        text.removeSpan(span);

                        createSpan(spanClass, typeface, Math.min(s, start), Math.max(e, end), text);

                        isCreated = true;
                        break;
                    }
                }
            }

            if (!isCreated) {
                createSpan(spanClass, typeface, start, end, text);
            }
        } else {
            if (spans != null) {
                for (Object span : spans) {
                    if (isSpan(spanClass, typeface, text, span)) {
                        int s = text.getSpanStart(span);
                        int e = text.getSpanEnd(span);

                        text.removeSpan(span);

                        if (s < start && e > end) {
                            createSpan(spanClass, typeface, s, start, text);
                            createSpan(spanClass, typeface, end, e, text);
                        } else if (s < start) {
                            createSpan(spanClass, typeface, s, start, text);
                        } else if (e > end) {
                            createSpan(spanClass, typeface, end, e, text);
                        }
                    }
                }
            }
        }

        editText.invalidate();
    }
}
