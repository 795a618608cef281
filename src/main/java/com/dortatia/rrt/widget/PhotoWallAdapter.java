/*
 * Turns a list of image URLs into square cells. The constructor sets the grid's column count from
 * the list size, clamped to 1 through 3: for example, two URLs give two columns, five give three
 * and none give one. getView reuses a SquareImageView or builds one, then hands the URL to the
 * shared image loader.
 */
package com.dortatia.rrt.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.basecore.util.bitmap.Options;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The pictures of a circle post: one square image per URL, loaded with the image loader. The grid
 * gets one column per picture, at most three.
 */
public class PhotoWallAdapter extends ArrayAdapter<String> {

    public PhotoWallAdapter(Context context, int textViewResourceId, List<String> objects, MyGridView gridView) {
        super(context, textViewResourceId, objects);
        if (gridView != null) {
            gridView.setNumColumns(Math.max(1, Math.min(3, objects.size())));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only a recycled SquareImageView is reused; any other recycled view is discarded and a
        // new one is built.
        if (convertView instanceof SquareImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new SquareImageView(getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // This also runs for reused views, so the loader replaces the previous picture with the
        // one for this position.
        ImageLoader.getInstance().displayImage(getItem(position), imageView, Options.options);
        return imageView;
    }

    /**
     * An ImageView as tall as it is wide.
     */
    static class SquareImageView extends ImageView {

        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The height is set to the measured width, so in a three-column grid each cell is as
            // tall as a third of the width.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
