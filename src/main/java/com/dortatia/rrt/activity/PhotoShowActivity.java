/*
 * Pages through a list of picture URLs full screen with a ViewPager. onCreate sets the fullscreen
 * window flag, reads the list and installs an adapter that creates one ImageView per page on
 * demand and removes it when the pager drops the page. The pager then jumps to the start index.
 */
package com.dortatia.rrt.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.basecore.util.bitmap.Options;
import com.dortatia.rrt.R;

import java.util.List;

/**
 * Full-screen pictures: the URLs of the extra "imageList", one a page, starting at the extra "position".
 */
public class PhotoShowActivity extends CommonActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_show);
        final List<String> imageList = (List<String>) getIntent().getSerializableExtra("imageList");
        ViewPager pager = (ViewPager) findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is the
                // match test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoShowActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The shared loader fills the view from the URL; FIT_CENTER keeps the whole
                // picture visible at its aspect ratio.
                mImageLoader.displayImage(imageList.get(position), imageView, Options.options);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the index exists; an absent extra starts at page 0.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
