/*
 * Offers null-tolerant string checks, key prefix stripping and building, and conversion of typed
 * values into strings for configuration storage. valueOf dispatches on the target class.
 * Primitives and wrappers are written with booleans stored as "1" or "0", wrapper arrays are
 * formatted element by element through valueOf again, maps become brace lists, and everything else
 * goes through toString. The String overload resolves class names with Spring's default class
 * loader before dispatching. getSubKey expands a separated key into candidate lookup keys.
 */
package kd.bos.config.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.sdk.annotation.SdkInternal;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

@SdkInternal
public class StringUtils {

    private static Logger logger = Logger.getLogger(StringUtils.class);

    @SdkInternal
    public static boolean isEmpty(String str) {
        // True for null, the empty string and whitespace-only strings such as "  ".
        return isNull(str) || isBlank(str);
    }

    @SdkInternal
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    @SdkInternal
    public static String getEmpty() {
        return "";
    }

    @SdkInternal
    public static boolean isNull(String str) {
        return str == null;
    }

    @SdkInternal
    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    @SdkInternal
    public static boolean isBlank(String str) {
        return isNotNull(str) && str.trim().length() == 0;
    }

    @SdkInternal
    public static String trim(String str) {
        if (isNull(str)) {
            return getEmpty();
        } else {
            return str.trim();
        }
    }

    @SdkInternal
    public static Boolean toBoolean(String value){
        // Matches "true", "y", "yes" or "1" ignoring case but without trimming, so " yes" gives
        // false; null and blank also give false.
        if(isEmpty(value)){
            return false;
        }

        return "true".equalsIgnoreCase(value)
                ||
                "y".equalsIgnoreCase(value)
                ||
                "yes".equalsIgnoreCase(value)
                ||
                "1".equalsIgnoreCase(value);
    }

    @SdkInternal
    public static String dropString(String prefix, String key, boolean camelFirstLetter){
        if(isEmpty(key)){
            return key;
        }

        String newKey = null;
        // Uses the last occurrence, and index 0 counts as no match. So key "server.Port" with
        // prefix "server." stays unchanged, while "my.server.Port" becomes "Port", or "port" when
        // camelFirstLetter is set.
        int preIndex = key.lastIndexOf(prefix);
        if(preIndex > 0){
            newKey = key.substring(preIndex+prefix.length());

            //首字母小写
            if(isNotEmpty(newKey) && newKey.length() > 1 && camelFirstLetter){
                return Character.toLowerCase(newKey.charAt(0))+newKey.substring(1);
            }
            return newKey;
        }

        return key;
    }


    @SdkInternal
    public static String buildString(String prefix, String key, boolean capitalFirstLetter){
        if(isEmpty(key)){
            return key;
        }

        String newKey = key;
        // With prefix "set" and key "name" the result is "setName"; without capitalising it is
        // "setname".
        if(capitalFirstLetter){
            newKey = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        }
        return prefix+newKey;
    }

    @SdkInternal
    public static String valueOf(Class<?> type, Object value) {
        if (ClassUtils.isPrimitiveOrWrapper(type)) {
            return primitiveOrWrapper(value);
        }  else if (ClassUtils.isPrimitiveWrapperArray(type)) {
            return primitiveWrapperArray(value, type);
        } else if (Map.class.isAssignableFrom(type)) {
          return assignableFrom(value);
        }else {
            // This fallback needs a non-null value because it calls toString directly.
            return value.toString();
        }
    }

    private static String primitiveOrWrapper(Object value) {
        // Boolean values become "1" or "0", so true becomes "1"; a null value becomes the empty
        // string.
        if(value!=null){
            String result = String.valueOf(value);
            //兼容布尔
            if("true".equalsIgnoreCase(result))
                return "1";
            else if("false".equalsIgnoreCase(result))
                return "0";
            else
                return value.toString();
        } else {
            return "";
        }
    }

    private static String primitiveWrapperArray(Object value, Class<?> type) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (value == null) {
            return sb.append("]").toString();
        } else {
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                // Each element is formatted as its component type, so Boolean[] {true, false}
                // becomes "[1,0]" and {true, null, false} becomes "[1,,0]"; a null array gives
                // "[]".
                Class<?> componentType = type.getComponentType();
                sb.append(valueOf(componentType, array[i]));
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private static String assignableFrom(Object value) {
        Map result = (Map) value;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (result == null) {
            return sb.append("}").toString();
        } else {
            Map.Entry<?, ?> entry = null;
            int i = 0;
            for (Iterator itor = result.entrySet().iterator(); itor.hasNext(); ) {
                entry = (Map.Entry<?, ?>) itor.next();
                if (i++ > 0) {
                    sb.append(",");
                }
                // Keys and values use their own toString without recursion, so {a=1, b=2} becomes
                // "{a:1,b:2}" in the map's iteration order; a null map becomes "{}".
                sb.append(entry.getKey()).append(":").append(entry.getValue());
            }
        }
        sb.append("}");
        return sb.toString();
    }


    @SdkInternal
    public static <T> T cast(Class<?> type, String value) {
        return null;
    }

    @SdkInternal
    public static String valueOf(String type, Object value) {
        if(isNotEmpty(type)){
            String[] types = type.split("/");
            // Tries each name split on "/" in order and returns on the first that loads and
            // formats. Any exception, from loading or from formatting, is logged and the next name
            // is tried; null is returned if none succeed or type is empty.
            for(int i=0 ;i<types.length; i++){
                try {
                    Class<?> clazz = ClassUtils.getDefaultClassLoader().loadClass(types[i]);
                    return valueOf(clazz, value);
                } catch (Exception e) {
                    logger.error("无法加载类型 type:"+types[i], e);
                }
            }


        }
        return null;
    }

    // 按分隔符逐级拼接前缀，并与末段组合成候选key列表
    @SdkInternal
    public static List<String> getSubKey(String value, String splitter){
        List<String> result = new ArrayList<String>();
        if(isNotEmpty(value)){
            // The key is the last segment, e.g. "a.b.c" with "." gives key "c".
            int index = value.lastIndexOf(splitter);
            String key = value;
            // A splitter found only at position 0 leaves the whole value as the key.
            if(index > 0 ){
                key = value.substring(index + splitter.length());
            }

            // The splitter is taken literally. For "a.b.c" with "." the candidates are built from
            // the cumulative prefixes: "a.c", "a.b.c", "a.b.c.c".
            String[] values = value.split(Pattern.quote(splitter));
            StringBuilder pre = new StringBuilder();
            for(int i=0; i<values.length; i++){
                if(i>0){
                    pre.append(splitter);
                }
                pre.append(values[i]);

                String preString = pre.toString();
                // An empty segment leaves the prefix ending in the splitter, so no second splitter
                // is added: "a..c" with "." yields "a.c", "a.c", "a..c.c".
                if(!preString.endsWith(splitter)){
                    result.add(preString+splitter+key);
                }else{
                    result.add(preString+key);
                }
            }
        }
        return result;
    }
}
