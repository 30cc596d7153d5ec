/*
 * Runtime type annotation holding a single required container id.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FragmentContainer {
    int containerId();
}
