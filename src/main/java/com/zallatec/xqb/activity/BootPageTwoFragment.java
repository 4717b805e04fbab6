/*
 * Plays a one-shot intro animation of about five seconds on the second boot page. onCreateView
 * finds nine image views and calls renderPage at once. renderPage fades five of them in at set
 * delays, slides three by amounts derived from the screen width, and moves one through four timed
 * legs, each holding its end state via fillAfter. loadContent clears five of the views.
 */
package com.zallatec.xqb.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zallatec.xqb.R;

public class BootPageTwoFragment extends BaseHtmlFragment {

	private ImageView yunOneTwo;
	private ImageView yunOneThree;
	private ImageView yunOneOne;
	private ImageView huochairenTwoOne;
	private ImageView shuTwoOne;
	private ImageView shuTwoTwo;
	private ImageView taoxinTwoTwo;
	private ImageView taoxinTwoThree;
	private ImageView luTwo;

	private boolean animating;

	public BootPageTwoFragment() {

	}

	@Override
	public void renderPage() {
		animating = true;

		// shuTwoOne and shuTwoTwo share this one animation and fade in together from 2000 to 3000
		// ms.
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		a.setStartOffset(2000);
		a.setFillAfter(true);
		shuTwoOne.startAnimation(a);
		shuTwoTwo.startAnimation(a);

		a = new AlphaAnimation(0, 1);
		// A 10 ms fade at 5000 ms makes luTwo appear almost at once as the longer moves finish.
		a.setDuration(10);
		a.setStartOffset(5000);
		a.setFillAfter(true);
		luTwo.startAnimation(a);

		a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		a.setStartOffset(3000);
		a.setFillAfter(true);
		taoxinTwoTwo.startAnimation(a);
		taoxinTwoThree.startAnimation(a);

		float move_yun_two = getActivity().getResources().getDimension(R.dimen.move_yun_two);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// Starts move_yun_two - screenWidth to the left, for example -880 px with a 1080 px screen
		// and a 200 px dimension, and slides back to 0 over 5000 ms.
		TranslateAnimation t = new TranslateAnimation(move_yun_two - screenWidth, 0, 0, 0);
		t.setDuration(5000);
		t.setFillAfter(true);
		yunOneTwo.startAnimation(t);


		float move_yun_one_right = getActivity().getResources().getDimension(R.dimen.move_yun_one_right);
		AnimationSet animationSet = new AnimationSet(true);
		t = new TranslateAnimation(0, screenWidth - move_yun_one_right, 0, 0);
		t.setDuration(5000);
		animationSet.addAnimation(t);
		animationSet.setFillAfter(true);
		yunOneOne.startAnimation(animationSet);

		float mask_bubble_width = getActivity().getResources().getDimension(R.dimen.mask_bubble_width);
		// Starts offset right by screenWidth - mask_bubble_width and returns to its layout
		// position.
		t = new TranslateAnimation(screenWidth - mask_bubble_width, 0, 0, 0);
		t.setDuration(5000);
		t.setFillAfter(true);
		yunOneThree.startAnimation(t);


		float move_amount = getActivity().getResources().getDimension(R.dimen.dialog_padding_vertical);
		// Read from first_load_button_bottom; the legs below use multiples of it.
		float input_panel_image_margin_top = getActivity().getResources().getDimension(R.dimen.first_load_button_bottom);


		animationSet = new AnimationSet(true);

		// Four back-to-back legs at 0-2000, 2000-3000, 3000-4000 and 4000-5000 ms. Their y ranges
		// step down from 4x to 3x, 2x, 1x and 0x of that value, while x swings out to move_amount
		// and back on alternate legs.
		t = new TranslateAnimation(0, move_amount, input_panel_image_margin_top * 4f, input_panel_image_margin_top * 3f);
		t.setDuration(2000);
		animationSet.addAnimation(t);

		t = new TranslateAnimation(move_amount, 0, input_panel_image_margin_top * 3f, input_panel_image_margin_top * 2f);
		t.setDuration(1000);
		t.setStartOffset(2000);
		animationSet.addAnimation(t);



		t = new TranslateAnimation(0, move_amount, input_panel_image_margin_top * 2f, input_panel_image_margin_top );
		t.setDuration(1000);
		t.setStartOffset(3000);
		animationSet.addAnimation(t);

		t = new TranslateAnimation(move_amount, 0, input_panel_image_margin_top, 0 );
		t.setDuration(1000);
		t.setStartOffset(4000);
		animationSet.addAnimation(t);


		animationSet.setFillAfter(true);
		huochairenTwoOne.startAnimation(animationSet);



	}

	@Override
	public void loadContent() {
		// Clearing drops the fillAfter end state, so these five views draw at their layout
		// position again.
		animating = false;

		yunOneTwo.clearAnimation();
		yunOneThree.clearAnimation();
		yunOneOne.clearAnimation();
		huochairenTwoOne.clearAnimation();
		luTwo.clearAnimation();


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		//Layout inflation
		View rootView = inflater.inflate(R.layout.fragment_boot_page_two, null);
		yunOneTwo = (ImageView) rootView.findViewById(R.id.yun_one_two);
		yunOneThree = (ImageView) rootView.findViewById(R.id.yun_one_three);
		yunOneOne = (ImageView) rootView.findViewById(R.id.yun_one_one);
		shuTwoOne = (ImageView) rootView.findViewById(R.id.shu_two_one);
		shuTwoTwo = (ImageView) rootView.findViewById(R.id.shu_two_two);
		taoxinTwoTwo = (ImageView) rootView.findViewById(R.id.taoxin_two_two);
		taoxinTwoThree = (ImageView) rootView.findViewById(R.id.taoxin_two_three);
		huochairenTwoOne = (ImageView) rootView.findViewById(R.id.huochairen_two_one);
		luTwo = (ImageView) rootView.findViewById(R.id.lu_two);


		renderPage();
		return rootView;
	}
}
