package com.dortatia.rrt.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one SwipeMenuListView row, in the order they were added. The view type
 * is the adapter's getItemViewType for that row, so a creator can build different menus per type.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }

    public int getViewType() {
        return viewType;
    }
}
