/*
 * Integer codes 1 to 17, one for each kind of request. Each value must stay unique, or two
 * requests could no longer be told apart.
 */
package com.galrirex.client.utils;

public interface RequestCode {

    int LOGOUT = 1;
    int CAMERA = 2;
    int CAMERA_RESULT = 3;
    int CAPTURE_IMAGE = 4;
    int INSPECTION = 5;
    int SIGNUP = 6;

    int RENTAL_DETAIL = 7;
    int ADD_PHOTO = 8;
    int ADD_COMMENT_INSPECTION = 9;
    int ADD_PHOTO_TO_RENTAL = 10;
    int ADD_PHOTO_TO_INTERNAL = 11;
    int CONNECTION_FAILURE_RESOLUTION_REQUEST = 12;
    int ADD_PHOTO_TO_INVENTORY = 13;
    int REQUEST_AVAILABLE = 14;
    int EXIT_SUB_RESULT = 15;
    int VIEW_INSPECTION = 16;
    int LIST_IDLE_EQUIPMENT = 17;

}
