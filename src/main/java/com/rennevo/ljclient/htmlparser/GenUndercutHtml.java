/*
 * Produces an HTML preview that keeps only the first allowedCharsCount characters of text, acting
 * as the handler that HtmlParser calls back during a parse. getResult resets the shared
 * singleton's state, registers it and parses. Each tag is echoed and pushed on a stack, and each
 * end tag pops that stack. Once the limit is crossed, or an img tag's attributes end,
 * finishHandling unregisters the handler, which stops the parser loop, and closes every tag still
 * on the stack. The result includes the div that the parser wraps around the input.
 */
package com.rennevo.ljclient.htmlparser;

import java.util.Stack;

public class GenUndercutHtml implements IHtmlParcerHandler {
    private static GenUndercutHtml instance = null;
    private String resultHtml = "";
    private int undercutLetterCount = 0;
    private int textCounter = 0;
    private boolean imgDetected = false;
    
    private Stack<String> stackEndTags = new Stack<String>();
    
    private GenUndercutHtml() {
    }

    public static String getResult(final String originalHtml, final int allowedCharsCount) {
        if (instance == null) instance = new GenUndercutHtml();
        
        instance.resultHtml = "";
        instance.undercutLetterCount = allowedCharsCount;
        instance.textCounter = 0;
        instance.stackEndTags.clear();
        instance.imgDetected = false;
        
        HtmlParser.getInstance().registerHandler(instance);
        HtmlParser.getInstance().parseHtml(originalHtml);
        
        return instance.resultHtml;
    }

    @Override
    public void onStartDoc() {
    }

    @Override
    public void onEndDoc() {   
    }

    @Override
    public void onStartTag(String name) {
        if (name.equals("img")) {
            imgDetected = true;
        }
        
        // Each piece gets a leading space, so a div with class x comes out as " <div class="x" >".
        addToResultBeginSpace("<" + name);
        addStackTag(name);
    }

    @Override
    public void onEndTag(String name) {
        addToResultNoSpace("</" + getStackTag() + ">");
    }

    @Override
    public void onAttributeDetected(String name, String value) {
        addToResultBeginSpace(name + "=\"" + value.replace("\"", "&quot;") + "\"");
    }

    @Override
    public void onNoMoreAttributeDetected() {
        addToResultBeginSpace(">");
        
        //if image is detected then nothing else need to do 
        if (imgDetected) {
            finishHandling();
        }
        
    }

    @Override
    public void onTextDetected(String text) {
        // With a limit of 0 no text is ever kept and the handler is never detached, so only tags
        // are output unless an img ends it first.
        if (textCounter < undercutLetterCount) {
            if ((textCounter + text.length()) > undercutLetterCount) {
                
                int diff = undercutLetterCount - textCounter;
                
                // The cut is pushed to the end of the current word. With limit 10, 6 characters
                // already kept and text "hello world", diff starts at 4, moves past 'o' to 5 and
                // stops at the space, keeping "hello ...".
                while ((diff < text.length()) && ((Character.isDigit(text.charAt(diff)) || (Character.isLetter(text.charAt(diff)))))) {
                    diff++;
                }
                
                addToResultNoSpace(escapeText(text.substring(0, diff)) + " ...");
                textCounter += diff;
                finishHandling();
            } else {
                addToResultNoSpace(escapeText(text));
                textCounter += text.length();
            }
        }
    }

    private void finishHandling() {
        HtmlParser.getInstance().registerHandler(null);
        
        //add end tags  - for all unclosed tag
        while (!stackEndTags.isEmpty()) {
            addToResultNoSpace("</" + getStackTag() + ">");
        }
    }
    
    private void addStackTag(final String name) {
        stackEndTags.push(name);
    }
    
    private String getStackTag() {
        return stackEndTags.pop();
    }
    
    private void addToResultBeginSpace(final String str) {
        resultHtml += " " + str;
    }
    
    private void addToResultNoSpace(final String str) {
        resultHtml += str;
    }
    
    private static String escapeText(final String str) {
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }
}
