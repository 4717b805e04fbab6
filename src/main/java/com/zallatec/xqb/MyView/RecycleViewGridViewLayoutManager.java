/*
 * Grid layout manager that sizes the RecyclerView to its content by measuring every adapter item
 * itself during onMeasure. Each item is fetched from the recycler, measured with padding and
 * margins into the shared childSizes buffer, and then recycled. onMeasure sums those sizes per row
 * or column, applies EXACTLY specs, records the totals and sets the measured dimension.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class RecycleViewGridViewLayoutManager extends GridLayoutManager {
	@Override public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec){
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);

		// Initialize our summaries for height and width.
		int width = 0;
		int height = 0;

		int count = getItemCount();
		int span = getSpanCount();
		// Only the first item of each row (vertical) or column (horizontal) adds to the running
		// sum. Example: vertical, span 3, seven items each 100 high; rows start at i = 0, 3 and 6,
		// so height is 300, and width is the first item's width alone.
		for (int i = 0; i < count; i++)
		{
			// Measure a child view.
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);

			// Based on orientation either track width or height.
			if (getOrientation() == HORIZONTAL)
			{
				// Each new column adds its width; height comes from the first child.
				width = i % span == 0 ? width + childSizes[0] : width;
				height = i == 0 ? childSizes[1] : height;
			}
			else
			{
				// Each new row adds its height; width comes from the first child.
				height = i % span == 0 ? height + childSizes[1] : height;
				width = i == 0 ? childSizes[0] : width;
			}
		}

		// Resize to final dimensions, based on the way we were told to size.
		switch (widthMode)
		{
			// Only an EXACTLY spec overrides the computed size; AT_MOST and UNSPECIFIED keep the
			// content sum unclamped, and with no items that sum is 0.
			case View.MeasureSpec.EXACTLY:
				width = widthSize;
				break;
			case View.MeasureSpec.UNSPECIFIED:
				break;
			default: // View.MeasureSpec.AT_MOST
				break;
		}
		switch (heightMode)
		{
			case View.MeasureSpec.EXACTLY:
				height = heightSize;
				break;
			case View.MeasureSpec.UNSPECIFIED:
				break;
			default: // View.MeasureSpec.AT_MOST
				break;
		}

		setTotalHeight(height);
		setTotalWidth(width);

		// This sets the RecyclerView's own measured size from the values above.
		setMeasuredDimension(width, height);
	}
	/**
	 * Reused across calls; when measureChild skips or fails for an item, that item counts with the
	 * sizes left by the previous one.
	 */
	private int[] childSizes = new int[2];

	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] outSize)
	{
		if(position >= getItemCount()){
			return;
		}
		try{
			View view = recycler.getViewForPosition(position);
			if(view != null){
				RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

				// Apply padding
				int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
				int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
				view.measure(childWidthSpec, childHeightSpec);

				// Post results
				outSize[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
				outSize[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
				// Returns the measured view to the recycler so that layout can reuse it.
				recycler.recycleView(view);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private int totalWidth = 0;
	private int totalHeight = 0;

	public void setTotalWidth(int totalWidth) {
		this.totalWidth = totalWidth;
	}

	public void setTotalHeight(int totalHeight) {
		this.totalHeight = totalHeight;
	}

	public RecycleViewGridViewLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public RecycleViewGridViewLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}
}
