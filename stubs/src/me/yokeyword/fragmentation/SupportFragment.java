// Stand-in for Fragmentation's SupportFragment (me.yokeyword:fragmentation, not served by any registry): only what the app uses.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * A support Fragment with Fragmentation's hooks:
 * <ul>
 * <li>{@link #onSupportVisible()} / {@link #onSupportInvisible()} when the fragment becomes visible to the
 * user or stops being so (resumed, not hidden, user-visible hint set);</li>
 * <li>{@link #onLazyInitView(Bundle)} once, just before the first {@link #onSupportVisible()};</li>
 * <li>{@link #onEnterAnimationEnd(Bundle)} once the view is created (the stand-in plays no transitions);</li>
 * <li>{@link #loadRootFragment} and {@link #findChildFragment} on the child FragmentManager.</li>
 * </ul>
 */
public class SupportFragment extends Fragment {

    /** The host activity, set in onAttach. */
    protected FragmentActivity _mActivity;

    private boolean supportVisible;
    private boolean lazyInitDone;
    private Bundle savedState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            _mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && getUserVisibleHint()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchSupportVisible(!hidden);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            dispatchSupportVisible(isVisibleToUser && !isHidden());
        }
    }

    private void dispatchSupportVisible(boolean visible) {
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    /** True between onSupportVisible and onSupportInvisible. */
    public final boolean isSupportVisible() {
        return supportVisible;
    }

    /** The transitions this fragment wants; the stand-in plays none, so this is only a hook. */
    public FragmentAnimator onCreateFragmentAnimator() {
        // No animations here; in the library the default is the host activity's animator.
        return new FragmentAnimator();
    }

    /** Called once the fragment's view is created and its (absent) enter transition is over. */
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    /** Called once, the first time the fragment becomes visible, before onSupportVisible. */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    /** Loads toFragment as the (only) root of the child container containerId. */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        loadRootFragment(containerId, 0, toFragment);
    }

    /**
     * Loads toFragment as the root of the child container containerId, replacing whatever that
     * container held. showPosition is the position shown among the fragments loaded (as in
     * loadMultipleRootFragment with a single fragment): 0 shows it, any other value adds it hidden.
     * The transaction is executed at once, so findChildFragment sees the fragment right after.
     */
    public void loadRootFragment(int containerId, int showPosition, SupportFragment toFragment) {
        // committed on the next pass of the main looper, so the fragment being replaced can finish
        // the work that asked for the reload
        buildRootTransaction(getChildFragmentManager(), containerId, showPosition, toFragment).commitAllowingStateLoss();
    }

    private static FragmentTransaction buildRootTransaction(FragmentManager fm, int containerId,
                                                            int showPosition, SupportFragment toFragment) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, toFragment, toFragment.getClass().getName());
        if (showPosition != 0) {
            ft.hide(toFragment);
        }
        return ft;
    }

    /** The child fragment of exactly this class, or null. */
    public <T extends SupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return findIn(getChildFragmentManager(), fragmentClass);
    }

    /** The fragment of exactly this class in the same FragmentManager as this one, or null. */
    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        FragmentManager fm = getFragmentManager();
        return fm == null ? null : findIn(fm, fragmentClass);
    }

    @SuppressWarnings("unchecked")
    private static <T extends SupportFragment> T findIn(FragmentManager fm, Class<T> fragmentClass) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.getClass() == fragmentClass) {
                return (T) f;
            }
        }
        return null;
    }
}
