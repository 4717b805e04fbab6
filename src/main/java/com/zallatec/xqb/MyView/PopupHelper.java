/*
 * Shows a centered confirmation popup with a title, a message and OK and Cancel buttons over a
 * caller-supplied RelativeLayout, which it dims with a full-size clickable mask. The popup layout
 * is inflated once and reused, so later show calls only refresh texts and listeners. show first
 * dismisses any visible popup, then adds a new mask and displays the window; dismiss removes that
 * mask from the same layout and closes the window.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.util.LogUtil2;

public class PopupHelper {
	Button okButton, cancelButton;
	TextView messageView,titleView;
	View popupView;
	private PopupWindow popupWindow;
	private RelativeLayout rootLayout;
	private Context context;

	public PopupHelper(Context context) {
		this.context = context;
	}
	/**
	 * Does nothing unless the popup is showing; clearing maskView lets the next show create a
	 * fresh mask.
	 */
	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			maskView.setVisibility(View.INVISIBLE);
			rootLayout.removeView(maskView);
			maskView = null;
			popupWindow.dismiss();
		}
	}
	private String TAG = "PopupWindowUti";
	private TextView maskView=null;

	public void show(String Title, String message, RelativeLayout rlRoot, String TextOK, String TextCancel, View.OnClickListener ClickOK,
					 View.OnClickListener ClickCancel) {

		// A null or empty title or message falls back to a built-in default string.
		if (TextUtils.isEmpty(Title))
			Title = "提示";

		if (TextUtils.isEmpty(message))
			message = "[消息未设定]";

		if (popupWindow == null) {
			//初始化
			popupView = View.inflate(context, R.layout.popupwindow, null);
			okButton = (Button) popupView.findViewById(R.id.btnok);
			cancelButton = (Button) popupView.findViewById(R.id.btncancel);
			messageView = (TextView) popupView.findViewById(R.id.tvMessage);
			titleView = (TextView) popupView.findViewById(R.id.tvTitle);
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Closing first removes any earlier mask from its own layout, so masks never stack.
		dismiss();
		rootLayout = rlRoot;
		titleView.setText(Title);
		// An empty label keeps the button's current text, which may be the layout default or a
		// label from an earlier call, since the views are reused.
		if (!TextUtils.isEmpty(TextOK))
			okButton.setText(TextOK);
		if (!TextUtils.isEmpty(TextCancel))
			cancelButton.setText(TextCancel);
		messageView.setText(message);
		View.OnClickListener listenerOk = ClickOK;
		// Without a caller listener the button just dismisses; a supplied listener replaces that,
		// so it must call dismiss itself to close the popup.
		if (listenerOk == null) {
			listenerOk = new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			};
		}
		okButton.setOnClickListener(listenerOk);
		View.OnClickListener listenerCancel = ClickCancel;
		if (listenerCancel == null) {
			listenerCancel = new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			};
		}
		cancelButton.setOnClickListener(listenerCancel);

		// Any exception here, such as from a null root layout, is logged and swallowed, so show
		// returns normally without the popup appearing.
		try {
			//显示窗口
			if (popupWindow == null)
				LogUtil2.warn(TAG, "mPop  is NULL");
			if (rootLayout == null)
				LogUtil2.warn(TAG, "rlRoot is null");

			// Semi-transparent overlay that swallows touches behind the popup.
			maskView = new TextView(context);
				maskView.setTextColor(Color.BLUE);
				maskView.setTextSize(20);
				maskView.setGravity(Gravity.CENTER);
				maskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				maskView.setBackgroundColor(Color.parseColor("#86222222"));
				LogUtil2.log(TAG, "popupwindows showed");
				maskView.setClickable(true);
				rootLayout.addView(maskView);
			popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			LogUtil2.log("PopupWindow", "mPop error");
			e.printStackTrace();
		}
	}
}
