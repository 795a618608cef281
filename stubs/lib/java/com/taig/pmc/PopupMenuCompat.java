/* Stand-in for the taig PopupMenuCompat library: a thin wrapper over android.widget.PopupMenu. */
package com.taig.pmc;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class PopupMenuCompat {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu popupMenu;

    protected PopupMenuCompat(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
    }

    public static PopupMenuCompat newInstance(Context context, View anchor) {
        return new PopupMenuCompat(context, anchor);
    }

    public void inflate(int menuRes) {
        popupMenu.inflate(menuRes);
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        popupMenu.setOnMenuItemClickListener(listener == null ? null : new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }
}
