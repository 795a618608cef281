/* Stand-in for the app's base library (com.basecore): the shared image loader, UIL's ImageLoader plus a default-drawable overload. */
package com.basecore.util.bitmap;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CoreImageLoader extends ImageLoader {
    private static volatile CoreImageLoader instance;

    protected CoreImageLoader() {
    }

    public static CoreImageLoader getInstance() {
        if (instance == null) {
            synchronized (CoreImageLoader.class) {
                if (instance == null) {
                    instance = new CoreImageLoader();
                }
            }
        }
        return instance;
    }

    /** Shows defaultDrawableRes while loading, for an empty URL and when loading fails. */
    public void displayImage(String url, ImageView view, int defaultDrawableRes, DisplayImageOptions options) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (options != null) {
            builder.cloneFrom(options);
        }
        displayImage(url, view, builder.showImageOnLoading(defaultDrawableRes)
                .showImageForEmptyUri(defaultDrawableRes).showImageOnFail(defaultDrawableRes).build());
    }
}
