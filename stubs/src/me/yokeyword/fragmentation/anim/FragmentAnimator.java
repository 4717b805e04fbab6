// Stand-in for Fragmentation's anim.FragmentAnimator (not served by any registry): only what the app uses.
package me.yokeyword.fragmentation.anim;

/**
 * The four transition animations of a fragment (anim resource ids, 0 = none).
 * The default animator has no animations.
 */
public class FragmentAnimator {
    protected int enter;
    protected int exit;
    protected int popEnter;
    protected int popExit;

    public FragmentAnimator() {
    }

    public FragmentAnimator(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
