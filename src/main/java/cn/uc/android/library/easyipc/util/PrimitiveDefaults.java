package cn.uc.android.library.easyipc.util;

import io.reactivex.Observable;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Exposes the Java-specified default values of Java primitive types.
 *
 */
public class PrimitiveDefaults {
    /**
     * The default values of Java primitives, keyed by their class type.
     */
    private static final Map<Class<?>, Object> DEFAULTS =
            Observable.fromArray(new Class[]{byte.class, int.class, short.class, long.class,
                    float.class, double.class, boolean.class, char.class})
                    .<Class<?>, Object>toMap(
                            type -> identity(type),
                            type -> defaultInstance(type))
                    .blockingGet();

    /** Gets the default value of the given class. */
    @SuppressWarnings("unchecked") // safe since the map key and value types match
    public static <T> T defaultValueOf(Class<T> type) {
        return (T) DEFAULTS.get(type);
    }

    private static <T> T defaultInstance(Class<T> type) {
        return (T) Array.get(Array.newInstance(type, 1 /* length */), 0 /* index */);
    }

    /**
     * Identity key selector for the defaults map.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Class identity(Class type) {
        return type;
    }
}
