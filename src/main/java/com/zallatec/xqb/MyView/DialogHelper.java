/*
 * Builds and shows modal alert dialogs with the app logo, a title and a message, and sends button
 * presses to the DialogClickListener given at construction. Each show method hands its View
 * argument unchanged to the listener, so one listener can tell which control opened the dialog.
 * The dialogs are non-cancelable, so only a button closes them.
 */
package com.zallatec.xqb.MyView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zallatec.xqb.R;
import com.zallatec.xqb.listener.DialogClickListener;

public class DialogHelper {
	DialogClickListener callback;
	private Context context;

	/**
	 * Field initializers run before this body, so the built-in label defaults are always replaced
	 * by the string resources here.
	 */
	public DialogHelper(Context context, DialogClickListener callback) {
		this.context = context;
		this.callback = callback;
		okLabel = context.getResources().getString(R.string.ok);
		cancelLabel = context.getResources().getString(R.string.cancel);
	}

	private String okLabel = "确定";
	private String cancelLabel = "取消";

	public Dialog showOkDialog(String msg, String title, final View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.logo);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onDialogClickOK(view);
			}
		});
		builder.setCancelable(false);
		// show() both creates and displays the dialog; the returned Dialog lets the caller close
		// it without a button press.
		return builder.show();
	}

	public Dialog showOkCancelDialog(String msg, String title, final View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.logo);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(cancelLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onDialogClickCancel(view);
			}
		});
		builder.setNegativeButton(okLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onDialogClickOK(view);
			}
		});
		builder.setCancelable(false);
		return builder.show();
	}
}
