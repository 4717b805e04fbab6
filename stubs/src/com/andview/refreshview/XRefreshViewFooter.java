// Stand-in for XRefreshView's XRefreshViewFooter (com.andview.refreshview, not served by any registry): only what the app uses.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andview.refreshview.callback.IFooterCallBack;

import java.util.Locale;

/**
 * The plain load-more footer row: a spinner and a line of text ("load more" / "loading..." /
 * "no more data"). Tapping it while ready starts a load-more on the enclosing XRefreshView.
 */
public class XRefreshViewFooter extends LinearLayout implements IFooterCallBack {

    private final LinearLayout content;
    private final ProgressBar progressBar;
    private final TextView hintView;
    private boolean showing = true;

    public XRefreshViewFooter(Context context) {
        this(context, null);
    }

    public XRefreshViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        hintView = new TextView(context);
        hintView.setPadding(pad / 2, 0, 0, 0);
        content.addView(progressBar);
        content.addView(hintView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                XRefreshView refreshView = findRefreshView();
                if (refreshView != null) {
                    refreshView.startLoadMore();
                }
            }
        });
        onStateReady();
    }

    private XRefreshView findRefreshView() {
        ViewParent p = getParent();
        while (p != null && !(p instanceof XRefreshView)) {
            p = p.getParent();
        }
        return (XRefreshView) p;
    }

    /**
     * The text is chosen here by checking the locale's language in code, whereas XRefreshView's
     * own footer takes its hint texts from string resources.
     */
    private String text(String zh, String en) {
        Locale locale = getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage()) ? zh : en;
    }

    @Override
    public void onStateReady() {
        progressBar.setVisibility(GONE);
        hintView.setText(text("点击加载更多", "Tap to load more"));
        show(true);
    }

    @Override
    public void onStateRefreshing() {
        progressBar.setVisibility(VISIBLE);
        hintView.setText(text("正在加载...", "Loading..."));
        show(true);
    }

    @Override
    public void onStateFinish(boolean hideFooter) {
        onStateReady();
        if (hideFooter) {
            show(false);
        }
    }

    @Override
    public void onStateComplete() {
        progressBar.setVisibility(GONE);
        hintView.setText(text("没有更多数据了", "No more data"));
        show(true);
    }

    @Override
    public void show(boolean show) {
        showing = show;
        content.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public boolean isShowing() {
        return showing;
    }
}
