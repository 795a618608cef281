package com.dortatia.rrt.widget;

/**
 * Builds the swipe menu of a SwipeMenuListView row. It is called once per row view, with a menu
 * whose getViewType() is the adapter's view type for that row.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
