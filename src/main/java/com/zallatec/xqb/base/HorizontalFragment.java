/*
 * Fragment base that slides horizontally between screens through DefaultHorizontalAnimator and
 * logs when the enter animation ends.
 */
package com.zallatec.xqb.base;

import android.content.Context;
import android.os.Bundle;

import com.zallatec.xqb.util.LogUtil2;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * 水平切换的Fragment
 */

public class HorizontalFragment extends BaseFragment {
    protected Callback callback;

    public interface Callback {

    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    /**
     * fragment 进入动画播放完成后调用
     */
    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        LogUtil2.log("onEnterAnimationEnd");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only while attached and only if the host implements Callback;
        // otherwise it stays null, so subclasses must check it before use.
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps the fragment from holding its old host.
        callback = null;
    }

}
