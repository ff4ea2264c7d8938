package com.rennevo.ljclient.xmlrpc.annotations;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс, содержащий логику работы с аннотациями для XML-RPC сериализации и
 * десериализации данных.
 */
public class ReflectionsManager {
    
    /**
     * Имя вызываемого серверного метода, описанное аннотацией класса запроса.
     * @param c : Класс запроса.
     * @return  : значение, переданное в аннотации.
     */
    public static String getLjMethodName (Class <?> c) {
        // Only the class itself is checked; the annotation is not declared @Inherited, so a
        // subclass of a request does not pick it up.
        LJMethod ljmethod = c.getAnnotation(LJMethod.class);
        return (ljmethod == null) ? null : ljmethod.methodName();
    }

    /**
     * Проверка аннотации LJSerializable экземпляра
     * @param obj : проверяемый объект
     * @return    : true - если объект является экзеемпляром класса, помеченого
     *              аннотацией
     */
    public static boolean isSerializableObject (Object obj) {
        LJSerializable annotation = 
            obj.getClass().getAnnotation(LJSerializable.class);
        return annotation != null;
    }

    /**
     * Список полей, поименованных аннотацией LJParam.
     * @param c : Класс запроса.
     * @return  : список полей запроса с установленной аннотацией LJParam.
     */
    public static Map <String, Field> getAnnotatedFields (Class <?> c) {
        // Only fields declared in c itself are returned; @LJParam fields of a superclass are not
        // seen. If two fields share a paramName, one replaces the other.
        HashMap <String, Field> fields_map = new HashMap <String, Field>();
        // Получение всех полей
        Field[] fields = c.getDeclaredFields();
        // Поиск полей, поименованных аннотацией LJParam, сохранение полей в
        // Mapе string (param) <-> field.
        for (Field f : fields) {
            LJParam annotation = f.getAnnotation (LJParam.class);
            if (annotation != null) {
                fields_map.put (annotation.paramName(), f);
            }
        }

        return fields_map;
    }
}
