package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime class annotation; layoutId must be set, while parentId, the view the layout is inserted
 * into, defaults to 0 (the fragment's root view).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FragmentLayout {
    int layoutId();

    int parentId() default 0;
}
