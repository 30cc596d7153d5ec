/*
 * Reads the first type argument that a class gives its generic superclass, returning null, and
 * logging a warning, when that superclass is not parameterized.
 */
package cn.uc.android.lib.valuebinding.util;

import cn.uc.android.library.easylog.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Utility class that resolves generic type parameters.
 */
public class GenericTypes {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> Class<T> resolveTypeArgument(Class clazz) {
        // Only the direct superclass is read, so a class two levels below the parameterized one
        // gets null.
        Type superClass = clazz.getGenericSuperclass();
        if(!(superClass instanceof ParameterizedType)) {
            Logger.warn("clazz '%s' is has no generic parameter", clazz);
            return null;
        }
        Type[] parameterized = ((ParameterizedType)superClass).getActualTypeArguments();
        if(parameterized.length == 0) {
            return null;
        }
        try {
            // A type argument that is not a plain class, such as List<String>, fails this cast and
            // yields null.
            return (Class<T>) parameterized[0];
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
