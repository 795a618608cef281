/* Stand-in for the app's base library (com.basecore): application with settings, activity stack and image loader set-up. */
package com.basecore.application;

import android.app.Application;

import com.basecore.util.bitmap.CoreImageLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApplication extends Application {
    private PreferenceConfig preferenceConfig;
    private final AppManager appManager = new AppManager();

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        initLoader(ImageLoader.getInstance(), config);
        initLoader(CoreImageLoader.getInstance(), config);
    }

    private static void initLoader(ImageLoader loader, ImageLoaderConfiguration config) {
        // The loaders are process-wide; a new application object (as in tests) gets a fresh configuration.
        if (loader.isInited()) {
            loader.destroy();
        }
        loader.init(config);
    }

    public PreferenceConfig getPreferenceConfig() {
        if (preferenceConfig == null) {
            preferenceConfig = new PreferenceConfig(this);
        }
        return preferenceConfig;
    }

    public AppManager getAppManager() {
        return appManager;
    }
}
