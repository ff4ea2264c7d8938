package com.rennevo.ljclient.xmlrpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для класса, описывающего запрос к серверу.
 */
@Retention (RetentionPolicy.RUNTIME)

@Target(value={ElementType.TYPE})
public @interface LJMethod {
    /**
     * Имя вызываемого метода.
     * @return Название метода
     */
    public String methodName ();
}
