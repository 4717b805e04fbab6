/*
 * Builds a centred horizontal row from the header layout, with 12dp of padding on every side, and
 * starts in the normal (pull) state. XRefreshView drives it through the callback methods. Each
 * state method sets the spinner visibility and the hint text, and onHeaderMove maps the pull
 * fraction to transparency.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andview.refreshview.callback.IHeaderCallBack;
import com.zallatec.xqb.R;

/**
 * Pull-to-refresh header for XRefreshView: a line of state text ("pull" / "release" /
 * "refreshing" / "done"), with a spinner while the refresh runs. It fades in as it is pulled.
 */
public class CustomGifHeader extends LinearLayout implements IHeaderCallBack {

	private ProgressBar progressBar;
	private TextView hintView;

	public CustomGifHeader(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Converts 12 dp to pixels with the screen density, for example 36 px at density 3; the
		// cast truncates any fraction.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		LayoutInflater.from(context).inflate(R.layout.xrefresh_gif_header, this);
		progressBar = (ProgressBar) findViewById(R.id.gif_header_progress);
		hintView = (TextView) findViewById(R.id.gif_header_hint);
		onStateNormal();
	}

	@Override
	public void onStateNormal() {
		progressBar.setVisibility(View.GONE);
		hintView.setText(R.string.a1_header_pull);
	}

	@Override
	public void onStateReady() {
		progressBar.setVisibility(View.GONE);
		hintView.setText(R.string.a1_header_release);
	}

	@Override
	public void onStateRefreshing() {
		// Undoes any fading left by onHeaderMove, so the refreshing header is fully opaque.
		setAlpha(1f);
		progressBar.setVisibility(View.VISIBLE);
		hintView.setText(R.string.a1_header_refreshing);
	}

	@Override
	public void onStateFinish(boolean success) {
		progressBar.setVisibility(View.GONE);
		hintView.setText(R.string.a1_header_done);
	}

	@Override
	public void onHeaderMove(double headerMovePercent, int offsetY) {
		// The pull fraction is clamped to 0.2..1, so a header pulled 10% shows at alpha 0.2 and
		// one pulled past its full height shows at 1.
		setAlpha((float) Math.min(1d, Math.max(0.2d, headerMovePercent)));
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
	}
}
