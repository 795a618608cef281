/* Stand-in for the app's base library (com.basecore): base fragment with the application, the image loader and the host's progress dialog. */
package com.basecore.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.basecore.application.BaseApplication;
import com.basecore.util.bitmap.CoreImageLoader;

public class BaseFragment extends Fragment {
    protected CoreImageLoader mImageLoader = CoreImageLoader.getInstance();
    private BaseApplication application;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = (BaseApplication) activity.getApplication();
    }

    /** The application; still available to callbacks that arrive after the fragment is detached. */
    public BaseApplication getCoreApplication() {
        return getActivity() != null ? (BaseApplication) getActivity().getApplication() : application;
    }

    /** The host activity (support-v4 19.1.0's Fragment has no getContext). */
    public Context getContext() {
        return getActivity();
    }

    public void showProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress();
        }
    }

    public void hideProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }
}
