/*
 * Package-private fields without accessors; only same-package code can read or set them.
 */
package com.galrirex.client.model;

public class FeedModel {
    String userName;
    String userAvatar;
    int itemid;
    int ditemid;
    String subject;
    String image;
    String body;
    long timestamp;
    int commentCount;
    boolean allowComment;
    String reposterName;
}
