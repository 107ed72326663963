/*
 * A click callback for popup menu items, fed by PopupMenuHelper.
 */
package com.solnolia.app.googleread.widget;

import android.view.MenuItem;

public interface OnPopupMenuItemClickListener {

    boolean onMenuItemClick(MenuItem menuItem);
}
