package com.rennevo.ljclient.xmlrpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для класса, поля которого могут быть самостоятельно сериализованы.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface LJSerializable {
}
