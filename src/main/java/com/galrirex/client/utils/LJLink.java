/*
 * Parses a URL into a journal name, a post id and a comment thread id. create() tries the journal
 * pattern first. Only if that matches a name other than www does it look for a numeric /{id}.html
 * post id and then a ?thread={id}. Fields that are not found keep -1 or null.
 */
package com.galrirex.client.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LJLink {

    private String mJournal;
    /**
     * -1 marks an id that was not found. The ids are boxed Long, so compare values with equals,
     * since == on a boxed Long compares references.
     */
    private Long mPostExternalID = -1L;
    private Long mThreadExternalID = -1L;
    /**
     * Defaults to false; every branch of create() sets it explicitly.
     */
    private boolean mIsLJLink;

    public static LJLink create(String linkString){

        Pattern REGEX_CHECK_LIVEJOURNAL_JOURNAL = Pattern.compile("^http://([a-z0-9_\\-]+)\\.livejournal.com", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);//from http://{JOURNAL}.galrirex.com
        Pattern REGEX_CHECK_LIVEJOURNAL_POST_EXTERNAL_ID = Pattern.compile("/([a-z0-9_\\-]+).html", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);// lay post_external from URL or /{POST_EXTERNAL_ID}.html from URL
        Pattern REGEX_CHECK_LIVEJOURNAL_COMMENT_EXTERNAL_ID = Pattern.compile("\\?thread=(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);// lay comment_external from URL or ?thread={COMMENT_EXTERNAL_ID} from URL

        Matcher regexMatcher = REGEX_CHECK_LIVEJOURNAL_JOURNAL.matcher(linkString);

        LJLink result = new LJLink();

        // IS http://{JOURNAL}.galrirex.com???
        if (regexMatcher.find()) {

            String temp = regexMatcher.group(1);

            if ("www".equals(temp)){ // www is not a journal name
                result.setIsLJLink(false);
            }else{

                result.setIsLJLink(true);

                // http://{JOURNAL}.galrirex.com
                result.setJournal(regexMatcher.group(1));

                // /{POST_EXTERNAL_ID}.html
                regexMatcher = REGEX_CHECK_LIVEJOURNAL_POST_EXTERNAL_ID.matcher(linkString);

                // ?thread={COMMENT_EXTERNAL_ID}
                Matcher matchComment = REGEX_CHECK_LIVEJOURNAL_COMMENT_EXTERNAL_ID.matcher(linkString);

                if (regexMatcher.find()) {

                    temp = regexMatcher.group(1);

                    // The pattern also accepts letters; a name like "about" is not a number, so
                    // the ids stay at -1.
                    try {
                        Long postExternalID = Long.parseLong(temp);

                        result.setPostExternalID(postExternalID);
                        // The thread id is only read once a numeric post id is set. A digit run
                        // too long for a long throws here, which leaves the post id set and the
                        // thread at -1.
                        if (matchComment.find()) { // is COMMENT
                            result.setThreadExternalID(Long.parseLong(matchComment.group(1)));
                        }
                    } catch (NumberFormatException e) {
                        // not a numeric post id
                    }
                }
            }
        }else{
            result.setIsLJLink(false);
        }

        return result;
    }

    public String getJournal() {
        return mJournal;
    }

    public void setJournal(String journal) {
        this.mJournal = journal;
    }

    public Long getPostExternalID() {
        return mPostExternalID;
    }

    public void setPostExternalID(Long postExternalID) {
        this.mPostExternalID = postExternalID;
    }

    public Long getThreadExternalID() {
        return mThreadExternalID;
    }

    public void setThreadExternalID(Long threadExternalID) {
        this.mThreadExternalID = threadExternalID;
    }

    public boolean isLJLink() {
        return mIsLJLink;
    }

    public void setIsLJLink(boolean isLJLink) {
        this.mIsLJLink = isLJLink;
    }
}
