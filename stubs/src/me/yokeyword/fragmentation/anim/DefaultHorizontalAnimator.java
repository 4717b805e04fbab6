// Stand-in for Fragmentation's anim.DefaultHorizontalAnimator (not served by any registry): only what the app uses.
package me.yokeyword.fragmentation.anim;

/**
 * Horizontal slide transitions, built from the platform's slide animations.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {

    public DefaultHorizontalAnimator() {
        // Platform slides, not the library's own animations.
        super(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
