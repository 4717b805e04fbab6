/*
 * Animates the last boot page: three views fade in at staggered speeds, one view rises into place
 * and on upward while fading out, and three more fade in one by one and out together in a loop.
 * renderPage starts everything. The loop runs through fadeInFinishViews and fadeOutFinishViews
 * calling each other from animation end callbacks, gated by the animating flag. loadContent clears
 * that flag before clearing the animations. The finish view opens MainActivity and closes the host
 * activity.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zallatec.xqb.R;

public class BootPageThreeFragment extends BaseHtmlFragment {

	public BootPageThreeFragment() {

	}

	private ImageView yunThreeFour;
	private ImageView yunThreeThree;
	private ImageView yunThreeTwo;
	private ImageView yunThreeOne;
	private ImageView finishButton;
	private ImageView finishThree;
	private ImageView finishTwo;
	private ImageView finishOne;

	private boolean animating;
	AlphaAnimation endAlphaAnimation;

	AnimationSet slideSet = null;
	private void startSlideSet() {
		if (slideSet != null) {
			slideSet = null;
		}
		// A fresh set is built on each call. By 1000 ms the view has risen from
		// first_load_button_bottom below its place into place while fading in; by 2000 ms it has
		// risen the same distance above while fading out. The pending second-half legs hold their
		// start values, 0 offset and alpha 1, so they leave the first second unchanged.
		slideSet = new AnimationSet(true);


		float first_load_button_bottom = getActivity().getResources().getDimension(R.dimen.first_load_button_bottom);

		TranslateAnimation t = new TranslateAnimation(0, 0, first_load_button_bottom, 0);
		t.setDuration(1000);
		slideSet.addAnimation(t);


		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		slideSet.addAnimation(a);

		t = new TranslateAnimation(0, 0,
				0, -first_load_button_bottom);
		t.setDuration(1000);
		t.setStartOffset(1000);
		slideSet.addAnimation(t);

		endAlphaAnimation = new AlphaAnimation(1, 0);
		endAlphaAnimation.setDuration(1000);
		endAlphaAnimation.setStartOffset(1000);
		slideSet.addAnimation(endAlphaAnimation);
		slideSet.setFillBefore(true);

		yunThreeThree.startAnimation(slideSet);

	}
	@Override
	public void renderPage() {
		animating = true;

		// Separate fades of 1000, 1500 and 2000 ms start together, so the three views finish
		// appearing one after another.
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillBefore(true);
		yunThreeFour.startAnimation(a);

		a = new AlphaAnimation(0, 1);
		a.setDuration(1500);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillBefore(true);
		yunThreeOne.startAnimation(a);

		a = new AlphaAnimation(0, 1);
		a.setDuration(2000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillBefore(true);
		yunThreeTwo.startAnimation(a);

		startSlideSet();

		fadeInFinishViews();

	}

	/**
	 * Fades finishOne, finishTwo and finishThree in one at a time, each starting when the previous
	 * one ends. After 3000 ms it hands off to fadeOutFinishViews, and together they form a cycle
	 * of about 4000 ms, which stops once loadContent has cleared the page.
	 */
	private void fadeInFinishViews() {
		if (!animating) return;
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(1000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillBefore(true);
		finishOne.startAnimation(a);
		// The listener is set after startAnimation; the animation only begins on the next drawn
		// frame, so its end still reaches this listener.
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation a = new AlphaAnimation(0, 1);
				a.setDuration(1000);
				a.setRepeatMode(Animation.REVERSE);
				a.setFillBefore(true);
				finishTwo.startAnimation(a);
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						AlphaAnimation a = new AlphaAnimation(0, 1);
						a.setDuration(1000);
						a.setRepeatMode(Animation.REVERSE);
						a.setFillBefore(true);
						finishThree.startAnimation(a);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								fadeOutFinishViews();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private void fadeOutFinishViews() {
		if (!animating) return;

		// All three fade out together over 1000 ms and stay hidden through fillAfter until the
		// next fade-in replaces their animation.
		AlphaAnimation a = new AlphaAnimation(1, 0);
		a.setDuration(1000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillAfter(true);
		finishThree.startAnimation(a);

		a = new AlphaAnimation(1, 0);
		a.setDuration(1000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillAfter(true);
		finishTwo.startAnimation(a);

		a = new AlphaAnimation(1, 0);
		a.setDuration(1000);
		a.setRepeatMode(Animation.REVERSE);
		a.setFillAfter(true);
		finishOne.startAnimation(a);

		// Only finishOne gets a listener: the three fade-outs start together with equal durations,
		// so its end marks the end of the step.
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeInFinishViews();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	@Override
	public void loadContent() {
		// Cleared before the animations: clearing a running animation reports its end to its
		// listener, and with the flag false fadeInFinishViews and fadeOutFinishViews return
		// without starting another step.
		animating = false;
		yunThreeOne.clearAnimation();
		yunThreeFour.clearAnimation();
		yunThreeTwo.clearAnimation();
		yunThreeThree.clearAnimation();

		finishThree.clearAnimation();
		finishTwo.clearAnimation();
		finishOne.clearAnimation();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_boot_page_three, null);
		yunThreeFour = (ImageView) rootView.findViewById(R.id.yun_three_four);
		yunThreeThree = (ImageView) rootView.findViewById(R.id.yun_three_three);
		yunThreeTwo = (ImageView) rootView.findViewById(R.id.yun_three_two);
		yunThreeOne = (ImageView) rootView.findViewById(R.id.yun_three_one);
		finishButton = (ImageView) rootView.findViewById(R.id.finish);
		finishThree = (ImageView) rootView.findViewById(R.id.finish_three);
		finishTwo = (ImageView) rootView.findViewById(R.id.finish_two);
		finishOne = (ImageView) rootView.findViewById(R.id.finish_one);

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The host activity is finished after MainActivity starts, so Back does not lead
				// to the boot pages again.
				Intent i = new Intent(getActivity(), MainActivity.class);
				startActivity(i);
				getActivity().finish();
			}
		});

		// Starts the animations before the view is attached; each begins on the view's first drawn
		// frame.
		renderPage();
		return rootView;
	}
}
