/*
 * A single static helper that hands out ids for views created in code.
 */
package cn.uc.android.lib.easyfragment.util;

import android.view.View;

/**
 * Ids for views made in code (the fragment container, a view pager), unique in the process.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static int generate() {
        // View.generateViewId returns a new value on each call that does not collide with the R.id
        // values generated at build time.
        return View.generateViewId();
    }
}
