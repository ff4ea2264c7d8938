package com.rennevo.ljclient.xmlrpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация полей класса.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface LJParam {
    
    /**
     * Сответствующий параметр в запросе к серверу LiveJournal.
     */
    public String paramName ();
}
