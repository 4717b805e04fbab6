/*
 * Plays a one-shot intro animation of about five seconds on ten image views. onCreateView inflates
 * the layout, looks up each view and calls renderPage at once. renderPage fades, slides and scales
 * the views, each animation holding its end state through fillAfter, with distances taken from
 * dimension resources and the screen width. loadContent clears the animation on all ten views,
 * which drops those held end states.
 */
package com.zallatec.xqb.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zallatec.xqb.R;

public class BootPageOneFragment extends BaseHtmlFragment {


	public BootPageOneFragment() {

	}

	private ImageView yuanpanTwo;
	private ImageView taoxin;
	private ImageView huochairen;
	private ImageView yunOneTwo;
	private ImageView yunOneThree;
	private ImageView yunOneOne;
	private ImageView huojian;
	private ImageView taoxinOne;
	private ImageView huochairenOneTwo;
	private ImageView huochairenOneOne;

	private boolean animating;

	@Override
	public void renderPage() {
		animating = true;

		//元盘
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1500);
		a.setFillAfter(true);

		// One AlphaAnimation instance drives the three views below, so they fade in together over
		// 1500 ms.
		yuanpanTwo.startAnimation(a);
		taoxin.startAnimation(a);
		huochairen.startAnimation(a);


		float move_yun_two = getActivity().getResources().getDimension(R.dimen.move_yun_two);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Ends shifted left by screenWidth - move_yun_two: on a 1080 px screen with a 200 px
		// dimension, the view ends at -880 px after 5000 ms.
		TranslateAnimation t = new TranslateAnimation(0, move_yun_two - screenWidth, 0, 0);
		t.setDuration(5000);
		t.setFillAfter(true);
		yunOneTwo.startAnimation(t);


		float move_yun_one_right = getActivity().getResources().getDimension(R.dimen.move_yun_one_right);
		AnimationSet animationSet = new AnimationSet(true);
		// The first leg moves right by screenWidth - move_yun_one_right over 0-3000 ms, and the
		// second moves left by friend_map_bound_padding over 3000-5000 ms. The set adds the
		// offsets of both legs, and the second starts at 0, so the view ends at screenWidth -
		// move_yun_one_right - friend_map_bound_padding.
		t = new TranslateAnimation(0, screenWidth - move_yun_one_right, 0, 0);
		t.setDuration(3000);
		animationSet.addAnimation(t);
		float friend_map_bound_padding = getActivity().getResources().getDimension(R.dimen.friend_map_bound_padding);
		t = new TranslateAnimation(0, -friend_map_bound_padding, 0, 0);
		t.setDuration(2000);
		t.setStartOffset(3000);
		animationSet.addAnimation(t);
		animationSet.setFillAfter(true);
		yunOneOne.startAnimation(animationSet);

		float mask_bubble_width = getActivity().getResources().getDimension(R.dimen.mask_bubble_width);
		t = new TranslateAnimation(0, screenWidth - mask_bubble_width, 0, 0);
		t.setDuration(5000);
		t.setFillAfter(true);
		yunOneThree.startAnimation(t);


		animationSet = new AnimationSet(true);

		// The view fades in across the whole 5000 ms while the translation below lifts it by
		// friend_map_bound_padding between 1500 and 4000 ms.
		a = new AlphaAnimation(0, 1);
		a.setDuration(5000);
		animationSet.addAnimation(a);

		friend_map_bound_padding = getActivity().getResources().getDimension(R.dimen.friend_map_bound_padding);
		t = new TranslateAnimation(0, 0, 0, -friend_map_bound_padding);
		t.setDuration(2500);
		t.setStartOffset(1500);
		animationSet.addAnimation(t);
		animationSet.setFillAfter(true);
		huojian.startAnimation(animationSet);

		animationSet = new AnimationSet(true);

		// Grows from 0 to full size in the first second, then alternates between 0.8 and 1. Each
		// leg lasts 1000 ms at offsets 0 to 4000, which fills 5000 ms. The set multiplies its
		// children (pending and finished ones too), so each leg scales relative to the one before:
		// x0.8, then x1.25 back to 1.
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(1000);
		ScaleAnimation scale2 = new ScaleAnimation(1, .8f, 1, .8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale2.setDuration(1000);
		scale2.setStartOffset(1000);
		ScaleAnimation scale3 = new ScaleAnimation(1, 1.25f, 1, 1.25f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale3.setDuration(1000);
		scale3.setStartOffset(2000);
		ScaleAnimation scale4 = new ScaleAnimation(1, .8f, 1, .8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale4.setDuration(1000);
		scale4.setStartOffset(3000);
		ScaleAnimation scale5 = new ScaleAnimation(1, 1.25f, 1, 1.25f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale5.setDuration(1000);
		scale5.setStartOffset(4000);

		animationSet.addAnimation(scale);
		animationSet.addAnimation(scale2);
		animationSet.addAnimation(scale3);
		animationSet.addAnimation(scale4);
		animationSet.addAnimation(scale5);
		animationSet.setFillAfter(true);

		taoxinOne.startAnimation(animationSet);

		float input_panel_image_margin_top = getActivity().getResources().getDimension(R.dimen.input_panel_image_margin_top);
		// Unlike the moves above, this one starts displaced input_panel_image_margin_top to the
		// right and slides back to its layout position over 5000 ms.
		t = new TranslateAnimation(input_panel_image_margin_top, 0, 0, 0.0f);
		t.setDuration(5000);
		t.setFillAfter(true);
		huochairenOneTwo.startAnimation(t);

		float dialog_padding_vertical = getActivity().getResources().getDimension(R.dimen.dialog_padding_vertical);
		float first_load_button_bottom = getActivity().getResources().getDimension(R.dimen.first_load_button_bottom);

		animationSet = new AnimationSet(true);

		// Leg one (0-3000 ms) takes x from 0 to dialog_padding_vertical and y from twice
		// first_load_button_bottom to once. Leg two (3000-5000 ms) takes x back to 0 and y to 0.
		// Like the scale legs, both are composed at every moment, so their offsets add.
		t = new TranslateAnimation(0, dialog_padding_vertical, first_load_button_bottom * 2f, first_load_button_bottom);
		t.setDuration(3000);
		animationSet.addAnimation(t);

		t = new TranslateAnimation(dialog_padding_vertical, 0, first_load_button_bottom, 0);
		t.setDuration(2000);
		t.setStartOffset(3000);
		animationSet.addAnimation(t);
		animationSet.setFillAfter(true);

		huochairenOneOne.startAnimation(animationSet);

	}

	@Override
	public void loadContent() {
		// Once cleared, the fillAfter end states no longer apply, so the views draw at their
		// layout position and alpha.
		animating = false;
		yuanpanTwo.clearAnimation();
		taoxin.clearAnimation();
		huochairen.clearAnimation();
		yunOneTwo.clearAnimation();
		yunOneThree.clearAnimation();
		yunOneOne.clearAnimation();
		huojian.clearAnimation();
		taoxinOne.clearAnimation();
		huochairenOneTwo.clearAnimation();
		huochairenOneOne.clearAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_boot_page_one, null);

		yuanpanTwo = (ImageView) rootView.findViewById(R.id.yuanpan_two);
		taoxin = (ImageView) rootView.findViewById(R.id.taoxin);
		huochairen = (ImageView) rootView.findViewById(R.id.huochairen);
		yunOneTwo = (ImageView) rootView.findViewById(R.id.yun_one_two);
		yunOneThree = (ImageView) rootView.findViewById(R.id.yun_one_three);
		yunOneOne = (ImageView) rootView.findViewById(R.id.yun_one_one);
		huojian = (ImageView) rootView.findViewById(R.id.huojian);
		taoxinOne = (ImageView) rootView.findViewById(R.id.taoxin_one);
		huochairenOneTwo = (ImageView) rootView.findViewById(R.id.huochairen_one_two);
		huochairenOneOne = (ImageView) rootView.findViewById(R.id.huochairen_one_one);

		// The views are not attached yet; each animation's clock starts on the view's first drawn
		// frame, so the timings count from when the page is first drawn.
		renderPage();


		return rootView;
	}
}
