/*
 * Inflates a menu resource into the toolbar and sets the item click listener only when one is
 * supplied.
 */
package io.belnetia.common.util;

import androidx.appcompat.widget.Toolbar;

public class ToolbarUtils {

    public static void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        toolbar.inflateMenu(menuRes);
        if (listener != null) {
            toolbar.setOnMenuItemClickListener(listener);
        }
    }
}
