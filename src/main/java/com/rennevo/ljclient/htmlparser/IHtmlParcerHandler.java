/*
 * Callbacks HtmlParser makes for document start and end, tags, attributes and text during one
 * parse.
 */
package com.rennevo.ljclient.htmlparser;

public interface IHtmlParcerHandler {
    void onStartDoc();
    void onEndDoc();
    void onStartTag(String name);
    void onEndTag(String name);
    void onAttributeDetected(String name, String value);
    void onNoMoreAttributeDetected();
    void onTextDetected(String text);
}
