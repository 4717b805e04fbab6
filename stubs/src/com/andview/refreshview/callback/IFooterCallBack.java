// Stand-in for XRefreshView's callback.IFooterCallBack (com.andview.refreshview, not served by any registry): the few calls a footer needs.
package com.andview.refreshview.callback;

/**
 * A load-more footer (given to BaseRecyclerAdapter.setCustomLoadMoreView, shown as the last row of the
 * list) implements this to follow the load-more states that XRefreshView drives.
 */
public interface IFooterCallBack {
    /** Idle, more can be loaded ("load more"). */
    void onStateReady();

    /** A load-more is running ("loading..."). */
    void onStateRefreshing();

    /** The app called stopLoadMore(hideFooter): the load-more is over; hide the footer when hideFooter. */
    void onStateFinish(boolean hideFooter);

    /** The app called setLoadComplete(true): nothing more to load ("no more data"). */
    void onStateComplete();

    /** Show or hide the footer's content (setPullLoadEnable, onStateFinish(true)). */
    void show(boolean show);

    /** Whether the footer's content is shown. */
    boolean isShowing();
}
