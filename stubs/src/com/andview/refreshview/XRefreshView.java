// Stand-in for XRefreshView (com.andview.refreshview, not served by any registry): only what the app uses.
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.andview.refreshview.callback.IFooterCallBack;
import com.andview.refreshview.callback.IHeaderCallBack;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

/**
 * A vertical container around one content view (a RecyclerView or an XScrollView, given in the layout)
 * that adds pull-to-refresh and load-more:
 * <ul>
 * <li>pulling down while the content is at its top (or {@link #startRefresh()}) calls
 * {@link XRefreshViewListener#onRefresh()}; the app ends it with {@link #stopRefresh()};</li>
 * <li>pulling up while the content is at its end, scrolling a RecyclerView to its end when auto
 * load-more is on, tapping an {@link XRefreshViewFooter}, or {@link #startLoadMore()} calls
 * {@link XRefreshViewListener#onLoadMore(boolean)}; the app ends it with {@link #stopLoadMore(boolean)}
 * and tells the end of the data with {@link #setLoadComplete(boolean)}.</li>
 * </ul>
 * A custom header (setCustomHeaderView) sits above the content and follows the states through
 * {@link IHeaderCallBack}; the RecyclerView adapter's load-more footer follows them through
 * {@link IFooterCallBack}.
 */
public class XRefreshView extends LinearLayout {

    /** The app's refresh and load-more callbacks. */
    public interface XRefreshViewListener {
        void onRefresh();

        void onLoadMore(boolean isSilence);
    }

    /** An XRefreshViewListener with empty methods, to override as needed. */
    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }

    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private XRefreshViewListener listener;
    private View headerView;
    private View emptyView;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean autoLoadMore = true;
    private boolean moveForHorizontal = false;
    private boolean emptyViewEnabled = false;
    private int pinnedTime = 1000;

    private boolean refreshing;
    private boolean loadingMore;
    private boolean loadComplete;

    private final int touchSlop;
    private final int triggerDistance;
    private float downX;
    private float downY;
    private int pull = PULL_NONE;
    private boolean headerReady;

    private final Runnable hideHeader = new Runnable() {
        @Override
        public void run() {
            if (headerView instanceof IHeaderCallBack) {
                ((IHeaderCallBack) headerView).onStateNormal();
                ((IHeaderCallBack) headerView).hide();
            } else if (headerView != null) {
                headerView.setVisibility(GONE);
            }
        }
    };

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContentView();
        if (content instanceof RecyclerView) {
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && autoLoadMore && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    /** The content view: the first child that is neither the header nor the empty view. */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != emptyView) {
                return child;
            }
        }
        return null;
    }

    /**
     * Footer states reach only a RecyclerView content whose BaseRecyclerAdapter has a custom
     * footer; the real XRefreshView also adds and drives a footer of its own for other content,
     * such as a scroll view, which this stub never does.
     */
    private IFooterCallBack getFooter() {
        View content = getContentView();
        if (content instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) content).getAdapter();
            if (adapter instanceof BaseRecyclerAdapter) {
                View footer = ((BaseRecyclerAdapter<?>) adapter).getCustomLoadMoreView();
                if (footer instanceof IFooterCallBack) {
                    return (IFooterCallBack) footer;
                }
            }
        }
        return null;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        IFooterCallBack footer = getFooter();
        if (footer != null) {
            footer.show(enable);
        }
    }

    /** Whether scrolling a RecyclerView content to its end starts a load-more by itself. */
    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    /** How long (ms) the header stays in its finished state after stopRefresh(). */
    public void setPinnedTime(int pinnedTime) {
        this.pinnedTime = Math.max(0, pinnedTime);
    }

    /** When true, mostly horizontal moves are left to the content (e.g. a ViewPager inside it). */
    public void setMoveForHorizontal(boolean moveForHorizontal) {
        this.moveForHorizontal = moveForHorizontal;
    }

    /** Puts headerView above the content; it is shown only while pulled or refreshing. */
    public void setCustomHeaderView(View headerView) {
        if (this.headerView != null) {
            removeView(this.headerView);
        }
        this.headerView = headerView;
        if (headerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) headerView.getParent()).removeView(headerView);
        }
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        hideHeader.run();
    }

    /** Inflates layoutId as the view shown instead of the content when enableEmptyView(true). */
    public void setEmptyView(int layoutId) {
        if (emptyView != null) {
            removeView(emptyView);
        }
        emptyView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        enableEmptyView(emptyViewEnabled);
    }

    public View getEmptyView() {
        return emptyView;
    }

    /** Shows the empty view instead of the content (true) or the content again (false). */
    public void enableEmptyView(boolean enable) {
        emptyViewEnabled = enable;
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(enable ? VISIBLE : GONE);
        View content = getContentView();
        if (content != null) {
            content.setVisibility(enable ? GONE : VISIBLE);
        }
    }

    /** Starts a refresh as a pull-down would: header in its refreshing state, then onRefresh(). */
    public void startRefresh() {
        if (!pullRefreshEnable || refreshing) {
            return;
        }
        refreshing = true;
        removeCallbacks(hideHeader);
        if (loadComplete) {
            setLoadComplete(false);
        }
        if (headerView instanceof IHeaderCallBack) {
            IHeaderCallBack header = (IHeaderCallBack) headerView;
            header.show();
            header.onStateRefreshing();
        } else if (headerView != null) {
            headerView.setVisibility(VISIBLE);
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /** Ends the running refresh; the header shows its finished state for the pinned time. */
    public void stopRefresh() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (headerView instanceof IHeaderCallBack) {
            ((IHeaderCallBack) headerView).onStateFinish(true);
        }
        removeCallbacks(hideHeader);
        postDelayed(hideHeader, pinnedTime);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Starts a load-more as a pull-up would (when pull-load is on, no refresh or load-more runs and the
     * data is not complete): footer in its loading state, then onLoadMore(false).
     */
    public void startLoadMore() {
        if (!pullLoadEnable || loadingMore || loadComplete || refreshing) {
            return;
        }
        loadingMore = true;
        IFooterCallBack footer = getFooter();
        if (footer != null) {
            footer.onStateRefreshing();
        }
        if (listener != null) {
            // This stub always passes false; the real XRefreshView passes true when silent
            // load-more is on, and this stub has no way to turn that mode on.
            listener.onLoadMore(false);
        }
    }

    public void stopLoadMore() {
        stopLoadMore(true);
    }

    /** Ends the running load-more. */
    public void stopLoadMore(boolean hideFooter) {
        loadingMore = false;
        IFooterCallBack footer = getFooter();
        if (footer != null) {
            footer.onStateFinish(hideFooter);
            if (loadComplete) {
                footer.onStateComplete();
            }
        }
    }

    /** true: all data is loaded, no more load-more until a refresh; false: more can be loaded again. */
    public void setLoadComplete(boolean complete) {
        loadComplete = complete;
        IFooterCallBack footer = getFooter();
        if (complete) {
            loadingMore = false;
            if (footer != null) {
                footer.onStateComplete();
            }
        } else if (footer != null) {
            footer.onStateReady();
        }
    }

    private boolean contentAtTop() {
        View content = getContentView();
        return content == null || !content.canScrollVertically(-1);
    }

    private boolean contentAtEnd() {
        View content = getContentView();
        return content == null || !content.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pull = PULL_NONE;
                headerReady = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (moveForHorizontal && Math.abs(dx) > Math.abs(dy)) {
                    break;
                }
                if (dy > touchSlop && pullRefreshEnable && !refreshing && contentAtTop()) {
                    pull = PULL_DOWN;
                    removeCallbacks(hideHeader);
                    if (headerView instanceof IHeaderCallBack) {
                        ((IHeaderCallBack) headerView).show();
                        ((IHeaderCallBack) headerView).onStateNormal();
                    }
                    return true;
                }
                if (dy < -touchSlop && pullLoadEnable && !loadingMore && !loadComplete && contentAtEnd()) {
                    pull = PULL_UP;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pull == PULL_NONE) {
            return super.onTouchEvent(ev);
        }
        float distance = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The pull only reports offsets to the header callbacks. Unlike the real
                // XRefreshView, this stub never moves the header or the content with the finger.
                if (pull == PULL_DOWN && headerView instanceof IHeaderCallBack) {
                    IHeaderCallBack header = (IHeaderCallBack) headerView;
                    int offset = (int) Math.max(0, distance);
                    header.onHeaderMove((double) offset / triggerDistance, offset);
                    boolean ready = offset >= triggerDistance;
                    if (ready != headerReady) {
                        headerReady = ready;
                        if (ready) {
                            header.onStateReady();
                        } else {
                            header.onStateNormal();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (pull == PULL_DOWN) {
                    if (released && distance >= triggerDistance) {
                        startRefresh();
                    } else if (!refreshing) {
                        hideHeader.run();
                    }
                } else if (released && -distance >= triggerDistance / 2) {
                    startLoadMore();
                }
                pull = PULL_NONE;
                return true;
            default:
                return true;
        }
    }
}
