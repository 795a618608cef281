package com.dortatia.rrt.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dortatia.rrt.activity.PhotoShowActivity;
import com.dortatia.rrt.widget.PhotoWallAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the pictures of a chat message, as square images. A tap on one opens
 * PhotoShowActivity on the full-size pictures ("imageList") at the tapped index ("position").
 */
public class MyGridViewAdapter extends PhotoWallAdapter {

    private final List<String> fullUrls;

    public MyGridViewAdapter(Context context, List<String> thumbUrls, List<String> fullUrls) {
        super(context, 0, thumbUrls, null);
        this.fullUrls = fullUrls;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View imageView = super.getView(position, convertView, parent);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PhotoShowActivity.class);
                intent.putExtra("imageList", new ArrayList<String>(fullUrls));
                intent.putExtra("position", position);
                getContext().startActivity(intent);
            }
        });
        return imageView;
    }
}
