/*
 * Inflates the bar layout into itself, looks up the three child views and exposes them as public
 * fields, so callers can change icons, text or listeners directly. The back view finishes the host
 * screen by default, and setTitle and setRightTitle only change text.
 */
package com.zallatec.xqb.MyView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatec.xqb.R;

/**
 * Top bar inflated from boldbtn_topbar: a back button (btnBack), a bold title (tvTitle) and a
 * right button (btnMore). Back closes the screen unless the caller sets its own listener.
 */
public class BoldBtnTopbar extends RelativeLayout {

	public ImageView leftButton;
	public TextView titleView;
	public Button rightButton;

	public BoldBtnTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.boldbtn_topbar, this);
		leftButton = (ImageView) findViewById(R.id.btnBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		rightButton = (Button) findViewById(R.id.btnMore);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context may not be an Activity, for example a theme-wrapped context, and
				// then the tap does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setRightTitle(String title) {
		rightButton.setText(title);
	}
}
