package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJMethod(methodName = "LJ.XMLRPC.getcomments")
@LJSerializable
public class LJGetCommentsReq extends LJRequest {
    @LJParam(paramName = "auth_method") private String mAuthMethod = "clear";        // (string) метод аутентификации
    @LJParam(paramName = "username") private String mUsername;                       // (string) имя пользователя LiveJournal
    @LJParam(paramName = "password") private String mPassword;                       // (string) пароль пользователя (совместно с auth_method="clear")
    @LJParam(paramName = "journal") private String mJournal;                         // (string) имя журнала, из которого читаются комментарии
    
    @LJParam(paramName = "journalid") private int mJournalid;           // (int) альтернатива полю journal: ID журнала
    @LJParam(paramName = "ditemid") private int mDitemid;              // (int) ID записи, к которой относятся комментарии

    /**
     * This default is replaced by whatever setAuthData receives, including null.
     */
    @LJParam(paramName = "auth_challenge") private String mAuthChallenge = "challenge";    // (string) challenge для использования, если auth_method="challenge" (обычно совместно с auth_response)
    @LJParam(paramName = "auth_response")  private String mAuthResponse;     // (string) auth_response, сгенерированный на основе challenge и другой аутентификационной информации.
    @LJParam(paramName = "ver")            private int mVersion = 1;         // (int) версия протокола, используемая клиентом.
    
    /**
     * A long is sent as a decimal string, because XML-RPC has no 64-bit integer type.
     */
    @LJParam(paramName = "dtalkid") private long mDtalkid;             // ID комментария
    @LJParam(paramName = "security") private String mSecurity = "usemask";              // (string) "public", "private" (моя запись), "friends", "usemask"
    @LJParam(paramName = "allowmask") private int mAllowMask = 2;             // (int, опционно) доступные члены аудитории
    @LJParam(paramName = "format") private String mFormat = "list";             // (string) формат вывода.

    // Not sent to the server.
    private int mPage = 1;        
    private int mPage_size = 15;  
    
    private int mPage_ditemid;    // (int) not sent to the server.
    
    /**
     * 0 is still sent; only -1 is left out of the request.
     */
    @LJParam(paramName = "itemshow")        private int mItemshow = 0;       // (int) max number of comments to return.
    
    @LJParam(paramName = "skip")            private int mSkip = 0;           // (int) how many records from start to skip. 
    @LJParam(paramName = "expand_strategy") private String mExpand_strategy = "mobile";   // (string) expand strategy
    @LJParam(paramName = "expand_child")    private int mExpand_child = 2;
    @LJParam(paramName = "expand_level")    private int mExpand_level = 1;
    
    /**
     * Booleans are sent as Boolean values and are not subject to the -1 skip.
     */
    @LJParam(paramName = "calculate_count") private boolean mCalculate_count = true;  // (bool, optional) whether to calculate totals
    @LJParam(paramName = "only_loaded")     private boolean mOnly_loaded = true;     // (bool, optional) return only loaded comments
    @LJParam(paramName = "extra")           private boolean mExtra = true;           // (bool, optional) request extra data
    
    @LJParam(paramName = "view") private String mView = "stored";
    @LJParam(paramName = "asxml") private boolean mAsXml = true;         // (bool) request XML output

    public LJGetCommentsReq()
    {}

    public void setJournal(String journal) {
        mJournal = journal;
    }

	public void setJournalid(int mJournalid) {
		this.mJournalid = mJournalid;
	}

	public void setDitemid(int mDitemid) {
		this.mDitemid = mDitemid;
	}

	public void setDtalkid(long mDtalkid) {
		this.mDtalkid = mDtalkid;
	}

	public void setFormat(String mFormat) {
		this.mFormat = mFormat;
	}

	public void setPage(int page) {
		this.mPage = page;
	}

	public void setPage_size(int page_size) {
		this.mPage_size = page_size;
	}

    public void setPage_ditemid(int mPage_ditemid) {
        this.mPage_ditemid = mPage_ditemid;
    }

    public void setItemshow(int v) {
        this.mItemshow = v;
    }

    public void setSkip(int v) {
        this.mSkip = v;
    }

    public void setExpand_strategy(String v) {
        this.mExpand_strategy = v;
    }

    public void setExpand_child(int v) {
        this.mExpand_child = v;
    }

    public void setExpand_level(int v) {
        this.mExpand_level = v;
    }

    public void setCalculate_count(boolean v) {
        this.mCalculate_count = v;
    }

    public void setOnly_loaded(boolean v) {
        this.mOnly_loaded = v;
    }

    public void setExtra(boolean v) {
        this.mExtra = v;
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
