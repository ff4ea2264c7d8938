package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;

/**
 * 
 * Ответ на запрос добавления комментария.
 *
 */
public class LJAddCommentsRsp
{
    /**
     * Статус добавления коммента.
     */
    @LJParam (paramName = "status") private String mStatus;
    
    /**
     * Ссылка на добавленный коммент.
     */
    @LJParam (paramName = "commentlink") private String mCommentLink;

    /**
     * Stays 0 if the response has no "dtalkid". The server value must be an Integer to fit this
     * int field.
     */
    @LJParam (paramName = "dtalkid") private int mDtalkId;



    /**
     * Геттер статуса добавления коммента.
     * @return Статус добавления комментария.
     */
    public String getStatus()
    {
        return mStatus;
    }

    /**
     * Геттер ссылки на добавленный коммент.
     * @return Ссылка на коммент.
     */
    public String getCommentLink()
    {
        return mCommentLink;
    }

    /**
     * Геттер идентификатора добавленного коммента.
     * @return Идентификатор коммента.
     */
    public int getDtalkId()
    {
        return mDtalkId;
    }
}
