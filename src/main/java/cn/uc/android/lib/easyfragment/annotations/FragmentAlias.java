/*
 * Runtime type annotation giving a fragment a required title and an optional subtitle.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * alias info of a fragment
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FragmentAlias {
    String title();

    /**
     * Empty string when not given.
     */
    String subtitle() default "";
}
