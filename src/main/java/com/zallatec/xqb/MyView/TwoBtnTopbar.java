/*
 * Top bar with a back image, a title and a right-hand button, inflated from a layout and exposed
 * as public fields.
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

public class TwoBtnTopbar extends RelativeLayout {

	public ImageView backButton;
	public TextView titleView;
	public Button rightButton;

	/**
	 * Inflates nothing, so the view fields stay null; the setters need the attribute-set
	 * constructor.
	 */
	public TwoBtnTopbar(Context context) {
		super(context);
	}

	public TwoBtnTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.twobtn_topbar, this);
		backButton = (ImageView) findViewById(R.id.btnBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		rightButton = (Button) findViewById(R.id.btnMore);
		// Back finishes the host, so the view's context must be an Activity or the cast fails on
		// click.
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}

	public void setRightTitle(String title) {
		rightButton.setText(title);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
