/*
 * Empty shared base for the app's fragments, built on Fragmentation's SupportFragment.
 */
package com.zallatec.xqb.base;

import me.yokeyword.fragmentation.SupportFragment;

public class BaseFragment extends SupportFragment {

}
