/*
 * Declares two abstract hooks that fragment subclasses implement: loadContent and renderPage.
 */
package com.zallatec.xqb.activity;

import android.support.v4.app.Fragment;

public abstract class BaseHtmlFragment extends Fragment {

    public abstract void loadContent();
    public abstract void renderPage();
}
