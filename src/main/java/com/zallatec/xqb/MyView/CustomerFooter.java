/*
 * Inflates the footer layout into a full-width vertical layout and starts in the ready state.
 * XRefreshView calls the state methods, and each one sets the spinner visibility, the hint text
 * and, through show, the content visibility. showing mirrors that visibility for isShowing. A tap
 * on the content walks up the parents to find an XRefreshView and asks it to load more.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.callback.IFooterCallBack;
import com.zallatec.xqb.R;

/**
 * Load-more footer row of a RecyclerView inside an XRefreshView: "tap to load more" / "loading" /
 * "no more data". Tapping it while ready starts a load-more on the XRefreshView around the
 * RecyclerView given to setRecyclerView.
 */
public class CustomerFooter extends LinearLayout implements IFooterCallBack {

	private View content;
	private ProgressBar progressBar;
	private TextView hintView;
	private RecyclerView recyclerView;
	private boolean showing = true;

	public CustomerFooter(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LayoutInflater.from(context).inflate(R.layout.xrefresh_customer_footer, this);
		content = findViewById(R.id.customer_footer_content);
		progressBar = (ProgressBar) findViewById(R.id.customer_footer_progress);
		hintView = (TextView) findViewById(R.id.customer_footer_hint);
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				XRefreshView refreshView = findRefreshView();
				// Nothing happens when no XRefreshView is found among the ancestors.
				if (refreshView != null) {
					refreshView.startLoadMore();
				}
			}
		});
		onStateReady();
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	private XRefreshView findRefreshView() {
		// The search starts from the RecyclerView's parent when one was set, otherwise from this
		// footer's own parent. If the footer is detached and no RecyclerView was set, getParent is
		// null and so is the result.
		ViewParent p = recyclerView != null ? recyclerView.getParent() : getParent();
		while (p != null && !(p instanceof XRefreshView)) {
			p = p.getParent();
		}
		return (XRefreshView) p;
	}

	@Override
	public void onStateReady() {
		progressBar.setVisibility(View.GONE);
		hintView.setText(R.string.a1_footer_more);
		show(true);
	}

	@Override
	public void onStateRefreshing() {
		progressBar.setVisibility(View.VISIBLE);
		hintView.setText(R.string.loading);
		show(true);
	}

	@Override
	public void onStateFinish(boolean hideFooter) {
		// Finishing always returns to the ready text first. When hideFooter is true the content is
		// then hidden, which leaves isShowing false.
		onStateReady();
		if (hideFooter) {
			show(false);
		}
	}

	@Override
	public void onStateComplete() {
		progressBar.setVisibility(View.GONE);
		hintView.setText(R.string.a1_footer_complete);
		show(true);
	}

	@Override
	public void show(boolean show) {
		showing = show;
		content.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isShowing() {
		return showing;
	}
}
