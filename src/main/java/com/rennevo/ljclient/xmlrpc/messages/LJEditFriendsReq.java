/*
 * Builds the editfriends request. Both constructors wrap each given name in a Friend, which
 * XMLRPCProxy serializes as a map holding a single "username" entry, so each list becomes an array
 * of such maps. A null or empty list leaves its array null, and null fields are dropped during
 * serialization, so that key is not sent at all. setAuthData fills the credentials and picks the
 * authentication method.
 */
package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

import java.util.List;

@LJMethod(methodName = "LJ.XMLRPC.editfriends")
@LJSerializable
public class LJEditFriendsReq extends LJRequest {
    
    @LJParam(paramName = "username") private String mUsername;  // (string) имя пользователя LiveJournal
    @LJParam(paramName = "password") private String mPassword;  // (string) пароль пользователя (совместно с auth_method="clear")

    @LJParam(paramName = "auth_method") private String mAuthMethod = "clear";                    // (string) метод аутентификации
    @LJParam(paramName = "auth_challenge") private String mAuthChallenge;    // (string) challenge для использования, если auth_method="challenge" (обычно совместно с auth_response)
    @LJParam(paramName = "auth_response")  private String mAuthResponse;     // (string) auth_response, сгенерированный на основе challenge и другой аутентификационной информации.
    @LJParam(paramName = "ver")            private int mVersion = 1;         // (int) версия протокола, используемая клиентом.
    
    /**
     * Stay null unless the constructor receives a non-empty list; the names a and b, for example,
     * give two Friend entries.
     */
    @LJParam(paramName = "add")    private Friend[] mAddFriends = null;   // (hash, optional) полей { "username" => friend }			
    @LJParam(paramName = "delete") private Friend[] mDeleteFriends = null;   // (hash, optional) полей { "username" => friend }		
    
    @LJSerializable
    public class Friend
    {
        @LJParam(paramName ="username") public String mFriendName;
        public Friend(){}
        public Friend(String friendName)
        {
            mFriendName = friendName;
        }
    }

    /**
     * A list with one name plus a null second list yields a one-element add array and no delete
     * parameter.
     */
    public LJEditFriendsReq(List<String> addFriends, List<String> deleteFriends)
    {
        if (addFriends != null && addFriends.size() != 0)
        {
            mAddFriends = new Friend[addFriends.size()];
            for (int i=0;i<addFriends.size();++i)
            {
                mAddFriends[i] = new Friend (addFriends.get(i)); 
            }
        }
        if (deleteFriends != null && deleteFriends.size() != 0)
        {
            mDeleteFriends = new Friend[deleteFriends.size()];
            for (int i=0;i<deleteFriends.size();++i)
            {
                mDeleteFriends[i] = new Friend (deleteFriends.get(i)); 
            }            
        }
    }
    
    public LJEditFriendsReq(String[] addFriends, String[] deleteFriends)
    {
        if (addFriends != null && addFriends.length != 0)
        {
            mAddFriends = new Friend[addFriends.length];
            for (int i=0;i<addFriends.length;++i)
            {
                mAddFriends[i] = new Friend (addFriends[i]); 
            }
        }
        if (deleteFriends != null && deleteFriends.length != 0)
        {
            mDeleteFriends = new Friend[deleteFriends.length];
            for (int i=0;i<deleteFriends.length;++i)
            {
                mDeleteFriends[i] = new Friend (deleteFriends[i]); 
            }            
        }
    }


    @Override
    public void setAuthData (String username, String password, String auth_challenge, String auth_response) {
        mUsername = username;
        mPassword = password;
        mAuthChallenge = auth_challenge;
        mAuthResponse = auth_response;
        // A null password switches to challenge mode, where the challenge and response fields
        // carry the credentials instead.
        if (mPassword == null)
            mAuthMethod = "challenge";
        else
            mAuthMethod = "clear";
    }

}
