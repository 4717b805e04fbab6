/*
 * Inflates the title layout into itself, exposes the bar view as a public field and keeps the text
 * view private behind setTitle. The back view is held only in a local variable, so its finishing
 * listener is fixed here.
 */
package com.zallatec.xqb.MyView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatec.xqb.R;

/**
 * Title bar inflated from title_layout: a back arrow that closes the screen and a centred title.
 */
public class TitleLayout extends RelativeLayout {

	/** The bar itself, e.g. for setBackgroundColor. */
	public View titleBar;
	private TextView titleView;

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.title_layout, this);
		titleBar = findViewById(R.id.title_layout_bar);
		titleView = (TextView) findViewById(R.id.title_layout_text);
		ImageView backButton = (ImageView) findViewById(R.id.title_layout_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the context is not an Activity, the tap does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
