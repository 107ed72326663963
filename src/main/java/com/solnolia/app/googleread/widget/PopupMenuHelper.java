/*
 * Wraps one platform PopupMenu anchored to a view; callers fill its menu through the inflater or
 * the menu, set a click listener, then show it.
 */
package com.solnolia.app.googleread.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A thin wrapper of the platform PopupMenu.
 */
public class PopupMenuHelper {

    private final PopupMenu popupMenu;

    public PopupMenuHelper(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
    }

    public MenuInflater getMenuInflater() {
        return popupMenu.getMenuInflater();
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    /**
     * The listener is adapted to the platform callback, and its return value, which tells the menu
     * whether the click was handled, is passed back unchanged.
     */
    public void setOnMenuItemClickListener(final OnPopupMenuItemClickListener listener) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return listener.onMenuItemClick(menuItem);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }
}
