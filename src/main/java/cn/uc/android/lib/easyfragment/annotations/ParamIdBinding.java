/*
 * Runtime annotation pairing a position index with optional listener classes, a listener type and
 * a required flag, used as entries of ConstructorIdParams.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface ParamIdBinding {
    int index();

    Class[] listeners() default {};

    /**
     * Defaults to void.class when not set.
     */
    Class listenerType() default void.class;

    boolean required() default false;
}
