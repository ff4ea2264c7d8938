/*
 * Shared string keys for storing and looking up values under fixed names. As interface fields they
 * are implicitly public static final, and because they are constant strings they are inlined into
 * the code that uses them.
 */
package com.galrirex.client.utils;

public interface Field {

    /**
     * Each value is the literal key text, so changing a value changes what every user of the
     * constant reads and writes. The constant's name can be renamed freely.
     */
    String OBJECT = "object";

    String ID = "id";

    String OBJECT_RENTAL = "object_rental";
    String PHOTO_TYPE = "photo_type";
    String BODY = "body";

    String DETAIL = "detail";
    String EMAIL = "email";

    String NAME = "name";
    String RESULTS = "results";

    String MESSAGE = "message";
    String HOME = "home";
    String MESSAGE_ICON = "message_icon";
    String BADGES = "badges";

    String ACTION = "action";
    String POSITION_SELECTED = "position_selected";
    String OPEN_REQUEST = "open_request";
    String OPEN_INSPECTIONS = "open_inspections";
    String DATES = "dates";

    String SMALL_SQUARE_URL = "small_square_url";
    String LARGE_SQUARE_URL = "large_square_url";
    String DISPLAY_NAME = "display_name";
    String ADDRESS = "address";
    String PHONE = "phone";
    String COMPANY_NAME = "company_name";
    String CREATED_AT = "created_at";

    String ADDITIONAL_INSTRUCTIONS = "additional_instructions";
    String TRANSPORT = "transport";
    String EQUIPMENT = "equipment";
    String RENTING_FROM = "renting_from";
    String SUPPLYING_TO = "supplying_to";
    String RENTALS = "rentals";
    String REQUESTS = "requests";

    /**
     * The three rate keys differ only in their prefix. Keep the values distinct, because two
     * constants with the same value would share one slot.
     */
    String DAILY_RATE = "daily_rate";
    String WEEKLY_RATE = "weekly_rate";
    String MONTHLY_RATE = "monthly_rate";

    String PRICING_TEXT = "pricing_text";
    String SUPPLIED_EQUIPMENT = "supplied_equipment";
    String OBJECT_PHOTO = "object_photo";
    String PHOTO_URL = "photo_url";
    String ESTIMATED_PRICE = "estimated_price";
    String CANCEL_INSPECTION = "cancel_inspection";
    String SEND_OPEN_REQUEST = "send_open_request";
    String RENTAL_ID = "rental_id";
    String RENTAL_EXTENSIONS = "rental_extensions";
    String CHECKBOX = "checkbox";
    String INSPECTION_PHOTOS = "inspection_photos";
    String PHOTOS = "photos";

    String COMMENTS_COUNT = "comments_count";
    String COMMENT_BODY = "comment_body";
    String RENTAL = "rental";
    String MASTER_RENTAL_LINK = "master_rental_link";
    String DESCRIPTION = "description";
    String DETAILS = "details";
    String URL = "url";

    String ARRAY_PHOTO = "array_photo";

    /**
     * Unlike the rest, these two values are camelCase, so a lookup must use the exact spellings
     * groupPosition and childPosition.
     */
    String GROUP_POSITION = "groupPosition";
    String CHILD_POSITION = "childPosition";

    String IS_START_ADD_PHOTO = "is_start_add_photo";
    String PHOTO_INSPECTION_FOR_RENTAL = "photo_inspection_for_rental";
    String COMPLETE_ASSIGN_PHOTO_FOR_RENTAL = "complete_assign_photo_for_rental";
    /**
     * This is a string key, separate from the int RequestCode.CAMERA; the two live in different
     * interfaces and hold different types.
     */
    String CAMERA = "camera";
    String OPEN_FROM_NOTIFICATION = "open_from_notification";
    String IS_OWNER_COMMENT = "is_owner_comment";


}
