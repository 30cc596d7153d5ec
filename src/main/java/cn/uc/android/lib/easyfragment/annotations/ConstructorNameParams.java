/*
 * Runtime constructor annotation carrying an array of ParamNameBinding entries, empty when none
 * are given.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface ConstructorNameParams {
    ParamNameBinding[] bindings() default {};
}
