/*
 * Seven distinct integer codes for feed kinds; interface fields are implicitly static final.
 */
package com.galrirex.client.interfaces;

public interface FeedType {
    public int FRIEND_TOP = 1;
    public int JOURNAL_TOP = 2;
    public int COMMUNITIES_TOP = 3;
    public int EDITORIAL_TOP = 4;
    public int GROUP = 5;
    public int DRAFTS = 6;
    public int PROFILE = 7;
}
