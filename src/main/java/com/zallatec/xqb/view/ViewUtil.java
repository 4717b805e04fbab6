/*
 * Looks up child views of a parent once and reuses them on later calls.
 */
package com.zallatec.xqb.view;

import android.util.SparseArray;
import android.view.View;

public class ViewUtil {
    // child views are cached in a SparseArray stored as the parent's tag
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View view, int id) {
        // The parent's tag must be empty or this SparseArray, or the cast throws. A lookup that
        // returns null is stored as null and tried again on the next call.
        SparseArray<View>  viewCache = (SparseArray<View>) view.getTag();
        if (viewCache == null) {
            viewCache = new SparseArray<>();
             view.setTag( viewCache);
        }
         View viewChild = viewCache.get(id);
        if (viewChild == null) {
            viewChild = view.findViewById(id);
            viewCache.put(id, viewChild);
        }
        return (T) viewChild;
    }
}
