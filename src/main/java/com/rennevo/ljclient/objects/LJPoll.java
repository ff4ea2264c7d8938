/*
 * Models one poll for a post: a question, answer items for choice types, who may vote and view,
 * and size or scale settings for the text and scale types. A poll is filled by setters, from
 * Intent extras, from index-suffixed Bundle keys, or by parsing lj-poll markup. It is written back
 * by the matching save methods, as plain text by getPollText, or as markup by getHtml, and getHtml
 * emits the attributes loadFromHtml reads. mPollType, mWhoVote and mWhoView are indexes into
 * POLL_TYPES, WHO_VOTE and WHO_VIEW, except type 5, which marks markup holding an lj-poll- tag
 * instead of a full poll.
 */
package com.rennevo.ljclient.objects;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Загружает массив с вопросами/ответами.
 * Загружает массив с вопросами/ответами из Intent.
 * Создаёт из текста поста с опросом (<lj-poll-...>)
 * массив с вопросами/ответами.
 */
public class LJPoll {
	/**
	 * Keys for Intent extras; saveToBundle and loadFromBundle append the poll's index to each one.
	 */
	private final String QUESTION = "LJ_POLL_QUESTION";
	private final String ANSWERS = "LJ_POLL_ANSWERS";
	private final String POLL_TYPE = "LJ_POLL_TYPE";
	private final String WHOVOTE = "LJ_POLL_WHOVOTE";
	private final String WHOVIEW = "LJ_POLL_WHOVIEW";
	private final String TEXT_SIZE = "LJ_POLL_TEXT_SIZE";
	private final String TEXT_MAX_LEN = "LJ_POLL_TEXT_MAX_LENGTH";
	private final String SCALE_FROM = "LJ_POLL_SCALE_FROM";
	private final String SCALE_TO = "LJ_POLL_SCALE_TO";
	private final String SCALE_BY = "LJ_POLL_SCALE_BY";
	private final String POLL_NAME = "LJ_POLL_NAME";
	
	// possible poll types:
	private final String[] POLL_TYPES = {
		"radio",
		"check",
		"drop",
		"text",
		"scale",
	};
	/**
	 * Order matters in these arrays: the int fields store positions in them, so reordering changes
	 * what saved values mean and breaks the checks for 3 (text) and 4 (scale).
	 */
	private final String[] WHO_VOTE = {
		"all",
		"friends",
	};
	private final String[] WHO_VIEW = {
		"all",
		"friends",
		"none",
	};
	
	private String mQuestion;
    private ArrayList<String> mAnswers;	// in scale pool answers are not used
	/**
	 * 0 to 2 are choice types with answer items, 3 is text, 4 is scale; 5 is set only by
	 * loadFromHtml.
	 */
	private int mPollType;
	private int mWhoVote;
    private int mWhoView;
	/**
	 * Used only by type 3, as the size and maxlength attributes.
	 */
	private int mTextSize;
	private int mTextMaxLength;
	/**
	 * Used only by type 4, as the from, to and by attributes.
	 */
	private int mScaleFrom;
	private int mScaleTo;
	private int mScaleBy;
    /**
     * Written into the name attribute of lj-poll; the html and Intent loaders replace it only when
     * a value is found, and the Bundle loader falls back to it.
     */
    private String mPollName = "mobile-poll";
	
	/**
	 * Only this constructor, the html one and the loaders create the answer list. Here every int
	 * field is left at 0, not at the loaders' defaults.
	 */
	public LJPoll() {
		mAnswers = new ArrayList<String>();
	}
	
	public LJPoll(Intent data) {
		loadFromIntent(data);
	}
	
	public LJPoll(Bundle savedInstanceState, int i) {
		loadFromBundle(savedInstanceState, i);
	}
	
	/**
	 * The list is created before parsing because only choice polls replace it; text, scale and
	 * type 5 polls keep this empty list.
	 */
	public LJPoll(String htmlCode) {
		mAnswers = new ArrayList<String>();
		loadFromHtml(htmlCode);
	}
	
	public String getQuestion() {
		return mQuestion;
	}
	
	public void setQuestion(String question) {
		mQuestion = question;
	}
	
	/**
	 * Returns the field itself, so a caller's changes alter this poll.
	 */
	public ArrayList<String> getAnswers() {
		return mAnswers;
	}
	
	public int getPollType() {
		return mPollType;
	}
	
	public void setPollType(int type) {
		mPollType = type;
	}
	
	public int getWhoVote() {
		return mWhoVote;
	}
	
	public void setWhoVote(int who) {
		mWhoVote = who;
	}
	
	public int getWhoView() {
		return mWhoView;
	}
	
	public void setWhoView(int who) {
		mWhoView = who;
	}
	
	public int getTextSize() {
		return mTextSize;
	}
	
	public void setTextSize(int size) {
		mTextSize = size;
	}
	
	public int getTextMaxLength() {
		return mTextMaxLength;
	}
	
	public void setTextMaxLength(int maxLen) {
		mTextMaxLength = maxLen;
	}
	
	public int getScaleFrom() {
		return mScaleFrom;
	}
	
	public void setScaleFrom(int scaleFrom) {
		mScaleFrom = scaleFrom;
	}
	
	public int getScaleTo() {
		return mScaleTo;
	}
	
	public void setScaleTo(int scaleTo) {
		mScaleTo = scaleTo;
	}
	
	public int getScaleBy() {
		return mScaleBy;
	}
	
	public void setScaleBy(int scaleBy) {
		mScaleBy = scaleBy;
	}
    
    public void addAnswer(String answer) {
        mAnswers.add(answer);
    }
	
	/**
	 * Keys carry no suffix, so a second poll saved to the same Intent overwrites the first.
	 */
	public void saveToIntent(Intent intent) {
		intent.putExtra(QUESTION, mQuestion);
		intent.putStringArrayListExtra(ANSWERS, mAnswers);
		intent.putExtra(POLL_TYPE, mPollType);
		intent.putExtra(WHOVIEW, mWhoView);
		intent.putExtra(WHOVOTE, mWhoVote);
		intent.putExtra(TEXT_SIZE, mTextSize);
		intent.putExtra(TEXT_MAX_LEN, mTextMaxLength);
		intent.putExtra(SCALE_FROM, mScaleFrom);
		intent.putExtra(SCALE_TO, mScaleTo);
		intent.putExtra(SCALE_BY, mScaleBy);
		intent.putExtra(POLL_NAME, mPollName);
	}
	
	/**
	 * Suffixing every key lets several polls share one Bundle; with index 2 the question goes
	 * under LJ_POLL_QUESTION2. loadFromBundle must be given the same index.
	 */
	public void saveToBundle(Bundle bundle, int index) {
		bundle.putString(QUESTION + index, mQuestion);
		bundle.putStringArrayList(ANSWERS + index, mAnswers);
		bundle.putInt(POLL_TYPE + index, mPollType);
		bundle.putInt(WHOVIEW + index, mWhoView);
		bundle.putInt(WHOVOTE + index, mWhoVote);
		bundle.putInt(TEXT_SIZE + index, mTextSize);
		bundle.putInt(TEXT_MAX_LEN + index, mTextMaxLength);
		bundle.putInt(SCALE_FROM + index, mScaleFrom);
		bundle.putInt(SCALE_TO + index, mScaleTo);
		bundle.putInt(SCALE_BY + index, mScaleBy);
		bundle.putString(POLL_NAME + index, mPollName);
	}
	
	/**
	 * A missing answer list becomes empty, so getAnswers never gives null here; missing ints take
	 * text size 10, max length 10 and a scale of 0 to 10 by 1, unlike the zeros of the no-argument
	 * constructor.
	 */
	private void loadFromBundle(Bundle bundle, int index) {
		mQuestion = bundle.getString(QUESTION + index);
		mAnswers = bundle.getStringArrayList(ANSWERS + index);
		if (mAnswers == null) {
			mAnswers = new ArrayList<String>();
		}
		mPollType = bundle.getInt(POLL_TYPE + index, 0);
		mWhoView = bundle.getInt(WHOVIEW + index, 0);
		mWhoVote = bundle.getInt(WHOVOTE + index, 0);
		mTextSize = bundle.getInt(TEXT_SIZE + index, 10);
		mTextMaxLength = bundle.getInt(TEXT_MAX_LEN + index, 10);
		mScaleFrom = bundle.getInt(SCALE_FROM + index, 0);
		mScaleTo = bundle.getInt(SCALE_TO + index, 10);
		mScaleBy = bundle.getInt(SCALE_BY + index, 1);
		mPollName = bundle.getString(POLL_NAME + index, mPollName);
	}
	
	/**
	 * Same defaults as loadFromBundle; the name is replaced only when the extra exists, so an
	 * absent extra keeps the default name instead of null.
	 */
	private void loadFromIntent(Intent intent) {
		mQuestion = intent.getStringExtra(QUESTION);
		mAnswers = intent.getStringArrayListExtra(ANSWERS);
		if (mAnswers == null) {
			mAnswers = new ArrayList<String>();
		}
		mPollType = intent.getIntExtra(POLL_TYPE, 0);
		mWhoView = intent.getIntExtra(WHOVIEW, 0);
		mWhoVote = intent.getIntExtra(WHOVOTE, 0);
		mTextSize = intent.getIntExtra(TEXT_SIZE, 10);
		mTextMaxLength = intent.getIntExtra(TEXT_MAX_LEN, 10);
		mScaleFrom = intent.getIntExtra(SCALE_FROM, 0);
		mScaleTo = intent.getIntExtra(SCALE_TO, 10);
		mScaleBy = intent.getIntExtra(SCALE_BY, 1);
		if (intent.hasExtra(POLL_NAME)) {
			mPollName = intent.getStringExtra(POLL_NAME);
		}
	}
	
	/**
	 * Generate poll text.
	 */
	public String getPollText(String poll_type_text) {
		StringBuilder sb = new StringBuilder();
		sb.append(mQuestion);
		
		String pollText;
        
        // Type 5 holds only the tag text, so it is returned with no blank line and no answers.
        if (mPollType == 5) {
            pollText = sb.toString();
        } else {
            sb.append("\n\n");
    
            // For question Q with answers a and b the result is "Q\n\n - a\n - b\n".
            if (mPollType < 3) {
                for (String str : mAnswers) {
                    sb.append(" - " + str + "\n");
                }
            } else {
                // Text and scale polls have no items, so the caller's label is followed by the
                // type name; label "Type: " with type 4 gives "Type: scale".
                sb.append(poll_type_text + POLL_TYPES[mPollType]);
            }
    
            pollText = sb.toString();
        }
		return pollText;
	}

	/**
	 * Generate html code for info poll.
     */
	public String getHtml() {
		StringBuilder sb = new StringBuilder();
        
        String pollText;
        
        // Type 5 has no entry in POLL_TYPES, so it becomes a paragraph holding the tag text
        // instead of lj-poll markup.
        if (mPollType == 5) {
            sb.append("<p>" + mQuestion + "</p>");
            pollText = sb.toString();
        } else {
            sb.append("<p><lj-poll name=\"" + mPollName + "\" ");
            // With both indexes at 0 the tag reads whovote="all" whoview="all".
            sb.append("whovote=\"" + WHO_VOTE[mWhoVote] + "\" ");
            sb.append("whoview=\"" + WHO_VIEW[mWhoView] + "\">");
            sb.append("\n<lj-pq type=\"" + POLL_TYPES[mPollType] + "\"");
            // Only text adds size and maxlength and only scale adds from, to and by, the same
            // attributes loadFromHtml reads back.
            if (mPollType == 3) {
                sb.append(" size=\"" + mTextSize + "\" maxlength=\"" + mTextMaxLength + "\"");
            } else if (mPollType == 4) {
                sb.append(" from=\"" + mScaleFrom + "\" to=\"" + mScaleTo + "\" by=\"" + mScaleBy + "\"");
            }
            sb.append(">\n");
            // The question sits between the lj-pq tag and the first lj-pi, which is where
            // loadFromHtml looks for it.
            sb.append(mQuestion);
    
            if (mPollType < 3) {
                for (String answer : mAnswers) {
                    sb.append("\n<lj-pi>" + answer + "</lj-pi>");
                }
            }
    
            sb.append("\n</lj-pq>\n");
            
            sb.append("\n</lj-poll></p>");
            pollText = sb.toString();
        }
		return pollText;
	}
	
	/**
	 * Load poll parameters from the html code.
	 * @param htmlCode
	 */
	private void loadFromHtml(String htmlCode) {
		Pattern pattern; 
		Matcher matcher;
		
        // a <lj-poll-...> tag is kept as the question text as is
        pattern = Pattern.compile("<lj-poll-(.*?)>");
        matcher = pattern.matcher(htmlCode);
        
        // group(0) is the whole tag with its angle brackets; the rest of the markup is then
        // ignored.
        if (matcher.find()) {
            String group = matcher.group(0);
            mPollType = 5;
            mQuestion = group;
        } else {
            // Takes the first name attribute anywhere in the text; substring drops the 6
            // characters of name=" and the closing quote, so name="abc" gives abc.
            pattern = Pattern.compile("name=\"(.*?)\"");
            matcher = pattern.matcher(htmlCode);
            
            if (matcher.find()) {
                String group = matcher.group(0);
                String name = group.substring(6, group.length() - 1);
                mPollName = name;
            }
    
            pattern = Pattern.compile("whovote=\"(.*?)\"");
            matcher = pattern.matcher(htmlCode);
            
            if (matcher.find()) {
                String group = matcher.group(0);
                // 9 is the length of whovote=" and also of whoview=" below.
                String keyword = group.substring(9, group.length() - 1);
                // An unknown keyword gives 0.
                mWhoVote = getItemIndex(WHO_VOTE, keyword);
            }
    
            pattern = Pattern.compile("whoview=\"(.*?)\"");
            matcher = pattern.matcher(htmlCode);
            
            if (matcher.find()) {
                String group = matcher.group(0);
                String keyword = group.substring(9, group.length() - 1);
                mWhoView = getItemIndex(WHO_VIEW, keyword);
            }
    
            String typeText = null;
            String questionText = null;
            // pos stays -1 when no lj-pq tag exists, which later leaves the question unchanged.
            int pos = -1, pos_end = 0;
    
            pattern = Pattern.compile("<lj-pq(.*?)>");
            matcher = pattern.matcher(htmlCode);
            
            if (matcher.find()) {
                String str = matcher.group(0);
                // pos is just after the closing > of the lj-pq tag, where the question text
                // begins.
                pos = matcher.end(0);
        
                // Type and the other attributes are searched only inside the lj-pq tag text, not
                // the whole markup.
                Pattern p = Pattern.compile("type=\"(.*?)\"");
                Matcher m = p.matcher(str);
        
                if (m.find()) {
                    String attribute = m.group(0);
                    typeText = attribute.substring(6, attribute.length() - 1);
                }
        
                // The type is matched without regard to case. A missing or unknown type gives 0
                // (radio), a choice type.
                mPollType = getItemIndex(POLL_TYPES, typeText);
        
                if (mPollType == 3) {
                    p = Pattern.compile("size=\"(.*?)\"");
                    m = p.matcher(str);
            
                    if (m.find()) {
                        String attribute = m.group(0);
                        String value = attribute.substring(6, attribute.length() - 1);
                
                        // A value that is not an integer makes parseInt throw
                        // NumberFormatException, which escapes the constructor.
                        mTextSize = Integer.parseInt(value);
                    }
            
                    p = Pattern.compile("maxlength=\"(.*?)\"");
                    m = p.matcher(str);
            
                    if (m.find()) {
                        String attribute = m.group(0);
                        // 11 is the length of maxlength=".
                        String value = attribute.substring(11, attribute.length() - 1);
                
                        mTextMaxLength = Integer.parseInt(value);
                    }
                } else if (mPollType == 4) {
                    Pattern p1 = Pattern.compile("from=\"(.*?)\"");
                    Matcher m1 = p1.matcher(str);
            
                    if (m1.find()) {
                        String attribute = m1.group(0);
                        String value = attribute.substring(6, attribute.length() - 1);
                
                        mScaleFrom = Integer.parseInt(value);
                    }
            
                    p1 = Pattern.compile("to=\"(.*?)\"");
                    m1 = p1.matcher(str);
            
                    if (m1.find()) {
                        String attribute = m1.group(0);
                        // 4 is the length of to=" and of by=" below.
                        String value = attribute.substring(4, attribute.length() - 1);
                
                        mScaleTo = Integer.parseInt(value);
                    }
            
                    p1 = Pattern.compile("by=\"(.*?)\"");
                    m1 = p1.matcher(str);
            
                    if (m1.find()) {
                        String attribute = m1.group(0);
                        String value = attribute.substring(4, attribute.length() - 1);
                
                        mScaleBy = Integer.parseInt(value);
                    }
                }
            }
            
            // A choice question ends at the first lj-pi, others at the closing lj-pq. Without an
            // lj-pq, indexOf treats the -1 start as 0, but the check below discards that result.
            if (mPollType < 3) {
                pos_end = htmlCode.indexOf("<lj-pi>", pos);
            } else {
                pos_end = htmlCode.indexOf("</lj-pq>", pos);
            }
    
            if (pos != -1 && pos_end != -1) {
                // For <lj-pq type="radio">\nFavourite?\n<lj-pi>Yes</lj-pi> the question becomes
                // Favourite?.
                questionText = htmlCode.substring(pos, pos_end).trim(); 
            }
            
            // With no question found, mQuestion keeps its earlier value, null for a new poll.
            if (questionText != null) {
                mQuestion = questionText;
            }
                
    
            if (mPollType < 3) {
                // Items come from the whole markup, not only the lj-pq. Since .*? does not cross
                // line breaks, an item spanning lines is skipped. substring strips the 7
                // characters of <lj-pi> and the 8 of </lj-pi>, so <lj-pi>Yes</lj-pi> gives Yes.
                mAnswers = new ArrayList<String>();
        
                pattern = Pattern.compile("<lj-pi>(.*?)</lj-pi>");
                matcher = pattern.matcher(htmlCode);
                
                while (matcher.find()) {
                    String group = matcher.group(0);
                    String answer = group.substring(7, group.length() - 8);
                    mAnswers.add(answer);
                }
            }
        }
	}
	
	/**
	 * Matches without regard to case. It returns 0, the default of a new poll, when the item is
	 * absent or null.
	 */
	private static int getItemIndex(String[] array, String item) {
	    // Returns the first match in array order.
	    for (int i = 0; i < array.length; i++) {
	        if (array[i].equalsIgnoreCase(item))
	        	return i;
	    }
	    return 0;
	}
}
