/*
 * Static helpers used across the client. They apply one asset font to view trees and turn
 * timestamps into relative labels such as today, yesterday or a weekday name. They also reshape
 * post HTML: picking a lead image, wrapping bare URLs in anchors and rewriting tags whose names
 * start with lj. The HTML path runs parseHtmlLinkFeed or parseHtmlLinkDetail, then parseLJTag,
 * which in feed mode also calls parseUserHeader. Each rewrite first collects match offsets, then
 * applies replacements from the last match to the first, so earlier offsets stay valid while the
 * text grows or shrinks. Apart from its constants, the class holds no state, so calls can be made
 * in any order.
 */
package com.galrirex.client.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.R;
import com.galrirex.client.image.HtmlImageGetterFeed;
import com.galrirex.client.model.HtmlParseModel;
import com.galrirex.client.view.HtmlTagHandler;
import com.galrirex.client.xml2json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * A video id placed between prefix_youtube and subfix_youtube forms one complete iframe
     * element with fixed 560 by 315 size.
     */
    public static final String prefix_youtube = "<iframe width=\"560\" height=\"315\" src=\"http://www.youtube.com/embed/";
    public static final String subfix_youtube = "?wmode=opaque\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>";
    /**
     * Substrings that mark an image src as an icon, logo or small avatar rather than content.
     * findFirstImageUrl skips an img that has no height attribute when its src contains any of
     * them. Matching is a plain contains test, so the broad entries ".gif" and ".ico" exclude
     * every src with those fragments anywhere in it.
     */
    public static final String[] ljicons = {
            "://galrirex.com/curhead.bml?user=",
            "community.gif",
            "://www.4sync.com/web/get/s.dolya/blog/ikonki/",
            "://static.4sync.com/4sync.com/images/d1/4sync_logo.png",
            ".ico",
            "/favicon/",
            "_small.gif",
            "://ci5.googleusercontent.com/",
            "150x150.jpg",
            "100.jpg",
            "icon_protected.gif",
            "116.jpg",
            "000g9g38",
            "93114_original1.jpg",
            "zvezda.jpg",
            "userinfo.gif",
            "userhead",
            "img/poll",
            "profile",
            ".gif"
    };

    /**
     * Walks the tree depth first and restyles each leaf by type. Button is tested before TextView
     * because Button extends TextView. Spinner is tested before the generic ViewGroup branch
     * because a Spinner is itself a ViewGroup and needs its selected view handled as well.
     */
    public static void typefaceViewGroup(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c instanceof Button) {
                typefaceButton((Button) c);
            } else if (c instanceof TextView) {
                typefaceTextView((TextView) c);
            } else if (c instanceof Spinner) {
                typefaceSpinner((Spinner) c);
            } else if (c instanceof ViewGroup) {
                typefaceViewGroup((ViewGroup) c);
            }
        }
    }

    /**
     * Reads the current style, such as bold or italic, before swapping in the asset font, so the
     * style survives the change. A view with no typeface set gets style 0, normal. The subpixel
     * flag is OR-ed into the existing paint flags so the other flags stay set. A null view is
     * ignored.
     */
    public static void typefaceTextView(TextView t) {
        if (t != null) {
            Typeface tf = t.getTypeface();
            int typefaceStyle = tf == null ? 0 : t.getTypeface().getStyle();
            t.setTypeface(getTypeface(t.getContext()), typefaceStyle);
            t.setPaintFlags(t.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Same steps as typefaceTextView, applied to a Button.
     */
    public static void typefaceButton(Button b) {
        if (b != null) {
            Typeface tf = b.getTypeface();
            int typefaceStyle = tf == null ? 0 : b.getTypeface().getStyle();
            b.setTypeface(getTypeface(b.getContext()), typefaceStyle);
            b.setPaintFlags(b.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Restyles the spinner's current child views, then its selected view. The selected view can
     * also be one of those children, and is then restyled twice. Nested groups inside the spinner
     * are not descended into.
     */
    public static void typefaceSpinner(Spinner s) {
        if (s != null) {
            for (int i = 0; i < s.getChildCount(); i++) {
                View c = s.getChildAt(i);
                if (c instanceof Button) {
                    typefaceButton((Button) c);
                } else if (c instanceof TextView) {
                    typefaceTextView((TextView) c);
                }
            }
            View c = s.getSelectedView();
            if (c != null) {
                if (c instanceof Button) {
                    typefaceButton((Button) c);
                } else if (c instanceof TextView) {
                    typefaceTextView((TextView) c);
                }
            }
        }
    }

    /**
     * Every typeface helper routes through here, so changing this asset path changes the font for
     * all of them. The asset is looked up on each call.
     */
    public static Typeface getTypeface(Context c) {
        return Typeface.createFromAsset(c.getAssets(), "01-Templates/fonts/HelveticaNeueLTStd-Roman.otf");
    }

    /**
     * Null and zero length both count as empty. A string of spaces does not.
     */
    public static boolean isStringEmpty(final String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Three-way comparison in the form a Comparator expects: longCompare(5, 9) is -1,
     * longCompare(9, 9) is 0 and longCompare(9, 5) is 1.
     */
    public static int longCompare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null and a non-null are not.
     */
    public static boolean isStringsEquals(String l, String r) {
        if (l == null) {
            return (r == null);
        }
        return l.equals(r);
    }

    /**
     * Diagonal in inches: each pixel count is divided by the physical dpi on its axis, and the two
     * are combined by Pythagoras. Example: 1080 by 1920 pixels at 420 dpi on both axes gives 2.571
     * and 4.571 inches. Their squares are 6.61 and 20.90, the sum is 27.51, and the diagonal is
     * about 5.25. When either dpi is below 1, the initial value is returned unchanged.
     */
    public static double getDisplayInches(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        double screenInches = 2347;
        if (dm.xdpi >= 1.0f && dm.ydpi >= 1.0f) {
            // widthPixels is an int and xdpi a float, so this is floating point division, not
            // integer division.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            screenInches = Math.sqrt(x + y);
        }

        return screenInches;
    }

    /**
     * Returns the default display's size in pixels. From HONEYCOMB_MR2 on, Display.getSize fills
     * the Point. Older releases only offer the deprecated getWidth and getHeight, which is what
     * the two annotations silence.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Point getDisplaySize(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }

        return screenSize;
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset. BigInteger with signum 1
     * reads the digest as a positive number. Its hex form has no leading zeros, so the result can
     * be shorter than 32 characters. An empty string comes back if MD5 is unavailable. A null
     * argument throws at getBytes.
     */
    public static String md5(String s) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            result = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Scans img tags in document order and returns the first usable src, or an empty string when
     * none qualifies. A tag with a height attribute is taken only when that height is over 250. A
     * tag without one is taken when its src contains "http" and none of the ljicons fragments.
     */
    public static String findFirstImageUrl(String first) {
        String url = first;
        // Group 0 is the whole img tag and group 1 is the src value between single or double
        // quotes. CASE_INSENSITIVE also matches upper-case IMG and SRC.
        Pattern titleFinder = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher regexMatcher = titleFinder.matcher(first);
        while (regexMatcher.find()) {
            url = regexMatcher.group(0);
            log("Url", url);
            // The split on spaces feeds only the debug log lines below; it has no effect on the
            // result.
            String[] temp = url.split(" ");
            log("Length", temp.length + "");
            for (int i = 0; i < temp.length; i++) {
                log("Item_" + i, temp[i]);
            }

            // Only the double-quoted form height=" is recognised. A single-quoted or unquoted
            // height takes the else branch, as if no height were given.
            if (url.contains("height=\"")) {
                int heightImage;
                // The +8 skips the eight characters of height=" so start points at the first
                // digit. Example: in a tag containing height="400", substring(start, end) is 400.
                int start = url.indexOf("height=\"") + 8;
                int end = url.indexOf("\"", start);
                String heightTemp = url.substring(start, end);
                log("STRING_HEIGHT_IMAGE", heightTemp);

                // A decimal height such as "300.5" falls back to Double and is truncated to 300. A
                // value that is neither, such as "100%", counts as 0, so that image is passed over.
                try {
                    heightImage = Integer.parseInt(heightTemp);
                    log("IS_INTEGER", "TRUE");
                } catch (Exception e) {
                    try {
                        heightImage = (int) Double.parseDouble(heightTemp);
                        log("IS_DOUBLE", "TRUE");
                    } catch (NumberFormatException nfe) {
                        heightImage = 0;
                    }
                }
                log("HEIGHT_IMAGE", heightImage + "");
                // A height of 250 or less falls through, and the while loop moves on to the next
                // img tag.
                if (heightImage > 250) {
                    // Removing "amp;" turns each "&amp;" in the src into "&".
                    return regexMatcher.group(1).replaceAll("amp;", "");
                }
            } else {
                boolean isThumb = false;
                String thumbnailUrl = regexMatcher.group(1);
                for (String ljicon : ljicons) {
                    if (thumbnailUrl.contains(ljicon)) {
                        isThumb = true;
                        break;
                    }
                }
                // A src with no "http" anywhere, such as a relative path, is skipped as well.
                if (!isThumb && regexMatcher.group(1).contains("http")) {
                    return regexMatcher.group(1).replaceAll("amp;", "");
                }
            }
        }
        // The result is empty rather than null, so callers can test it with isStringEmpty.
        return "";
    }

    /**
     * Strips a leading hidden no_rss paragraph or hidden id paragraph, then cuts at the first
     * space at or after index maxChars, so the last word stays whole. Example: "aaa bbb ccc" with
     * maxChars 5 first checks index 5 ('b'), then 6 ('b'), then 7 (a space), and returns "aaa
     * bbb". If no space follows that point, the text is returned whole.
     */
    public static String getShortText(String text, int maxChars) {
        if (text.startsWith("<p style=\"display:none\">no_rss</p>")) {
            // Index 1 is the text between the first and second occurrences of the marker, so
            // anything after a second occurrence is dropped.
            text = text.split("<p style=\"display:none\">no_rss</p>")[1];
        }

        if (text.startsWith("<p style=\"display:none\">id:")) {
            int index = text.indexOf("</p>");
            // substring(index) starts at the closing </p> itself, so that tag stays at the front
            // of the result.
            text = text.substring(index);
        }

        int length = text.length();
        if (length > maxChars) {
            char[] ch = text.toCharArray();
            int count = 0;
            // count is always i + 1, so the space search begins at index maxChars.
            for (int i = 0; i < length; i++) {
                ++count;
                // Check if max characters reached
                if (count > maxChars) {
                    // Check till space
                    if (ch[i] == ' ') {
                        // Break here
                        text = text.substring(0, i);
                        break;
                    }
                }
            }
        }
        return text;
    }

    /**
     * Same marker stripping, then a hard cut with no word boundary at a limit chosen from the
     * screen diagonal. Under 4 inches the limit is 600, under 6 it is 800, under 8 it is 1200, and
     * otherwise 2200. A 5.25 inch phone keeps at most 800 characters, and the cut can fall inside
     * a word or an HTML tag.
     */
    public static String getShortText(final Context mContext, String text) {
        if (text.startsWith("<p style=\"display:none\">no_rss</p>")) {
            text = text.split("<p style=\"display:none\">no_rss</p>")[1];
        }

        if (text.startsWith("<p style=\"display:none\">id:")) {
            int index = text.indexOf("</p>");
            text = text.substring(index);
        }

        int length = text.length();

        int mMaxCharCount = 0;

        if (mMaxCharCount == 0) {
            // When getDisplayInches cannot read the dpi, its fallback value lands in the last
            // branch, 2200.
            double screenSize = getDisplayInches(mContext);
            if (screenSize < 4) {
                mMaxCharCount = 600;
            } else if (screenSize < 6) {
                mMaxCharCount = 800;
            } else if (screenSize < 8) {
                mMaxCharCount = 1200;
            } else {
                mMaxCharCount = 2200;
            }
        }

        if (length > mMaxCharCount) {
            text = text.substring(0, mMaxCharCount);
        }
        return text;
    }

    /**
     * Takes seconds since the epoch, like formatDate(Context, long). Unlike the other helpers, it
     * is an instance method.
     */
    public String getPrintableDate(Context mContext, long timestamp) {

        return formatDate(mContext, timestamp);
    }

    /**
     * logTime is in seconds. Multiplying by 1000L converts it to milliseconds in long arithmetic,
     * so 90 becomes 90000. The result is formatted without any time zone shift.
     */
    public static String formatDate(Context mContext, long logTime) {

        Long milis = logTime * 1000L;
        return formatDate(mContext, new Date(milis), false);
    }

    /**
     * Chooses a label by checking, in order: the same calendar day as now gives "today, HH:mm",
     * the previous calendar day gives "yesterday, HH:mm", 1 to 6 whole days ago gives the time and
     * weekday, the same year gives day, month and time, and anything else the full date with year.
     * The order matters. A time earlier today also has daysFromToday 0, and yesterday evening may
     * give 0 or 1, so the calendar day tests must run before the weekday branch.
     */
    public static String formatDate(Context mContext, Date date, boolean defaultTZ) {

        String result;
        SimpleDateFormat todayFormatter;
        SimpleDateFormat commonFormatter;

        Date current = new Date();
        // defaultTZ reads the input as UTC wall time and shifts it by the local zone's UTC offset.
        // The caller's Date object is changed in place. The offset is the one in force now, not at
        // the date's own instant. Example: with an offset of +3 hours, 09:00 becomes 12:00.
        if (defaultTZ) {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            int offsetFromUtc = tz.getOffset(current.getTime());
            date.setTime(date.getTime() + offsetFromUtc);
        }

        if (isToday(date)) {

            // Formatters built without a locale use the device's default locale and zone, so
            // weekday and month names follow the device language.
            todayFormatter = new SimpleDateFormat("HH:mm");
            result = mContext.getString(R.string.today) + ", " + todayFormatter.format(date);
            return result;
        }

        if (isYesterday(date)) {

            todayFormatter = new SimpleDateFormat("HH:mm");
            result = mContext.getString(R.string.yesterday) + ", " + todayFormatter.format(date);
            return result;
        }

        long daysFromToday = getDaysFromToday(date);

        // Future dates give a negative count and skip this branch. Dates 7 or more days back go on
        // to the year test. Integer division means 6 days and 23 hours still counts as 6.
        if (daysFromToday > 0 && daysFromToday < 7) {
            todayFormatter = new SimpleDateFormat("HH:mm, EEEE");
            result = todayFormatter.format(date);
            return result;
        }

        SimpleDateFormat currentYearFormatter;

        // The deprecated getYear returns the year minus 1900 in the default zone, which is enough
        // for comparing two dates for equality.
        if (date.getYear() == current.getYear()) {

            currentYearFormatter = new SimpleDateFormat("d MMMM, HH:mm");
            result = currentYearFormatter.format(date);
            return result;
        }

        commonFormatter = new SimpleDateFormat("d MMMM yyyy, HH:mm");
        result = commonFormatter.format(date);

        return result;
    }

    /**
     * Same decision chain as the Date overload, after parsing a "yyyy-MM-dd HH:mm:ss" string in
     * the default zone. Null or empty input gives an empty string. Any parse or format failure
     * returns the input string unchanged.
     */
    public static String formatDate(Context mContext, String dateString, boolean defaultTZ) {

        if (isStringEmpty(dateString)) {
            return "";
        }

        String result;
        SimpleDateFormat todayFormatter;
        SimpleDateFormat commonFormatter;
        SimpleDateFormat currentYearFormatter;

        SimpleDateFormat curFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            Date date = curFormatter.parse(dateString);
            Date current = new Date();

            if (defaultTZ) {
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                int offsetFromUtc = tz.getOffset(current.getTime());
                date.setTime(date.getTime() + offsetFromUtc);
            }

            if (isToday(date)) {

                todayFormatter = new SimpleDateFormat("HH:mm");
                result = mContext.getString(R.string.today) + ", " + todayFormatter.format(date);
                return result;
            }

            if (isYesterday(date)) {

                todayFormatter = new SimpleDateFormat("HH:mm");
                result = mContext.getString(R.string.yesterday) + ", " + todayFormatter.format(date);
                return result;
            }

            long daysFromToday = getDaysFromToday(date);

            if (daysFromToday > 0 && daysFromToday < 7) {
                todayFormatter = new SimpleDateFormat("HH:mm, EEEE");
                result = todayFormatter.format(date);
                return result;
            }
            if (date.getYear() == current.getYear()) {

                currentYearFormatter = new SimpleDateFormat("d MMMM, HH:mm");
                result = currentYearFormatter.format(date);
                return result;
            }

            commonFormatter = new SimpleDateFormat("d MMMM yyyy, HH:mm");
            result = commonFormatter.format(date);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when parsing or formatting threw, so the caller sees the raw text.
        return dateString;
    }

    /**
     * Counts whole 24-hour periods between now and date, truncated toward zero. 30 hours ago gives
     * 1, 30 hours ahead gives -1, and 23 hours either way gives 0. It counts elapsed time, not
     * calendar days.
     */
    public static long getDaysFromToday(Date date) {

        Date today = new Date();
        long diff = today.getTime() - date.getTime();
        return diff / (24 * 60 * 60 * 1000);

    }

    /**
     * Offset -1: true when date falls on the calendar day before today.
     */
    public static boolean isYesterday(Date date) {
        return isDayBefore(date, -1);
    }

    /**
     * Offset 0: true when date falls on the current calendar day.
     */
    public static boolean isToday(Date date) {
        return isDayBefore(date, 0);
    }

    /**
     * Shifts now by intervalInDays calendar days, then compares both day of year and year with the
     * date's, all in the default zone. The year test stops the same day number of another year
     * from matching. Calendar.add rolls over year ends, so on the first day of a year an interval
     * of -1 gives the last day of the year before.
     */
    public static boolean isDayBefore(Date date, int intervalInDays) {

        Calendar mCalendar = Calendar.getInstance();
        Date mNow = new Date();
        mCalendar.setTime(mNow);
        mCalendar.add(Calendar.DATE, intervalInDays);
        int mDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        int mYear = mCalendar.get(Calendar.YEAR);

        // The same Calendar is reused: the shifted day and year were already copied into mDay and
        // mYear before setTime replaces them.
        mCalendar.setTime(date);

        if (mCalendar.get(Calendar.DAY_OF_YEAR) == mDay && mCalendar.get(Calendar.YEAR) == mYear) {
            return true;
        }
        return false;
    }

    /**
     * Reads an asset line by line and joins the lines with their line breaks removed, so "a\nb"
     * becomes "ab". It uses the platform default charset. Any IOException, including a missing
     * asset, gives an empty string.
     */
    public static String getStringFromAssetFile(Context context, String filePath) {
        try {
            InputStream is;
            is = context.getAssets().open(filePath);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            is.close();
            return total.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Integer and Double values become their decimal text, String values pass through, and byte[]
     * is decoded as UTF-8. A null map, a missing key, a null value or any other type, such as Long
     * or Boolean, gives an empty string.
     */
    public static String object2String(Map<String, Object> map, String name) {
        if (map == null)
            return "";
        final Object obj = map.get(name);
        if (obj != null) {
            if (obj instanceof Integer) {
                return String.valueOf(obj);
            } else if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Double) {
                return String.valueOf(obj);
            } else if (obj instanceof byte[]) {
                return unicodeFromByteArray((byte[]) obj);
            }
        }
        return "";
    }

    /**
     * Same conversion for this JSONObject type, with Long also accepted. has is checked before
     * get, so a missing key returns early. Boolean or nested values give an empty string.
     */
    public static String object2String(JSONObject object, String name) {
        if (object == null)
            return "";

        if (!object.has(name)) {
            return "";
        }

        final Object obj = object.get(name);

        if (obj != null) {
            if (obj instanceof Integer) {
                return String.valueOf(obj);
            } else if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Double) {
                return String.valueOf(obj);
            } else if (obj instanceof byte[]) {
                return unicodeFromByteArray((byte[]) obj);
            } else if (obj instanceof Long) {
                return String.valueOf(obj);
            }
        }
        return "";
    }

    /**
     * UTF-8 support is required of every Java platform, so the catch branch that returns an empty
     * string is not taken in practice.
     */
    public static String unicodeFromByteArray(byte[] b) {
        String s;
        try {
            s = new String(b, "UTF-8");
            return s;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Integer values pass through. Strings go through Integer.decode, which accepts a sign and a
     * 0x, # or leading 0 octal prefix, so "0x1F" gives 31 and "010" gives 8. Unparsable strings,
     * other types, missing keys and a null map all give 0.
     */
    public static Integer object2int(Map<String, Object> map, String name) {
        if (map == null)
            return 0;
        try {
            final Object obj = map.get(name);
            if (obj != null) {
                if (obj instanceof Integer) {
                    return (Integer) obj;
                } else if (obj instanceof String) {
                    return Integer.decode((String) obj);
                }
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Writes debug output only while Constants.IS_RELEASE is false. Null messages are skipped.
     */
    public static void log(final String tag, final String message) {
        if (!Constants.IS_RELEASE && message != null)
            Log.d(tag, message);
    }

    /**
     * Parses "yyyy-MM-dd" and reformats it with the device's long date format, so field order and
     * month names follow the user's settings. On a parse failure the original string comes back.
     * Null or empty input gives an empty string.
     */
    public static String formatDOB(Context mContext, String dateString) {

        if (dateString != null && dateString.length() != 0) {

            SimpleDateFormat curFormatter = new SimpleDateFormat("yyyy-MM-dd");
            try {

                Date date = curFormatter.parse(dateString);
                DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
                dateString = dateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dateString = "";
        }
        return dateString;
    }

    /**
     * Uses the default locale and the default time zone.
     */
    public static String convertDateToString(Date date, String format) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return dateFormat.format(date);

    }

    /**
     * Zone-aware variant. The locale stays the default one.
     */
    public static String convertDateToString(Date date, String format, TimeZone time) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(time);
        return dateFormat.format(date);

    }

    /**
     * Parses and re-formats with the same pattern in the given zone, which normalises the text.
     * With "HH:mm", the input "7:5" parses leniently and comes back as "07:05". On a
     * ParseException the input is returned unchanged.
     */
    public static String convertStringToString(String date, String format, TimeZone time) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(time);
        String strdate = date;
        try {
            strdate = dateFormat.format(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strdate;
    }

    /**
     * Unlike convertStringToString, a ParseException reaches the caller.
     */
    public static Date convertStringToDate(String strdate, String format, TimeZone time) throws ParseException {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(time);

        return dateFormat.parse(strdate);

    }

    public static String getTimeOnNotification(long time) {

        Calendar calendar = Calendar.getInstance();
        long currntime = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, -2);
        // The anchor is set to noon of that day, and the 12-hour shift is added on top of that
        // anchor.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Noon two days back plus 12 hours is the midnight that starts yesterday.
        long beforeStart = calendar.getTimeInMillis() + (12 * 60 * 60 * 1000);
        calendar.add(Calendar.DATE, 1);
        // Noon yesterday plus 12 hours is the midnight that starts today, and 24 hours later is
        // the midnight that starts tomorrow. So the test below asks whether time falls on today.
        // MILLISECOND is never reset, so each bound carries the current millisecond. hh prints the
        // 12-hour clock hour, 01 to 12.
        long endTimeYesterday = calendar.getTimeInMillis() + (12 * 60 * 60 * 1000);
        long endTimeDay = endTimeYesterday + (24 * 60 * 60 * 1000);

        if (endTimeYesterday <= time && time < endTimeDay)
            return Utils.convertDateToString(new Date(time), "hh:mm");
        else
            return Utils.convertDateToString(new Date(time), "dd MMM hh:mm");
    }

    /**
     * Same today window as the single-argument version. Outside today, the caller's pattern in
     * date is used instead of the fixed "dd MMM hh:mm".
     */
    public static String getTimeOnNotification(long time, String date) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -2);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);
        long endTimeYesterday = calendar.getTimeInMillis() + (12 * 60 * 60 * 1000);
        long endTimeDay = endTimeYesterday + (24 * 60 * 60 * 1000);

        if (endTimeYesterday <= time && time < endTimeDay)
            return Utils.convertDateToString(new Date(time), "hh:mm");
        else
            return Utils.convertDateToString(new Date(time), date);
    }

    /**
     * A null or empty email counts as valid. Otherwise it must match emailValidator.
     */
    public static boolean validateEmail(String email) {
        return (TextUtils.isEmpty(email) || emailValidator(email)) && (TextUtils.isEmpty(email) || emailValidator(email));
    }

    /**
     * The local part is runs of letters, digits, underscores or hyphens joined by single dots. The
     * domain is letter and digit labels joined by dots, ending in a dot and at least two letters.
     * A plus sign in the local part, or a hyphen anywhere in the domain, makes the match fail.
     */
    private static boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Maps the path's extension to a MIME type through the platform table. Nothing is read from
     * the file; only its name decides. An unknown extension gives null.
     */
    public static String getMimeType(File file) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());

        String mimetype = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimetype = mime.getMimeTypeFromExtension(extension);
        }

        return mimetype;
    }

    /**
     * Reads the first four bytes instead of trusting the name: FF D8 gives JPEG, and 89 50 4E 47
     * gives PNG. Any other content, a file shorter than four bytes, a missing file or a read error
     * all give null.
     */
    public static String getMimeTypeFromFile(File file) {
        String ret = null;

        // If the path is not found as given, retry it without a leading "file:" prefix
        if (!file.exists()) {

            String path = file.getPath();
            if (path.indexOf("file:/") == 0) {
                // substring(5) removes "file:" but keeps the slash, so "file:/sdcard/a.jpg"
                // becomes "/sdcard/a.jpg".
                path = path.substring(5);
                file = new File(path);
            }
        }

        // length() is 0 for a file that does not exist, so a missing file also returns null here.
        if (file.length() < 4) {  // Not enough data, return null
            return ret;
        }

        byte[] bytes = new byte[4];
        BufferedInputStream buf = null;

        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, 4);
            buf.close();

            if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8) {
                ret = "image/jpeg";

            } else if (bytes[0] == (byte) 0x89 && bytes[1] == (byte) 0x50 &&
                    bytes[2] == (byte) 0x4e && bytes[3] == (byte) 0x47) {
                ret = "image/png";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same line joining as getStringFromAssetFile, with line breaks dropped. The stream is not
     * closed here, so the caller keeps ownership of it. If an IOException occurs, the lines read
     * so far are returned.
     */
    public static String inputStreamToString(InputStream inputStream) {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line = null;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total.toString();
    }

    /**
     * URIs starting with http:/ or https:/ keep their full string form. Any other scheme, such as
     * content or file, is reduced to its path component, dropping scheme, authority and query.
     */
    public static String uriToString(Uri uri) {
        String ret;
        ret = uri.toString();
        if (ret.indexOf("http:/") != 0 && ret.indexOf("https:/") != 0) {
            ret = uri.getPath();
        }
        return ret;
    }

    /**
     * Resolves a picked image to a file path through the media DATA column when the provider
     * offers one. A non-null DATA value becomes the new Uri, and a null DATA value keeps the
     * original. With no DATA column, a DISPLAY_NAME column keeps the original and no such column
     * gives null. An empty or null cursor also gives null.
     */
    public static Uri getImageUri(Context context, android.content.Intent data) {

        Uri uri = data.getData();

        final String[] picColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, picColumns, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            if (columnIndex != -1) {
                String filePath = cursor.getString(columnIndex);
                if (filePath != null) {
                    // A plain path parses to a Uri without a scheme whose getPath is that path,
                    // which is what uriToString then returns.
                    uri = Uri.parse(filePath);
                }
            } else if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) == -1) {
                uri = null;
            }

            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            uri = null;
        }

        return uri;

    }

    /**
     * Bit for a group id: id 3 gives 8. The shift is on int, so only the low five bits of id
     * count: id 31 gives a negative value and id 32 gives 1.
     */
    public static int changeGroupMask(int id) {
        return 1 << id;
    }

    /**
     * Drops bit 0, then lists the positions of the remaining set bits counting from 1, which equal
     * their positions in the original mask. Example: 10 (binary 1010) shifts to 101, whose
     * reversed string has ones at indexes 0 and 2, giving [1, 3]. A mask still negative after the
     * arithmetic shift gives an empty list.
     */
    public static ArrayList<Integer> getGroupMask(long groupMask) {
        groupMask = groupMask >> 1;
        ArrayList<Integer> groupNumber = new ArrayList<Integer>();

        if (groupMask >= 0) {
            // Reversing the binary string puts the lowest bit at index 0.
            StringBuffer st2 = new StringBuffer(Long.toBinaryString(groupMask));
            st2.reverse();
            for (int i = 0; i < st2.length(); i++) {
                if ((st2.charAt(i) + "").equals("1")) {
                    groupNumber.add(i + 1);
                }
            }
        }
        return groupNumber;
    }

    /**
     * Finds the highest set bit by scanning powers of two, records its position, then appends the
     * positions of the other set bits through getGroupMask. Example: for 10, 1<<3 is 8 and 1<<4 is
     * 16, which is over 10, so temp is 3. nextId is then 2, and getGroupMask(2) gives [1], so the
     * result is [3, 1]. A mask of 0 or 1 yields [0], and a negative mask an empty list.
     */
    public static ArrayList<Integer> getGroupMaskID(long groupMask) {

        ArrayList<Integer> groupNumber = new ArrayList<Integer>();

        if (groupMask >= 0) {

            int temp = 0;
            for (int i = 0; i < groupMask; i++) {
                if (1 << i == groupMask) {
                    temp = i;
                    break;
                } else if (1 << i > groupMask) {
                    temp = i - 1;
                    break;
                }
            }
            groupNumber.add(temp);
            long nextId = groupMask - (1 << temp);

            if (nextId > 0) {
                ArrayList<Integer> array = getGroupMask(nextId);
                for (int k = 0; k < array.size(); k++) {
                    groupNumber.add(array.get(k));
                }
            }
            return groupNumber;
        }
        return groupNumber;

    }

    /**
     * Request id: the current time in seconds plus detalTime, counted in 15-minute steps.
     */
    public static long generateRequestId(long detalTime) {
        // With detalTime 0, every time from 1800 to 2699 seconds gives 2, so ids stay equal within
        // one 900-second window and step by one at each boundary. A negative detalTime moves the
        // window back.
        return (((System.currentTimeMillis() / 1000) + detalTime) / (15 * 60));
    }

    /**
     * True when the package manager can build a launch intent for the named package, which
     * requires the package to be installed with a launcher activity.
     */
    public static boolean isYouetubeAppInstalled(Context ctx) {
        final String packageName = "com.google.android.youtube";
        Intent mIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        return (mIntent != null);

    }

    /**
     * Same launch intent check for the other package name.
     */
    public static boolean isVimeoAppInstalled(Context ctx) {
        final String packageName = "com.vimeo.android.videoapp";
        Intent mIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        return (mIntent != null);

    }

    public static void openUrlInBrowser(BaseActivity activity, String urlText) {
        if (isStringEmpty(urlText))
            return;

        String url = urlText;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * True only when an active network exists and reports connected; a connecting or absent
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Html.fromHtml loads img sources through HtmlImageGetterFeed and passes tags it does not
     * know, including the lj_embed_icon marker this class inserts, to HtmlTagHandler.
     */
    public static Spanned getSpanFromHtml(Context mContext, String html) {
        return Html.fromHtml(html, new HtmlImageGetterFeed(mContext), new HtmlTagHandler());
    }

    /**
     * Wraps bare http and https URLs in nofollow anchors. A URL is left alone when the text from
     * the nearest preceding '<' up to the URL contains "<img", "<iframe" or "<a". This covers src
     * and href values. Unlike parseHtmlLinkFeed, it does not look for a '>' in between, so a URL
     * used as link text after a closed a tag is left alone too.
     */
    public static String parseHtmlLink(String textInput) {
        StringBuilder builder = new StringBuilder(textInput);
        ArrayList<HtmlParseModel> arrayModel = new ArrayList<HtmlParseModel>();
        Matcher matcher = Patterns.WEB_URL.matcher(builder);

        while (matcher.find()) {
            String tag = matcher.group(0);
            int index = matcher.start(0);
            int end = matcher.end(0);

            if ((tag.startsWith("http://") || tag.startsWith("https://")) && textInput.length() >= tag.length()) {
                String subTemp;
                // Only the text before the match is searched for '<', so the URL is judged by the
                // tag that most recently opened before it.
                int indexTemp = builder.substring(0, index).lastIndexOf("<");
                if (indexTemp > -1) {
                    subTemp = builder.substring(indexTemp, index);
                    if (!subTemp.contains("<img") && !subTemp.contains("<iframe") && !subTemp.contains("<a")) {
                        HtmlParseModel model = new HtmlParseModel();
                        model.setStart(index);
                        model.setEnd(end);
                        model.setBody(tag);
                        arrayModel.add(model);
                    }
                } else {
                    HtmlParseModel model = new HtmlParseModel();
                    model.setStart(index);
                    model.setEnd(end);
                    model.setBody(tag);
                    arrayModel.add(model);
                }
            }
        }

        // Walking backwards means each replacement, which lengthens the text, cannot shift the
        // stored offsets of earlier matches.
        int i = arrayModel.size() - 1;
        for (; i >= 0; i--) {
            HtmlParseModel model = arrayModel.get(i);
            builder = builder.replace(model.getStart(), model.getEnd(), "<a href=\"" + model.getBody() + "\" rel=\"nofollow\">" + model.getBody() + "</a>");
        }

        return builder.toString();
    }

    /**
     * Same wrapping as parseHtmlLink, with a finer test of the nearest '<'. If a '>' lies between
     * it and the URL, that tag is already closed and the URL counts as body text, so it is wrapped
     * even after an a or img tag. Only a URL inside a still-open img, iframe, a or lj tag is
     * skipped. The result then goes through parseLJTag in feed mode.
     */
    public static String parseHtmlLinkFeed(String textInput, Context ctx) {
        StringBuilder builder = new StringBuilder(textInput);
        ArrayList<HtmlParseModel> arrayModel = new ArrayList<HtmlParseModel>();
        Matcher matcher = Patterns.WEB_URL.matcher(builder);

        while (matcher.find()) {
            String tag = matcher.group(0);
            int index = matcher.start(0);
            int end = matcher.end(0);

            if ((tag.startsWith("http://") || tag.startsWith("https://")) && textInput.length() >= tag.length()) {
                String subTemp;
                int indexTemp = builder.substring(0, index).lastIndexOf("<");
                if (indexTemp > -1) {
                    subTemp = builder.substring(indexTemp, index);
                    if (subTemp.indexOf(">") == -1) {

                        if (!subTemp.contains("<img") && !subTemp.contains("<iframe") && !subTemp.contains("<a")
                                && !subTemp.contains("<lj")) {
                            HtmlParseModel model = new HtmlParseModel();
                            model.setStart(index);
                            model.setEnd(end);
                            model.setBody(tag);
                            arrayModel.add(model);
                        }
                    } else {
                        HtmlParseModel model = new HtmlParseModel();
                        model.setStart(index);
                        model.setEnd(end);
                        model.setBody(tag);
                        arrayModel.add(model);
                    }
                } else {
                    HtmlParseModel model = new HtmlParseModel();
                    model.setStart(index);
                    model.setEnd(end);
                    model.setBody(tag);
                    arrayModel.add(model);
                }
            }
        }

        int i = arrayModel.size() - 1;
        for (; i >= 0; i--) {
            HtmlParseModel model = arrayModel.get(i);
            builder = builder.replace(model.getStart(), model.getEnd(), "<a href=\"" + model.getBody() + "\" rel=\"nofollow\">" + model.getBody() + "</a>");
        }

        return parseLJTag(builder, false, ctx);
    }

    /**
     * Same URL wrapping as parseHtmlLinkFeed, then parseLJTag in detail mode. Detail mode keeps
     * cut, spoiler and user tags and user head images in place, and only deletes lj-map and
     * lj-like tags.
     */
    public static String parseHtmlLinkDetail(String textInput, Context ctx) {
        StringBuilder builder = new StringBuilder(textInput);
        ArrayList<HtmlParseModel> arrayModel = new ArrayList<HtmlParseModel>();
        Matcher matcher = Patterns.WEB_URL.matcher(builder);
        while (matcher.find()) {
            String tag = matcher.group(0);
            int index = matcher.start(0);
            int end = matcher.end(0);

            Utils.log("TAG_FIND_HTTP", tag);

            if ((tag.startsWith("http://") || tag.startsWith("https://")) && textInput.length() >= tag.length()) {
                String subTemp;
                int indexTemp = builder.substring(0, index).lastIndexOf("<");
                if (indexTemp > -1) {
                    subTemp = builder.substring(indexTemp, index);
                    if (subTemp.indexOf(">") == -1) {
                        if (!subTemp.contains("<img") && !subTemp.contains("<iframe") && !subTemp.contains("<a")
                                && !subTemp.contains("<lj")) {
                            HtmlParseModel model = new HtmlParseModel();
                            model.setStart(index);
                            model.setEnd(end);
                            model.setBody(tag);
                            arrayModel.add(model);
                        }
                    } else {
                        HtmlParseModel model = new HtmlParseModel();
                        model.setStart(index);
                        model.setEnd(end);
                        model.setBody(tag);
                        arrayModel.add(model);
                    }
                } else {
                    HtmlParseModel model = new HtmlParseModel();
                    model.setStart(index);
                    model.setEnd(end);
                    model.setBody(tag);
                    arrayModel.add(model);
                }
            }
        }

        int i = arrayModel.size() - 1;
        for (; i >= 0; i--) {
            HtmlParseModel model = arrayModel.get(i);
            builder = builder.replace(model.getStart(), model.getEnd(), "<a href=\"" + model.getBody() + "\" rel=\"nofollow\">" + model.getBody() + "</a>");
        }

        return parseLJTag(builder, true, ctx);
    }

    /**
     * Finds each tag opening with "<lj" and records a typed span, then rewrites the spans from
     * last to first. Cut and spoiler spans run to their closing tag when one follows, else they
     * cover the opening tag alone. A user span runs to its own '>', and map and like spans cover
     * just the tag. In feed mode cuts, spoilers and users become link markup. In both modes map
     * and like tags are deleted and the first lj-like class attribute is stripped.
     */
    public static String parseLJTag(StringBuilder builder, boolean isDetail, Context ctx) {
        log("INPUT_TEXT", builder.toString());
        ArrayList<HtmlParseModel> arrayModel = new ArrayList<HtmlParseModel>();
        ArrayList<String> listCutAndSpoiler = new ArrayList<String>();
        // The lazy ".+?" stops at the first '>', and '.' does not cross line breaks, so a tag
        // split across lines is not matched.
        Pattern pattern = Pattern.compile("<lj.+?>");
        Matcher matcher = pattern.matcher(builder);
        // The builder is only read while matching. All edits wait until every span is collected,
        // so match offsets stay valid.
        while (matcher.find()) {
            String tag = matcher.group(0);

            log("TAG_FIND", tag);

            int start = matcher.start(0);
            if (tag.startsWith("<lj-cut")) {
                if (builder.length() >= tag.length()) {
                    // indexOf gives -1 when there is no text attribute, which makes startIndex 5,
                    // so the "> 5" test below means the attribute exists. Example: in <lj-cut
                    // text="More">, text=" starts at 8, startIndex is 14 and the label is More.
                    int startIndex = tag.indexOf("text=\"") + 6;
                    // The +9 is the length of </lj-cut>, so end equals 8 exactly when no closing
                    // tag follows, and the span then falls back to the opening tag alone.
                    int end = builder.indexOf("</lj-cut>", start) + 9;

                    if (end == 8) {
                        end = start + tag.length();
                    }
                    if (startIndex > 5) {
                        int endljcut = tag.indexOf("\"", startIndex);
                        if (endljcut > -1) {
                            String temp = tag.substring(startIndex, endljcut);
                            log("TAG_TEMP_LJCUT", temp);
                            HtmlParseModel model = new HtmlParseModel();
                            model.setType("lj-cut");
                            model.setStart(start);
                            model.setEnd(end);
                            model.setBody(temp);
                            arrayModel.add(model);
                        }
                    } else {
                        HtmlParseModel model = new HtmlParseModel();
                        model.setType("lj-cut");
                        model.setStart(start);
                        model.setEnd(end);
                        model.setBody(ctx.getResources().getString(R.string.read_more));
                        arrayModel.add(model);
                    }
                    // The whole cut text is remembered so that user tags inside it are not
                    // recorded separately, since their span would overlap the cut's span.
                    listCutAndSpoiler.add(builder.substring(start, end));
                }
            } else if (tag.startsWith("<lj-spoiler")) {

                if (builder.length() >= tag.length()) {
                    // Here +7 covers title=" and +13 covers </lj-spoiler>, so the not-found cases
                    // give 6 and 12 and are tested the same way as for cuts.
                    int startIndex = tag.indexOf("title=\"") + 7;
                    int end = builder.indexOf("</lj-spoiler>", start) + 13;
                    if (end == 12) {
                        end = start + tag.length();
                    }
                    if (startIndex > 6) {
                        int endljspoiler = tag.indexOf("\"", startIndex);
                        if (endljspoiler > -1) {
                            String temp = tag.substring(startIndex, endljspoiler);
                            log("TAG_TEMP_LJSPOILER", temp);
                            HtmlParseModel model = new HtmlParseModel();
                            model.setType("lj-spoiler");
                            model.setStart(start);
                            model.setEnd(end);
                            model.setBody(temp);
                            arrayModel.add(model);
                        }
                    } else {
                        HtmlParseModel model = new HtmlParseModel();
                        model.setType("lj-spoiler");
                        model.setStart(start);
                        model.setEnd(end);
                        model.setBody("Spoiler (click to open)");
                        arrayModel.add(model);
                    }
                    listCutAndSpoiler.add(builder.substring(start, end));
                }
            } else if (tag.startsWith("<lj user")) {
                if (builder.length() >= tag.length()) {
                    boolean isAdd = true;
                    for (String text : listCutAndSpoiler) {
                        if (text.contains(tag)) {
                            isAdd = false;
                            break;
                        }
                    }

                    if (isAdd) {
                        int startIndex = tag.indexOf("user=\"") + 6;
                        // The first '>' after start is the one that ended this tag's match, so the
                        // span covers exactly the tag.
                        int end = builder.indexOf(">", start) + 1;
                        if (end == 0) {
                            end = start + tag.length();
                        }
                        if (startIndex > 5) {
                            int endljuser = tag.indexOf("\"", startIndex);
                            if (endljuser > -1) {
                                String temp = tag.substring(startIndex, endljuser);
                                log("TAG_TEMP_LJUSER", temp);
                                HtmlParseModel model = new HtmlParseModel();
                                model.setType("lj-user");
                                model.setStart(start);
                                model.setEnd(end);
                                model.setBody(temp);
                                arrayModel.add(model);
                            }
                        } else {
                            HtmlParseModel model = new HtmlParseModel();
                            model.setType("lj-user");
                            model.setStart(start);
                            model.setEnd(end);
                            // Without a user attribute the body is empty, which later yields an
                            // anchor with an empty href and label.
                            model.setBody("");
                            arrayModel.add(model);
                        }
                    }
                }
            } else if (tag.startsWith("<lj-map")) {
                if (builder.length() >= tag.length()) {

                    log("TAG_TEMP_LJMAP", tag);

                    // The span is the opening tag only; any content or closing tag after it stays
                    // in the text.
                    HtmlParseModel model = new HtmlParseModel();
                    int end = start + tag.length();
                    model.setType("lj-map");
                    model.setStart(start);
                    model.setEnd(end);
                    model.setBody(tag);
                    arrayModel.add(model);
                }
            } else if (tag.startsWith("<lj-like")) {
                if (builder.length() >= tag.length()) {

                    log("TAG_TEMP_LJLIKE", tag);

                    HtmlParseModel model = new HtmlParseModel();
                    int end = start + tag.length();
                    model.setType("lj-like");
                    model.setStart(start);
                    model.setEnd(end);
                    model.setBody(tag);
                    arrayModel.add(model);
                }
            } else if (tag.startsWith("<lj-poll")) {

            }
        }

        // Models were added in match order, so walking backwards rewrites later spans first and
        // keeps earlier offsets valid.
        int i = arrayModel.size() - 1;
        for (; i >= 0; i--) {
            HtmlParseModel model = arrayModel.get(i);
            String type = model.getType();
            if (isStringsEquals(type, "lj-cut")) {
                if (!isDetail) {
                    // Feed mode replaces the whole cut, content included, with one bracketed bold
                    // link whose href and label are both the cut text. A cut with text More
                    // becomes ( More ).
                    builder = builder.replace(model.getStart(), model.getEnd(),
                            "<br><span> <strong>( <a href=\"" + model.getBody() + "\" rel=\"nofollow\">" + model.getBody() + "</a> )</strong></span>");
                }
            } else if (isStringsEquals(type, "lj-spoiler")) {
                if (!isDetail) {
                    builder = builder.replace(model.getStart(), model.getEnd(),
                            "<br><span> <strong>[<a href=\"" + model.getBody() + "\" rel=\"nofollow\">" + model.getBody() + "</a>]</strong></span>");
                }
            } else if (isStringsEquals(type, "lj-user")) {
                if (!isDetail) {
                    // A user tag becomes the lj_embed_icon marker followed by a bold link whose
                    // href and label are both the user name.
                    builder = builder.replace(model
                                    .getStart(),
                            model.getEnd(),
                            "<lj_embed_icon><strong><a href=\""
                                    + model.getBody() + "\" rel=\"nofollow\">"
                                    + model.getBody()
                                    + "</a></strong> ");
                }
            } else if (isStringsEquals(type, "lj-map")) {
                builder = builder.replace(model.getStart(), model.getEnd(), "");
            } else if (isStringsEquals(type, "lj-like")) {
                builder = builder.replace(model.getStart(), model.getEnd(), "");
            }
        }

        if (!isDetail) {
            // Only feed mode turns user head img tags into the same lj_embed_icon marker.
            builder = parseUserHeader(builder);
        }

        // Only the first occurrence is handled. The cut runs from the class attribute to just past
        // the '>' that directly precedes the next </div>. If no "></div>" follows, indexOf gives
        // -1, end becomes 0, and nothing is removed.
        int indexClassLJLike = builder.indexOf("class=\"lj-like\"");
        log("START_INDEX_CLASS_LIKE", indexClassLJLike + "");
        if (indexClassLJLike > -1) {
            int endClassLJLike = builder.indexOf("></div>", indexClassLJLike) + 1;
            log("END_INDEX_CLASS_LIKE", endClassLJLike + "");
            if (endClassLJLike > 0) {
                builder = builder.replace(indexClassLJLike, endClassLJLike, "");
            }
        }
        return builder.toString();
    }

    /**
     * Replaces each img tag carrying class="i-ljuser-userhead" with an lj_embed_icon marker,
     * collecting offsets first and rewriting from the end. The class test is an exact substring,
     * so single quotes or extra class names in that attribute do not match.
     */
    private static StringBuilder parseUserHeader(StringBuilder builder) {
        Pattern patternUserIcon = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        ArrayList<HtmlParseModel> arrayModelUserHead = new ArrayList<HtmlParseModel>();
        Matcher matcherUserIcon = patternUserIcon.matcher(builder);
        while (matcherUserIcon.find()) {
            String find = matcherUserIcon.group(0);
            if (find.contains("class=\"i-ljuser-userhead\"")) {
                int start = matcherUserIcon.start(0);
                int end = matcherUserIcon.end(0);
                HtmlParseModel model = new HtmlParseModel();
                model.setStart(start);
                model.setEnd(end);
                model.setBody(find);
                arrayModelUserHead.add(model);
            }
        }

        int j = arrayModelUserHead.size() - 1;
        for (; j >= 0; j--) {
            HtmlParseModel model = arrayModelUserHead.get(j);
            builder = builder.replace(model.getStart(), model.getEnd(), "<lj_embed_icon>");
        }
        return builder;
    }

    /**
     * Long-duration toast. A null context is ignored. Toast creation needs a thread with a Looper,
     * normally the main thread.
     */
    public static void showToast(Context mContext, String message) {
        if (mContext != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a File named after the current epoch milliseconds with a .jpeg suffix, in a nested
     * folder under the public Pictures directory, creating the folders first. Any existing file at
     * that name is deleted. The returned file itself is not created; the caller writes to it.
     */
    public static File getOutputMediaFile() {

        String sCurrentTime = String.valueOf(new java.util.Date().getTime());
        final String filename = sCurrentTime + ".jpeg";

        final File diskCacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LiveJournal/Photo");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        File photoFile = new File(diskCacheDir, filename);
        if (photoFile.exists()) {
            photoFile.delete();
        }

        return photoFile;

    }
}
