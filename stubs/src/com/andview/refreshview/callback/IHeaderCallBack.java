// Stand-in for XRefreshView's callback.IHeaderCallBack (com.andview.refreshview, not served by any registry): the few calls a header needs.
package com.andview.refreshview.callback;

/**
 * A custom refresh header (given to XRefreshView.setCustomHeaderView) implements this to follow the
 * pull-to-refresh states. XRefreshView calls, in order of a refresh:
 * show() and onStateNormal() when a pull starts, onHeaderMove(..) while pulling, onStateReady() once
 * released would refresh, onStateRefreshing() when the refresh starts, onStateFinish(success) when the
 * app calls stopRefresh(), then hide() after the pinned time.
 */
public interface IHeaderCallBack {
    /** Back to "pull to refresh". */
    void onStateNormal();

    /** Pulled far enough: "release to refresh". */
    void onStateReady();

    /** The refresh is running. */
    void onStateRefreshing();

    /** The refresh is over. */
    void onStateFinish(boolean success);

    /**
     * The pull moved: headerMovePercent is the pulled distance over the distance that triggers a
     * refresh (1.0 = enough), offsetY the pulled distance in pixels.
     */
    void onHeaderMove(double headerMovePercent, int offsetY);

    /** Make the header visible (it sits above the content). */
    void show();

    /** Make the header GONE. */
    void hide();
}
