/*
 * Runtime annotation for types, naming a FragmentSwitchAnimation subclass through its required
 * animatorClass element.
 */
package cn.uc.android.lib.easyfragment.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import cn.uc.android.lib.easyfragment.animation.FragmentSwitchAnimation;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnimatorBinding {
    Class<? extends FragmentSwitchAnimation> animatorClass();
}
