/*
 * Runtime field annotation binding a field to a view id, with optional listener classes, a
 * listener type and a required flag.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewIdBinding {
    int viewId();

    Class[] listeners() default {};

    /**
     * Defaults to void.class when not set.
     */
    Class listenerType() default void.class;

    boolean required() default false;
}
