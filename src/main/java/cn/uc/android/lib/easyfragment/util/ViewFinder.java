/*
 * Lookup that InjectorUtil uses to turn view ids and id names into views.
 */
package cn.uc.android.lib.easyfragment.util;

import android.view.View;

/**
 * Finds the views that {@link InjectorUtil} binds: by id, and an id by its resource name.
 */
public interface ViewFinder {
    /**
     * May return null; InjectorUtil then leaves the field unset, or throws if the field is
     * required.
     */
    View findView(int resId);

    /**
     * @return the id named idName, or 0 when there is none
     */
    int findId(String idName);
}
