package com.dortatia.rrt.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.basecore.util.bitmap.Options;
import com.dortatia.rrt.activity.PhotoShowActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the pictures of a chat message, as square images. A tap on one opens
 * PhotoShowActivity on the full-size pictures ("imageList") at the tapped index ("position").
 */
public class MyGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> thumbUrls;
    private final List<String> fullUrls;

    public MyGridViewAdapter(Context context, List<String> thumbUrls, List<String> fullUrls) {
        this.context = context;
        this.thumbUrls = thumbUrls;
        this.fullUrls = fullUrls;
    }

    @Override
    public int getCount() {
        return thumbUrls == null ? 0 : thumbUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return thumbUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof SquareImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new SquareImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        ImageLoader.getInstance().displayImage(thumbUrls.get(position), imageView, Options.options);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoShowActivity.class);
                intent.putExtra("imageList", (Serializable) new ArrayList<String>(
                        fullUrls != null ? fullUrls : thumbUrls));
                intent.putExtra("position", position);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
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
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
