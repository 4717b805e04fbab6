// Stand-in for FlowLayout's TagAdapter (com.zhy.view.flowlayout, not served by any registry): only what the app uses.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Supplies one tag view per data item to a TagFlowLayout. */
public abstract class TagAdapter<T> {

    private final List<T> datas;

    public TagAdapter(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : datas;
    }

    public int getCount() {
        return datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    /** The view of the tag at position (t is its data item). */
    public abstract View getView(FlowLayout parent, int position, T t);
}
