/* Stand-in for the app's base library (com.basecore): shared UIL display options (round avatars, plain images). */
package com.basecore.util.bitmap;

import com.basecore.util.core.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class Options {
    public static DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(ScreenUtil.dip2px(8))).build();

    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
}
