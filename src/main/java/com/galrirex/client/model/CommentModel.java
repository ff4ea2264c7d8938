/*
 * Mutable holder for one comment's data, with one getter and one setter per field and no logic or
 * validation. String fields start as empty strings rather than null, so reads before any setter
 * return non-null values unless a setter later stores null. Int and boolean fields default to zero
 * and false. Two fields, isCommentOptionsButton and commentnumber, are public, so code can change
 * them directly as well as through their accessors.
 */
package com.galrirex.client.model;

public class CommentModel {

    private String externalId = "";
    private String posterName = "";
    private String posterId = "";
    private String bodyNoHtml = "";
    private String body = "";
    /**
     * Starts at zero and is stored without range checks, so callers decide which values are valid.
     */
    private int level;
    private boolean loaded;
    private String state = "";
    private String readableDate = "";
    private String posterUserpicUrl = "";
    private String parentCommentId = "";
    /**
     * Starts at zero and, like level, accepts any int, negatives included.
     */
    private int foldedCount;
    private String userpic = "";
    /**
     * Read by isCommentOptionsButton and written by setCommentOptionsButton; the setter drops the
     * "is" prefix, as bean naming does for boolean properties.
     */
    public boolean isCommentOptionsButton = false;
    public int commentnumber = 0;

    public String getPosterId() {
        return posterId;
    }

    public void setPosterId(String posterId) {
        this.posterId = posterId;
    }

    public int getCommentnumber() {
        return commentnumber;
    }

    public void setCommentnumber(int commentnumber) {
        this.commentnumber = commentnumber;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getPosterName() {
        return posterName;
    }

    public void setPosterName(String posterName) {
        this.posterName = posterName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReadableDate() {
        return readableDate;
    }

    public void setReadableDate(String readableDate) {
        this.readableDate = readableDate;
    }

    public String getPosterUserpicUrl() {
        return posterUserpicUrl;
    }

    public void setPosterUserpicUrl(String posterUserpicUrl) {
        this.posterUserpicUrl = posterUserpicUrl;
    }

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public int getFoldedCount() {
        return foldedCount;
    }

    public void setFoldedCount(int foldedCount) {
        this.foldedCount = foldedCount;
    }

    public String getUserpic() {
        return userpic;
    }

    public void setUserpic(String userpic) {
        this.userpic = userpic;
    }

    public boolean isCommentOptionsButton() {
        return isCommentOptionsButton;
    }

    public void setCommentOptionsButton(boolean commentOptionsButton) {
        isCommentOptionsButton = commentOptionsButton;
    }

    /**
     * Kept apart from body; neither setter derives one from the other, so both must be set to keep
     * them consistent.
     */
    public String getBodyNoHtml() {
        return bodyNoHtml;
    }

    public void setBodyNoHtml(String bodyNoHtml) {
        this.bodyNoHtml = bodyNoHtml;
    }
}
