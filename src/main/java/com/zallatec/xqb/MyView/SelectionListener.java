/*
 * Receives a selected position, or a clicked item view with its position.
 */
package com.zallatec.xqb.MyView;

import android.view.View;

public interface SelectionListener {
	void onSelected(int position);
	void onItemClick(View view, int position);
}
