/*
 * Intercepts every down press on a non-footer row and tracks the gesture in onTouchEvent. A mostly
 * horizontal drag past the touch slop scrolls the row's content sideways, while a vertical drag
 * closes any open menu and lets the list scroll. On release a swipe snaps open or shut, and a
 * plain tap goes to the SelectionListener. openRow and state are static, so every instance shares
 * them and closeMenu can be called without an instance.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.andview.refreshview.callback.IFooterCallBack;
import com.zallatec.xqb.R;

/**
 * RecyclerView whose rows open a menu when swiped left. A row's menu is its view R.id.item_delete,
 * laid out beyond the row's right edge (the row scrolls by the menu's width to show it). A tap on an
 * open menu reports onSelected(position); any other tap on a row reports onItemClick(row, position).
 * Only one menu is open at a time; the load-more footer row is not a row.
 */
public class ItemRemoveRecyclerView extends RecyclerView {

	/** 0 no menu open, 1 a row is being swiped, 2 the list is being scrolled, 3 a row's menu is open. */
	public static int state = 0;
	private static View openRow;

	private SelectionListener listener;
	private final int touchSlop;
	private float downX, downY, lastX;
	private View touchedRow;
	private View touchedMenu;
	private int touchedPosition = NO_POSITION;
	private boolean swiping, scrolling;

	public ItemRemoveRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemClickListener(SelectionListener listener) {
		this.listener = listener;
	}

	/** Closes the open menu, if any. */
	public static void closeMenu() {
		if (openRow != null) {
			openRow.scrollTo(0, 0);
			openRow = null;
		}
		state = 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// rows are handled here, whether or not their views are clickable
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			View row = findChildViewUnder(e.getX(), e.getY());
			if (row != null && !(row instanceof IFooterCallBack)) {
				// The super call still runs so RecyclerView records the press for its own
				// scrolling before this view claims the gesture.
				super.onInterceptTouchEvent(e);
				return true;
			}
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = y;
				swiping = false;
				scrolling = false;
				touchedRow = findChildViewUnder(x, y);
				if (touchedRow instanceof IFooterCallBack) {
					touchedRow = null;
				}
				touchedPosition = touchedRow == null ? NO_POSITION : getChildAdapterPosition(touchedRow);
				// findViewById searches only the row's own subtree, so a row without item_delete
				// has a null touchedMenu and can never be swiped.
				touchedMenu = touchedRow == null ? null : touchedRow.findViewById(R.id.item_delete);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!swiping && !scrolling) {
					float dx = Math.abs(x - downX);
					float dy = Math.abs(y - downY);
					// A swipe starts only on a row that has a menu and when no other row's menu is
					// open, and dx must also beat dy. With a slop of 8, a move of 20 pixels
					// sideways and 5 down swipes, while 5 sideways and 20 down scrolls.
					if (dx > touchSlop && dx > dy && touchedMenu != null && (openRow == null || openRow == touchedRow)) {
						swiping = true;
						state = 1;
					} else if (dy > touchSlop) {
						scrolling = true;
						closeMenu();
						state = 2;
					}
				}
				if (swiping) {
					// Moving the finger left increases scrollX. The result is clamped to 0..menu
					// width, so a 150-pixel menu dragged 200 pixels stays at 150.
					int scrollX = touchedRow.getScrollX() + (int) (lastX - x);
					touchedRow.scrollTo(Math.max(0, Math.min(touchedMenu.getWidth(), scrollX)), 0);
					lastX = x;
					return true;
				}
				lastX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					swiping = false;
					// Snaps open once at least half the menu is shown: with a 150-pixel menu, a
					// scroll of 75 opens and 74 closes.
					if (touchedRow.getScrollX() >= touchedMenu.getWidth() / 2) {
						touchedRow.scrollTo(touchedMenu.getWidth(), 0);
						openRow = touchedRow;
						state = 3;
					} else {
						touchedRow.scrollTo(0, 0);
						if (openRow == touchedRow) {
							openRow = null;
						}
						state = 0;
					}
					super.onTouchEvent(e);
					return true;
				}
				if (scrolling) {
					scrolling = false;
					state = 0;
					break;
				}
				if (e.getActionMasked() == MotionEvent.ACTION_UP && touchedRow != null
						&& touchedPosition != NO_POSITION && listener != null) {
					super.onTouchEvent(e);
					// The open menu occupies the row's right edge, so a tap at or right of row
					// right minus menu width counts as a menu tap.
					if (state == 3 && openRow == touchedRow && touchedMenu != null
							&& x >= touchedRow.getRight() - touchedMenu.getWidth()) {
						closeMenu();
						listener.onSelected(touchedPosition);
					} else {
						listener.onItemClick(touchedRow, touchedPosition);
					}
					return true;
				}
				break;
		}
		return super.onTouchEvent(e);
	}
}
