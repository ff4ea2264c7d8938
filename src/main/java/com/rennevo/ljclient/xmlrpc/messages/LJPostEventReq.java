/*
 * Builds the parameters for an XML-RPC call that posts a journal entry. Each field carries, in its
 * @LJParam annotation, the parameter name it is sent under. The constructor copies the text,
 * subject, properties, visibility and mask from the given entry and then stamps the current local
 * time. Callers may later override the text, subject, properties or target journal. setAuthData
 * fills in the credentials and picks the auth method.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJEntryProperties;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.util.Calendar;

@LJMethod(methodName = "LJ.XMLRPC.postevent")
@LJSerializable
public class LJPostEventReq extends LJRequest {
    @LJParam(paramName = "username")
    private String mUsername;
    @LJParam(paramName = "password")
    private String mPassword;
    @LJParam(paramName = "auth_method")
    private String mAuthMethod = "clear";
    @LJParam(paramName = "auth_challenge")
    private String mAuthChallenge;
    @LJParam(paramName = "auth_response")
    private String mAuthResponse;

    @LJParam(paramName = "ver")
    private int mVersion = 1;
    /**
     * Stays null unless useJournal is called.
     */
    @LJParam(paramName = "usejournal")
    private String mUseJournal;
    @LJParam(paramName = "clientversion")
    private String mClientVersion = "android";

    @LJParam(paramName = "year")
    private int mYear;
    @LJParam(paramName = "mon")
    private int mMonth;
    @LJParam(paramName = "day")
    private int mDay;
    @LJParam(paramName = "hour")
    private int mHour;
    @LJParam(paramName = "min")
    private int mMin;

    @LJParam(paramName = "lineendings")
    private String mLineEndings = "unix";
    /**
     * The time fields hold local wall-clock parts with no zone, so they go with this "guess"
     * setting.
     */
    @LJParam(paramName = "tz")
    private String mTimezone = "guess";

    @LJParam(paramName = "event")
    private String mEventText;
    @LJParam(paramName = "subject")
    private String mSubject;

    @LJParam(paramName = "props")
    private LJEntryProperties mProps;

    /**
     * Overall security level of this entry, taken from the entry visibility.
     */
    @LJParam(paramName = "security")
    private String mSecurity;

    /**
     * Mask of the friend groups allowed to see this entry.
     */
    @LJParam(paramName = "allowmask")
    private int mAllowMask;

    public LJPostEventReq(LJJournalEntry event) {
        mEventText = event.getEventText();
        mSubject = event.getSubject();
        mProps = event.getProperties();
        mSecurity = event.getVisibility();
        mAllowMask = event.getMask();

        // The time is taken when the request is built; calling setEventTime again later restamps
        // it with the then-current time.
        setEventTime();
    }

    /**
     * Reads the device's default-zone Calendar once, so all five fields come from the same
     * instant.
     */
    public void setEventTime() {
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        /* Jan value in Calendar is "0" */
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is 0 to 23, so 3 PM is stored as 15, not 3.
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMin = calendar.get(Calendar.MINUTE);
    }

    public void setEventText(String event_text) {
        mEventText = event_text;
    }

    public void setEventSubject(String subject) {
        mSubject = subject;
    }

    public void useJournal(String use_journal) {
        mUseJournal = use_journal;
    }

    public void setEventProperties(LJEntryProperties props) {
        mProps = props;
    }

    @Override
    public void setAuthData(String username,
                            String password,
                            String auth_challenge,
                            String auth_response) {
        mUsername = username;
        mPassword = password;
        mAuthChallenge = auth_challenge;
        mAuthResponse = auth_response;

        // With no password the request switches to challenge auth; the challenge and response are
        // stored in both cases.
        if (mPassword == null) {
            mAuthMethod = "challenge";
        } else {
            mAuthMethod = "clear";
        }
    }
}
