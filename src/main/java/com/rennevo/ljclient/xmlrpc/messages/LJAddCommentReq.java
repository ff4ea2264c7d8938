package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

@LJMethod(methodName = "LJ.XMLRPC.addcomment")
@LJSerializable
public class LJAddCommentReq extends LJRequest {
    @LJParam(paramName = "auth_method") private String mAuthMethod = "clear";        // (string) метод аутентификации
    @LJParam(paramName = "username") private String mUsername;                       // (string) имя пользователя LiveJournal (постящего комментарий)
    @LJParam(paramName = "password") private String mPassword;                       // (string) пароль пользователя (совместно с auth_method="clear")
    @LJParam(paramName = "journal") private String mJournal;                         // (string) имя журнала, в котором оставлять комментарий

    @LJParam(paramName = "auth_challenge") private String mAuthChallenge;    // (string) challenge для использования, если auth_method="challenge" (обычно совместно с auth_response)
    @LJParam(paramName = "auth_response")  private String mAuthResponse;     // (string) auth_response, сгенерированный на основе challenge и другой аутентификационной информации.
    /**
     * Sent as is; ints are skipped only at -1.
     */
    @LJParam(paramName = "ver")            private int mVersion = 1;         // (int) версия протокола, используемая клиентом.
    
    /**
     * Left at 0 it is still sent, since only -1 is treated as unset.
     */
    @LJParam(paramName = "ditemid")             private int mPostId;              // (int) ID записи,в которой постится комментарий
    /**
     * The default -1 keeps "parent" out of the request, so the comment is top-level unless
     * setParentCommentId is called.
     */
    @LJParam(paramName = "parent")              private int mParentCommentId = -1;  // (int) ID комментария, которому отвечает пост; -1 не передаётся
    @LJParam(paramName = "body")                private String mBody;             // (string) тело комментария
    @LJParam(paramName = "subject")             private String mSubject;          // (string) заголовок комментария
    /**
     * Null unless setUserpic is called, and then the key is left out.
     */
    @LJParam(paramName = "prop_picture_keyword") private String mUserpicName;      // (string) имя userpic для использования (опционально)
    @LJParam(paramName = "clientversion")       private String mClientVersion = "android";    // (string) идентификация данных клиента.

    public LJAddCommentReq()
    {}

    /**
     * Сеттер заголовка комментария
     * @param subject Заголовок комментария.
     */
    public void setSubject(String subject)
    {
        mSubject = subject;
    }

    /**
     * Сеттер тела комментария
     * @param body Текст комментария.
     */
    public void setBody(String body)
    {
        mBody = body;
    }

    /**
     * Установка идентификатора записи.
     * @param postId Идентификатор записи.
     */
    public void setPostId(int postId)
    {
        mPostId = postId;
    }

    /**
     * Установка идентификатора комментируемого комментария.
     * @param commentId Идентификатор комментируемого комментария.
     */
    public void setParentCommentId(int commentId)
    {
        mParentCommentId = commentId;
    }

    /**
     * Установка имени журнала.
     * @param journalName Имя журнала.
     */
    public void setJournal(String journalName){
        mJournal = journalName;
    }

    /**
     * Установка имени аватарки.
     * @param userpic Идентификатор аватарки.
     */
    public void setUserpic(String userpic) {
    	mUserpicName = userpic;
    }

    @Override
    public void setAuthData(String username, String password,
            String auth_challenge, String auth_response)
    {
        mUsername = username;
        mPassword = password;
        mAuthChallenge = auth_challenge;
        mAuthResponse = auth_response;
        // A null password selects challenge authentication; the caller must then supply
        // auth_challenge and auth_response.
        if (mPassword == null)
            mAuthMethod = "challenge";
        else
            mAuthMethod = "clear";
    }
}
