/*
 * Offers to download the iFlytek speech component. installComponent reads the component URL from
 * SpeechUtility and, if there is one, shows a confirm dialog. Its OK button opens the URL in a
 * browser, and Cancel only dismisses the dialog.
 */
package com.zallatec.xqb.speech.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechUtility;
import com.zallatec.xqb.util.LogUtil2;

/**
 * 本地识别组件：讯飞本地识别需要另装语音组件，未安装时（startListening 返回 21001）由这里引导安装。
 */
public class LocalSpeechHelper {

    private Context context;

    /**
     * The context should be an Activity, because an AlertDialog needs an activity window to show.
     */
    public LocalSpeechHelper(Context context) {
        this.context = context;
    }

    /**
     * 提示安装讯飞语音组件；确认后用浏览器打开组件的下载地址。
     */
    public void installComponent() {
        SpeechUtility utility = SpeechUtility.getUtility();
        // A missing utility or an empty URL ends the method with a log line and no dialog.
        final String url = utility == null ? null : utility.getComponentUrl();
        if (TextUtils.isEmpty(url)) {
            LogUtil2.error("LocalSpeechHelper", "no component url");
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("本地语音识别需要安装语音组件，是否现在下载？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the view intent start even when the stored context is not
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
