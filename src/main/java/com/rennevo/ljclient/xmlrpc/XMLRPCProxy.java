/*
 * Turns annotated request objects into XML-RPC parameters, sends them through an XMLRPCClient, and
 * converts the reply back into a response class by reflection. call looks up the server method
 * name from the request's @LJMethod annotation. serializeObject then walks the request
 * recursively: @LJSerializable objects become maps keyed by @LJParam names, arrays stay arrays,
 * and Date or Long values become strings. deserializeObject walks the reply the other way, filling
 * the @LJParam fields of a new instance of the target class. The two shared date formats are used
 * in both directions.
 */
package com.rennevo.ljclient.xmlrpc;

import android.util.Log;

import com.rennevo.ljclient.xmlrpc.annotations.ReflectionsManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class XMLRPCProxy
{
    private static final String CHARSET = "UTF-8";
    /**
     * Full timestamp format, used when sending any Date and tried first when reading a date
     * string.
     */
    private static final SimpleDateFormat mDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only fallback, tried only when the full format leaves the parsed time at zero.
     */
    private static final SimpleDateFormat mDateFormatShort =
            new SimpleDateFormat("yyyy-MM-dd");

    public static <T> T call (XMLRPCClient arpcClient, Object req, Class <T> rsp_class) throws XMLRPCException, IllegalAccessException, InstantiationException
    {
        String lj_method = ReflectionsManager.getLjMethodName (req.getClass());
        if (lj_method == null) {
            return null;
        }
        
        Object req_obj = serializeObject (req);
        // Выполнение запроса;
        Object rsp_obj = arpcClient.call (lj_method, req_obj);
    
        return deserializeObject (rsp_obj, rsp_class);
    }

    /**
     * 
     * @param source : объект для сериализации.
     * @return : сериализованный объект.
     */
    private static Object serializeObject (Object source) throws IllegalArgumentException, IllegalAccessException {

        Object result = null;
        
        // Checked in order: null stays null, annotated objects become maps, then arrays, Date and
        // Long, and everything else passes through unchanged. A Long is sent as its decimal
        // string, so 5L becomes "5".
        if (source == null) {
            // Do nothing
        }
        else if (ReflectionsManager.isSerializableObject(source)) {
            // Handle serializable object.
            result = serializeObjectMap (source);
        }
        else if (source instanceof Object[]) {
            // Handle array.
            result = serializeObjectArray ((Object[])source);
        }
        else if (source instanceof Date) {
            // Handle Date.
            String date_str = mDateFormat.format ((Date)source);
            result = date_str;
            Log.d ("Before date", date_str);
        }
        else if (source instanceof Long) {
            // Handle long
            result = source.toString();
        }
        else {
            // Other types are like primitive.
            result = source;
        }

        return result;
    }

    /**
     * Сериализация экземпляр @LJSerializable.
     * @param source : сериализуемый объект.
     * @return : объект-результат сериализации
     */
    private static Map<String, Object> serializeObjectMap (Object source) throws IllegalArgumentException, IllegalAccessException {
        
        HashMap <String, Object> map = new HashMap<String, Object>();
        
        // Получить значения всех @LJParam из объекта.
        Map<String, Field> fields = ReflectionsManager.getAnnotatedFields (source.getClass());
        for (String tag : fields.keySet()) {
            Field f = fields.get (tag);
            // Required because the @LJParam fields are private.
            f.setAccessible (true);
            // Получить сериализованное значение поля.
            Object obj = serializeObject (f.get (source));
            // Значения не определены игнорируются
            if (obj != null)   
            {
                // A primitive int field holding -1 is treated as unset and left out of the map.
                // For example, the default parent comment id of -1 sends no "parent" entry.
                // Field.get boxes the int, which is why the Integer cast holds.
                if ((f.getType().getName().equalsIgnoreCase("int") && ((Integer)obj).intValue() == -1))
                    continue;
                else
                    map.put (tag, obj);
            }
        }

        return map;
    }

    private static Object serializeObjectArray (Object[] source) throws IllegalArgumentException, IllegalAccessException {
        Object result;
        
        // Recreate array to serialize.
        if (source.length > 0 && ReflectionsManager.isSerializableObject(source[0])) {
            // Only the first element is inspected, so every element must serialize to a map for
            // Array.set to accept it.
            result = Array.newInstance (HashMap.class, source.length);
        }
        else {
            Class<?> component = source.getClass().getComponentType();
            // Date and Long elements are serialized to Strings.
            if (Date.class.isAssignableFrom(component) || Long.class.equals(component))
                component = String.class;
            result = Array.newInstance (component, source.length);
        }

        for (int i=0;i<source.length;++i) {
            Object obj = serializeObject (source[i]);
            Array.set (result, i, obj);
        }
        return result;
    }

    /**
     * Десериализация объекта.
     * @param <T>          : класс результата
     * @param source       : десериализуемый объект.
     * @param object_class : класс результата.
     * @return             : результат десериализации.
     * @throws IllegalArgumentException : ошибка десериализации.
     * @throws IllegalAccessException   : ошибка десериализации.
     * @throws InstantiationException   : ошибка десериализации.
     */
    private static <T> T deserializeObject (Object source, Class <T> object_class) throws IllegalArgumentException, IllegalAccessException, InstantiationException {

        // Dispatches on the reply value first (map, object array, byte array) and only then on the
        // requested class. A value matching none of the branches yields null, for example an
        // Integer asked for as Integer.class.
        T result = null;
        
        if (source instanceof Map) {
            // Handle map.
            result = deserializeObjectMap (source, object_class);
        }
        else if (source instanceof Object[]) {
            // Handle array.
            result = (T)deserializeObjectArray (source, object_class.getComponentType());
        }
        else if (source instanceof byte[]) {
            // Handle byte array.
            result = (T)deserializeByteArray (source, object_class);
        }
        else if (object_class.getName().equalsIgnoreCase("java.util.Date")){
            // Handle date string.
            long time = 0;
            // An empty string maps to the epoch. A value with both date and time parses on the
            // first try, while a date alone fails it and is read by the short format as midnight
            // of that day. If both parses fail, time stays 0 and the result is the epoch.
            if (source.getClass().getName().equalsIgnoreCase("java.lang.String")) {
                String date_str = (String)source;
                if (date_str.isEmpty()) {
                    result = (T)new Date(0);
                    return result;
                }
                else {
                    try {
                        time = mDateFormat.parse(date_str).getTime();
                    } catch (ParseException e) {
                        // Try the short format below.
                    }
                    if (time == 0)
                        try {
                            time = mDateFormatShort.parse(date_str).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                }
            }
            else if (source.getClass().getName().equalsIgnoreCase("java.lang.Integer")) {
                // An Integer reply is used directly as milliseconds since the epoch; any other
                // source type also ends at the epoch.
                time = (Integer)source;
            }

            Date date = new Date (time);
            result = (T)date;
        }
        else if (object_class.getName().equalsIgnoreCase("java.lang.String")) {
            // Handle string.
            result = (T)source.toString();
        }
        else if (object_class.isPrimitive()) {
            // Handle primitive type.
            result = (T)source;
        }

        return result;
    }
    
    /**
     * Десериализация Map.
     * @param source : десериализуемый объект.
     * @param object_class : класс результата.
     * @return : результат десериализации.
     * @throws IllegalArgumentException : ошибка десериализации
     * @throws IllegalAccessException   : ошибка десериализации
     * @throws InstantiationException   : ошибка десериализации
     */
    private static <T> T deserializeObjectMap (Object source, Class <T> object_class) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        // Creates the target with its no-argument constructor and assigns only the fields whose
        // @LJParam name appears in the reply. Reply keys with no matching field are skipped, and
        // fields absent from the reply keep their initializer values.
        if (source instanceof Map == false)
            throw new IllegalArgumentException();
        
        // Создать пустой объект класса object_class
        T result = object_class.newInstance();

        // Получить значения филдов
        @SuppressWarnings("unchecked")
        Map <String, Object> map = (Map<String, Object>)source;
        
        // Получить список @LJParam для данного класса
        Map <String, Field> fields = ReflectionsManager.getAnnotatedFields(object_class);
        for (String tag : map.keySet()) {
            Field filed = fields.get (tag);
            if (filed == null) {
                // Ignore it
            }
            else {
                // Сериализованное значение
                Object src = map.get (tag);
                // Получить десериализованное значение поля.
                Object obj = deserializeObject(src, filed.getType());
                
                filed.getType().getName();

                filed.setAccessible(true);
                
                // Boolean fields arrive as XML-RPC integers: 0 becomes false and any other value
                // becomes true.
                if (filed.getType().getName().equalsIgnoreCase("boolean")) {
                    int val = (Integer)obj;
                    filed.setBoolean(result, val == 0 ? false : true);
                }
                else {
                    filed.set (result, obj);
                }
            }
        }

        return result;
    }

    /**
     * Allocates an array of the given component type and converts each element against that same
     * class.
     */
    private static <T> Object deserializeObjectArray (Object source, Class <T> object_class) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Object[] array = (Object[]) source;
        int array_size = array.length;
        Object result = Array.newInstance (object_class, array_size);

        for (int i=0;i<array_size; ++i) {
            Object elem = deserializeObject (array[i], object_class);
            Array.set (result, i, elem);
        }

        return result;
    }

    /**
     * Decodes the bytes as UTF-8; malformed input prints a stack trace and returns null. A freshly
     * created CharsetDecoder reports bad bytes rather than replacing them, so any invalid sequence
     * takes the null path.
     */
    private static <T> String deserializeByteArray (Object source, Class <T> object_class){
        String result = null;
        byte[] array = (byte[])source;

        CharsetDecoder decoder = Charset.forName(CHARSET).newDecoder();    
        try {
            result = decoder.decode(ByteBuffer.wrap(array)).toString();
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
