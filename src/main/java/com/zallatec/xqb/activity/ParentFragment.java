/*
 * Hosts one of three child pages in fl_tab_container. On first creation, loadFragments builds
 * SetSexFragment, IspaceFragment and PairingFragment and loads one as the root child, chosen by
 * the login token and the stored sex. After a restore, it looks the three up among the existing
 * children instead. onAttach keeps the host as a ParentListener when it implements that interface,
 * onDetach drops it, and the visibility callbacks add only logging.
 */
package com.zallatec.xqb.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallatec.xqb.R;
import com.zallatec.xqb.base.HorizontalFragment;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.xingqubangApp;

public class ParentFragment extends HorizontalFragment {

	private String mParam1;
	private String mParam2;

	View rootView;
	HorizontalFragment homeFragment;
	HorizontalFragment discoverFragment;
	HorizontalFragment mineFragment;
	xingqubangApp app;

	private ParentListener listener;

	@Override
	public void onSupportVisible() {
		super.onSupportVisible();
		LogUtil2.log(getClass().getName() + " onSupportVisible");

	}

	@Override
	public void onLazyInitView(Bundle savedInstanceState) {
		super.onLazyInitView(savedInstanceState);
		LogUtil2.log(getClass().getName() + " fragment event parent onLazyInitView");
	}

	public void loadFragments(Bundle savedInstanceState) {

		// A null bundle marks a fresh creation; otherwise the children come back from saved state.
		if (savedInstanceState == null) {

			homeFragment = new SetSexFragment();
			discoverFragment = new IspaceFragment();
			mineFragment = new PairingFragment();

			// The token is read from the application context, cast to the app's Application class.
			app = (xingqubangApp) getActivity().getApplicationContext();
			String token = app.getToken();

			// With no token, SetSexFragment is always shown and the stored sex is ignored.
			if (null!= token && token.length()>0 ){

				// the stored sex selects the first child page
				switch (PrefsUtil.getInt(_mActivity, IntentKeys.USER_SEX_KEY, 0)) {
					// 1 loads PairingFragment, 2 loads IspaceFragment, and any other value, 0
					// included, loads SetSexFragment.
					case 1:
						loadRootFragment(R.id.fl_tab_container, 0, mineFragment);
						break;
					case 2:
						loadRootFragment(R.id.fl_tab_container, 0, discoverFragment);
						break;
					default:
						loadRootFragment(R.id.fl_tab_container, 0, homeFragment);
						break;
				}

			}else{
				loadRootFragment(R.id.fl_tab_container, 0, homeFragment);
			}


		} else {
			// Restored children are found by class, so no new instances are loaded on top of them.
			homeFragment = findChildFragment(SetSexFragment.class);
			discoverFragment = findChildFragment(IspaceFragment.class);
			mineFragment = findChildFragment(PairingFragment.class);

		}
		LogUtil2.log("loadFragment did");

	}

	@Override
	public void onSupportInvisible() {
		super.onSupportInvisible();
		LogUtil2.log(getClass().getName() + " onSupportInvisible");

	}

	public ParentFragment() {
		// Required empty public constructor
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only logs the flag.
		LogUtil2.log(getClass().getName()+" father's setUserVisibleHint  "+ isVisibleToUser);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, both params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString("param1");
			mParam2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_fragment_wo_space_parent, container, false);
		loadFragments(savedInstanceState);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// listener stays null when the host does not implement ParentListener.
		if (context instanceof ParentListener) {
			listener = (ParentListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Optional listener, picked up when the host context implements it.
	 */
	public interface ParentListener {
	}
}
