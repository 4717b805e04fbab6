/*
 * Scroll view that reports its vertical scroll offset to an optional listener, both during touch
 * events and while scrolling continues after the finger lifts. On ACTION_UP it starts a 5 ms
 * polling loop on a Handler. The loop reschedules itself while the offset keeps changing, stops
 * once two samples match, and calls the listener on every pass.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	private OnScrollListener scrollListener;
	private int scrollY;
	public interface OnScrollListener {
		void onScroll(int y);
	}

	public MyScrollView(Context context) {
		 this(context, null);
	}
	// Keeps polling the scroll position after the finger is lifted until scrolling stops.
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int currentY = getScrollY();
			// scrollY holds the previous sample; the last pass runs when the offset has stopped
			// changing and gives the listener the final position.
			if (scrollY != currentY) {
				scrollY = currentY;
				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
			}
			if (scrollListener != null) {
				scrollListener.onScroll(currentY);
			}
		};
	};

	public MyScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollListener != null) {
			scrollY = getScrollY();
			scrollListener.onScroll(scrollY);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
			break;
		}
		return super.onTouchEvent(ev);
	}
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}
}
