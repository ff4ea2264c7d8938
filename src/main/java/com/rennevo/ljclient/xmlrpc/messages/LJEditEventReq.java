package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.objects.LJEntryProperties;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@LJMethod(methodName = "LJ.XMLRPC.editevent")
@LJSerializable
public class LJEditEventReq extends LJRequest {
    @LJParam(paramName = "auth_method") private String mAuthMethod = "clear";   // (string) метод аутентификации: C<clear> или C<challenge>.
    @LJParam(paramName = "username")    private String mUsername;               // (string) имя пользователя LiveJournal
    @LJParam(paramName = "password")    private String mPassword;               // (string) пароль пользователя (совместно с auth_method="clear").
    @LJParam(paramName = "usejournal")  private String mUseJournal;             // (string, optional) имя журнала, в который постить.

    @LJParam(paramName = "auth_challenge") private String mAuthChallenge;           // (string) challenge для использования, если auth_method="challenge" (обычно совместно с auth_response).
    @LJParam(paramName = "auth_response")  private String mAuthResponse;            // (string) auth_response, сгенерированный на основе challenge и другой аутентификационной информации.
    @LJParam(paramName = "ver")            private int mVersion = 1;                // (int) версия протокола, используемая клиентом.
    @LJParam(paramName = "clientversion")  private String mClientVersion = "android"; // (string, optional) идентификация клиента.
    
    @LJParam(paramName = "event")       private String mEventText;              // (string, optional) текст записи.
    @LJParam(paramName = "lineendings") private String mLineEndings = "unix";   // (string, optional) тип концов строк в тексте: C<unix>, C<pc> или C<mac>
    @LJParam(paramName = "subject")     private String mSubject;                // (string, optional) заголовок записи.
    @LJParam(paramName = "year")        private int mYear;                      // (int, optional) год записи.
    @LJParam(paramName = "mon")         private int mMonth;                     // (int, optional) месяц записи.
    @LJParam(paramName = "day")         private int mDay;                       // (int, optional) день месяца записи.
    @LJParam(paramName = "hour")        private int mHour;                      // (int) час записи.
    @LJParam(paramName = "min")         private int mMin;                       // (int) минута записи.
    @LJParam(paramName = "props")       private LJEntryProperties mProps;       // (hash, optional) дополнительные свойства записи.
    @LJParam(paramName = "itemid")      private int mItemId;                    // (int, optional) ID изменяемой записи.
    /**
     * "guess" is sent unless changed. The hour and minute fields are taken in the device's default
     * time zone.
     */
    @LJParam(paramName = "tz")          private String mTimezone = "guess";            // (string, optional) часовой пояс.

    @LJParam(paramName = "security")    private String mSecurity;               // (string) уровень доступа к записи.
    @LJParam(paramName = "allowmask")   private int mAllowMask;                 // (bitmask int, optional) маска доступа.

    /**
     * The entry's post date string must match "yyyy-MM-dd HH:mm:ss"; otherwise the current time is
     * used.
     */
    public LJEditEventReq(LJJournalEntry event) {
    	mItemId = event.getItemId();
    	mEventText = event.getEventText();
    	mSubject = event.getSubject();
    	mProps = event.getProperties();
    	mSecurity = event.getVisibility();
    	mAllowMask = event.getMask();
    	setEventTime(event.getPostDate());
    }

    // Usage: format yyyy-MM-dd HH:mm:ss
    public void setEventTime (String date) {
        // A null date stamps the entry with the current time rather than leaving the time fields
        // at 0.
        if (date == null) {
            setEventTime ();
        }
        else {
            SimpleDateFormat mTimeFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = mTimeFormat.parse (date);
                Calendar cal = Calendar.getInstance();
                cal.setTime (d);

                mYear = cal.get (Calendar.YEAR);
                // Calendar.MONTH counts from 0, so March reads as 2 and is sent as 3.
                mMonth = cal.get (Calendar.MONTH) + 1;
                mDay = cal.get (Calendar.DAY_OF_MONTH);
                mHour = cal.get (Calendar.HOUR_OF_DAY);
                mMin = cal.get (Calendar.MINUTE);
            } catch (ParseException e) {
                // A date that fails to parse is not an error to the caller; the current time
                // replaces it.
                e.printStackTrace();
                // Error parsing date - using current date/time
                setEventTime ();
            }
        }
    }

    /**
     * Uses the device clock and default time zone, and sets every field down to the minute.
     */
    public void setEventTime () {
        Calendar cal = Calendar.getInstance();
        mYear = cal.get (Calendar.YEAR);
        mMonth = cal.get (Calendar.MONTH) + 1;
        mDay = cal.get (Calendar.DAY_OF_MONTH);
        mHour = cal.get (Calendar.HOUR_OF_DAY);
        mMin = cal.get (Calendar.MINUTE);
    }

    public void setEventText (String text) {
        mEventText = text;
    }

    public void setEventSubject (String subject) {
        mSubject = subject;
    }

    public void useJournal (String journal) {
        mUseJournal = journal;
    }

    public void setEventProperties (LJEntryProperties props) {
        mProps = props;
    }

    @Override
    public void setAuthData (String username, String password, String auth_challenge, String auth_response) {
        mUsername = username;
        mPassword = password;
        mAuthChallenge = auth_challenge;
        mAuthResponse = auth_response;
        // A null password switches to challenge authentication.
        if (mPassword == null)
            mAuthMethod = "challenge";
        else
            mAuthMethod = "clear";
    }
}
