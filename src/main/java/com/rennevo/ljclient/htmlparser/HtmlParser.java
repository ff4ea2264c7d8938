/*
 * Runs an XmlPullParser over an HTML fragment and forwards each event to one registered handler,
 * held on a shared singleton. The input is wrapped in a div so it has a single root, and every
 * ampersand is escaped before parsing. START_TAG events deliver the tag name, then each attribute
 * in turn, then onNoMoreAttributeDetected. A handler may unregister itself from inside a callback.
 * The loop then returns at its next check without calling onEndDoc.
 */
package com.rennevo.ljclient.htmlparser;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlParser {
    private static HtmlParser instance = null;

    /**
     * Only one handler is kept. Registering another replaces it, and null makes parseHtml stop
     * early.
     */
    private IHtmlParcerHandler handler = null; 
    
    private HtmlParser() {
    }

    public static HtmlParser getInstance() {
        if (instance == null) instance = new HtmlParser();
        return instance;
    }
    
    public void registerHandler(final IHtmlParcerHandler handler) {
        this.handler = handler;
    }
    
    public void parseHtml(final String origHtml) {
        String html = "<div>" + origHtml + "</div>";

        try {
              // A new factory and parser are created on every call, so no parser state carries
              // over between parses.
              XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
              XmlPullParser xpp = factory.newPullParser();

              String fixedHtml = fixHtml(html);
              
              xpp.setInput(new StringReader(fixedHtml));

              int eventType = xpp.getEventType();
              while ((eventType != XmlPullParser.END_DOCUMENT)) {
                  // This is checked on each pass, so a handler set to null during the previous
                  // callback stops the loop after the parser has advanced one more event.
                  if (handler == null) return;
                  
                  switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        handler.onStartDoc();
                        break;
                    case XmlPullParser.START_TAG:
                        handler.onStartTag(xpp.getName());
                    
                        for (int i=0; i<xpp.getAttributeCount(); i++) {
                            String attrName = xpp.getAttributeName(i);
                            String attrValue = xpp.getAttributeValue(i);
                            handler.onAttributeDetected(attrName, attrValue);
                        }
                        
                        handler.onNoMoreAttributeDetected();
                        break;
                    case XmlPullParser.END_TAG:
                        handler.onEndTag(xpp.getName());
                        break;
                    case XmlPullParser.TEXT:
                        // getText returns text with entities already decoded, so the &amp; added
                        // by fixHtml reaches the handler as a plain &.
                        handler.onTextDetected(xpp.getText());
                        break;
                    }
                    
                    try {
                        // next merges text and entity events into TEXT and skips comments and
                        // processing instructions, so only the handled event types reach the
                        // switch.
                        eventType = xpp.next();
                    } catch (XmlPullParserException e1) {
                        // After a parse error this tries nextToken to step past the bad input. If
                        // that also fails, parsing stops.
                        xpp.nextToken();
                        eventType = xpp.getEventType();
                    }
              }
              
              // This is reached only when the parser hits END_DOCUMENT with a handler still
              // registered.
              handler.onEndDoc();

          } catch (Exception e) {
              e.printStackTrace();
        }
    }
    
    private String fixHtml(final String text) {
        String result = text;
        
        //& -> &amp;
        result = fixHtmlAmp(result);
        
        return result;
    }
    
    private String fixHtmlAmp(final String text) {
        String result = text;
        
        // Decoding first keeps existing "&amp;" from being doubled. "a &amp; b & c" becomes "a
        // &amp; b &amp; c", while "&lt;" becomes "&amp;lt;".
        result = result.replaceAll("&amp;", "&");
        //& -> &amp;
        result = result.replaceAll("&", "&amp;");

        return result;
    }
    
    
    private String fixHtmlAttributeValues(final String text) {
        String result = text;
        
        Boolean canEdit = false;
        Boolean equalsDetected = false;
        Boolean generateResultFlag = false;
        
        int startPos = 0;
        int endPos = 0;
        
        for (int i=0; i<result.length(); i++) {
            if (result.charAt(i) == '<') {
                equalsDetected = false;
                canEdit = true;
            } else if	(result.charAt(i) == '>') {
                if (equalsDetected) {
                    if (startPos != 0) {
                        generateResultFlag = true;
                    }
                }
                
                canEdit = false;
                equalsDetected = false;
            } else if (result.charAt(i) == '=') {
                if (canEdit) {
                    equalsDetected = true;
                }
            } else if (Character.isDigit(result.charAt(i))) {
                if (equalsDetected) {
                    if (startPos == 0) {
                        startPos = i;
                        endPos = i;
                    } else {
                        endPos = i;
                    }
                }
            } else {
                if (equalsDetected) {
                    if (startPos != 0) {
                        generateResultFlag = true;
                    }
                }
                
                equalsDetected = false;
            }
            
            //generation
            if (generateResultFlag) {
                result = result.substring(0, startPos) + "\"" + result.substring(startPos, endPos+1) + "\"" + result.substring(endPos+1);
                result = fixHtmlAttributeValues(result);
                break;
            }
        }
        
        return result;
    }

}
