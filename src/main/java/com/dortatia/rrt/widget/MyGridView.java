package com.dortatia.rrt.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture grid of a circle post: a NoScrollGridView under the name the post layout uses.
 */
public class MyGridView extends NoScrollGridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
