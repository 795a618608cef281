package com.dortatia.rrt.entity;

import android.support.v4.app.Fragment;

/**
 * One page of the home screen: its label and its fragment.
 */
public class FragmentEntity {

    private String fragmentLabel;
    private Fragment mFragment;

    public String getFragmentLabel() {
        return fragmentLabel;
    }

    public void setFragmentLabel(String fragmentLabel) {
        this.fragmentLabel = fragmentLabel;
    }

    public Fragment getmFragment() {
        return mFragment;
    }

    public void setmFragment(Fragment mFragment) {
        this.mFragment = mFragment;
    }
}
