// Stand-in for Fragmentation's SupportActivity (me.yokeyword:fragmentation, not served by any registry): only what the app uses.
package me.yokeyword.fragmentation;

import android.support.v7.app.AppCompatActivity;

/**
 * Host activity for {@link SupportFragment}s. The app only needs it as an AppCompatActivity
 * (getSupportFragmentManager and the usual lifecycle); fragments are loaded by the fragments
 * themselves through {@link SupportFragment#loadRootFragment}.
 */
public class SupportActivity extends AppCompatActivity {
}
