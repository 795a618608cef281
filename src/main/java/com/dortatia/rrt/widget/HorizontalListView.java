package com.dortatia.rrt.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's horizontally scrolling list (the tag row of the post screen). It is the base
 * library's HorizontalListView under the app's own package.
 */
public class HorizontalListView extends com.basecore.widget.HorizontalListView {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
