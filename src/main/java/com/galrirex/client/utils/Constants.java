/*
 * Holds app-wide settings: image size limits, template file paths, XML-RPC tag names, an API
 * version, and paging and numeric constants.
 */
package com.galrirex.client.utils;

public class Constants {

    /**
     * Not final, so it can be switched at runtime; RichTextUtils.debugGetText returns empty text
     * while it is true.
     */
    public static boolean IS_RELEASE = false;

    // TODO: can co the change thong tin lien quan den Flurry tai day
    public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public final static int HEIGHT_IMAGE_FLOW = 385;
    public final static int MAX_SIZE_IMAGE = 8000000;
    public final static int WIDTH_IMAGE_CAPTURE = 640;
    public final static int HEIGHT_IMAGE_FLOW_SUB_CATALOG = 160;
    public final static int WIDTH_IMAGE_FLOW = 1080;
    public final static int WIDTH_IMAGE_FLOW_SUB_CATALOG = 320;

    //Define LiveJournal Services
    public static final String TEMPLATES_PATH = "01-Templates/";
    /**
     * Built by concatenation, so this resolves to 01-Templates/feed_detail.html; changing
     * TEMPLATES_PATH moves all three templates.
     */
    public static final String ENTRY_TEMPLATES_PATH = TEMPLATES_PATH + "feed_detail.html";
    public static final String COMMENTS_PAGE_TEMPLATES_PATH = TEMPLATES_PATH + "comments_page.html";
    public static final String COMMENT_ITEM_TEMPLATES_PATH = TEMPLATES_PATH + "comment_item.html";
    public static final int MAX_IMAGE_IN_POST = 10;

    //Define Tag XML report
    public static final String TAG_PARAMS = "params";
    /**
     * Like TAG_PARAMS above, this and the method-call tags equal the literal keys that
     * XMLBodyRequest.createXMLRequest hard-codes in its JSON.
     */
    public static final String TAG_PARAM = "param";
    public static final String TAG_METHOD_RESPONSE = "methodResponse";
    public static final String TAG_METHOD_CALL = "methodCall";
    public static final String TAG_METHOD_NAME = "methodName";
    public static final String TAG_FAULT = "fault";
    public static final String TAG_FAULT_CODE = "faultCode";
    public static final String TAG_FAULT_STRING = "faultString";

    //Define Api request
    public static int API_VERSION = 4;

    //Define Constant Number
    public static int CONSTANT_COMMENT = 300;
    /**
     * Like the API version and CONSTANT_COMMENT above, these are mutable statics, so any code may
     * reassign them for the whole process.
     */
    public static int CONSTANT_POST = 400;
    public static int CONSTANT_POST_SETTING = 500;
    public static int CONSTANT_LOADMORE_COUNT = 30;
    public static final String EXCEPTION = "Error: ";
}
