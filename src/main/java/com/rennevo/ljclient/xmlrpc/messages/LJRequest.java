package com.rennevo.ljclient.xmlrpc.messages;

/**
 * Base for request messages: every subclass must take login data, either a password or a challenge
 * and response, through setAuthData.
 */
public abstract class LJRequest {

    public abstract void setAuthData(String username,
                                     String password,
                                     String auth_challenge,
                                     String auth_response);
}
