/*
 * Common parent of the contact fragments here; adds nothing to BaseFragment.
 */
package com.dortatia.rrt.fragment;

import com.basecore.activity.BaseFragment;

public class CommonFragment extends BaseFragment {
}
