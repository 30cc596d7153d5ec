/*
 * Reflection helpers that bind a class's annotated fields to views found through a ViewFinder.
 * bindViews assigns the views to the fields, and bindEvents registers the target object as a
 * listener on those views. Both resolve a field's view through findView, which reads ViewIdBinding
 * first and reads ViewNameBinding only when ViewIdBinding is absent. Both look only at the given
 * class's own declared fields, so a caller that walks a class hierarchy calls them once per class.
 */
package cn.uc.android.lib.easyfragment.util;

import android.view.View;

import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.easyfragment.annotations.ViewNameBinding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills the fields that one class declares with {@link ViewIdBinding} or {@link ViewNameBinding}
 * (fields of its superclasses are left to their own call). The last argument of both methods is false
 * at every call and changes nothing.
 */
public final class InjectorUtil {

    private InjectorUtil() {
    }

    /**
     * Sets each annotated field to its view. A missing view leaves the field as it is, unless the
     * annotation says required.
     */
    public static void bindViews(Class clazz, Object target, ViewFinder finder, boolean flag) throws IllegalAccessException {
        // getDeclaredFields includes private fields, which is why setAccessible runs before set. A
        // field with neither annotation gets a null view and is skipped.
        for (Field field : clazz.getDeclaredFields()) {
            View view = findView(field, finder);
            if (view != null) {
                field.setAccessible(true);
                field.set(target, view);
            }
        }
    }

    /**
     * Sets target as each listener type the annotation names on the field's view, through the view's
     * setter of that type's name (View.OnClickListener: setOnClickListener).
     */
    public static void bindEvents(Class clazz, Object target, ViewFinder finder, boolean flag) throws Exception {
        for (Field field : clazz.getDeclaredFields()) {
            // The list gathers both annotation members: the listeners() array plus the single
            // listenerType().
            List<Class> types = new ArrayList<>();
            ViewIdBinding byId = field.getAnnotation(ViewIdBinding.class);
            ViewNameBinding byName = field.getAnnotation(ViewNameBinding.class);
            if (byId != null) {
                types.addAll(Arrays.asList(byId.listeners()));
                types.add(byId.listenerType());
            } else if (byName != null) {
                types.addAll(Arrays.asList(byName.listeners()));
                types.add(byName.listenerType());
            }
            // void.class is dropped as "no listener"; remove takes out one occurrence. A field
            // whose list ends up empty is skipped before its view is looked up.
            types.remove(void.class);
            if (types.isEmpty()) {
                continue;
            }
            View view = findView(field, finder);
            for (Class type : types) {
                // The setter is looked up on the view's runtime class, with the exact listener
                // type as its parameter. If no such public method exists, getMethod throws
                // NoSuchMethodException, which propagates out of bindEvents.
                view.getClass().getMethod("set" + type.getSimpleName(), type).invoke(view, target);
            }
        }
    }

    private static View findView(Field field, ViewFinder finder) {
        ViewIdBinding byId = field.getAnnotation(ViewIdBinding.class);
        ViewNameBinding byName = field.getAnnotation(ViewNameBinding.class);
        if (byId == null && byName == null) {
            return null;
        }
        // ViewIdBinding gives the id directly. ViewNameBinding's fieldName is resolved to an id
        // through findId.
        int id = byId != null ? byId.viewId() : finder.findId(byName.fieldName());
        boolean required = byId != null ? byId.required() : byName.required();
        // An id of 0 skips the lookup and leaves the view null. For example, if findId returns 0
        // and required is false, the result is null and the field keeps its value. The same case
        // with required true throws IllegalStateException.
        View view = id != 0 ? finder.findView(id) : null;
        if (view == null && required) {
            throw new IllegalStateException("No view for the required field " + field);
        }
        return view;
    }
}
