package com.rennevo.ljclient.xmlrpc.messages;

import com.rennevo.ljclient.xmlrpc.annotations.LJMethod;
import com.rennevo.ljclient.xmlrpc.annotations.LJSerializable;

/**
 * 
 * Запрос сервера на получение challenge.
 *
 */
@LJMethod(methodName = "LJ.XMLRPC.getchallenge")
@LJSerializable
public class LJGetChallengeReq
{

}
