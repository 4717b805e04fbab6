/*
 * A relay activity with no UI. start packs the peer account, call type and source into an intent.
 * onCreate reads them back and logs them, opens CallChatActivity with the account when one is
 * present, and always finishes itself. The call type and source reach only the log.
 */
package com.zallatec.xqb.nim.avchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zallatec.xqb.activity.CallChatActivity;
import com.zallatec.xqb.util.LogUtil2;

/**
 * 音视频通话入口：start() 打开本页，本页把呼叫交给应用自己的呼出页面 CallChatActivity
 * （语音呼叫）后关闭。
 * The peer's member id is not known here, so selected_pair_id is "0", which the long connection
 * reads as "my current partner".
 */
public class AVChatActivity extends Activity {

    private static final String TAG = "AVChatActivity";

    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_CALL_TYPE = "call_type";
    private static final String KEY_SOURCE = "source";

    /**
     * @param account  对方的云信账号 accid
     * @param callType 1 语音（AVChatType.AUDIO）
     * @param source   呼叫来源（只记日志）
     */
    public static void start(Context context, String account, int callType, int source) {
        Intent intent = new Intent(context, AVChatActivity.class);
        intent.putExtra(KEY_ACCOUNT, account);
        intent.putExtra(KEY_CALL_TYPE, callType);
        intent.putExtra(KEY_SOURCE, source);
        // Starting an activity from a context that is not an Activity, such as the application
        // context or a service, needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(KEY_ACCOUNT);
        // When the extras are missing, the call type falls back to 1 and the source to 0.
        int callType = getIntent().getIntExtra(KEY_CALL_TYPE, 1);
        int source = getIntent().getIntExtra(KEY_SOURCE, 0);
        LogUtil2.debug(TAG, "call " + account + " type " + callType + " source " + source);

        // A null or empty account opens nothing, and the activity still finishes.
        if (account != null && account.length() > 0) {
            Intent call = new Intent(this, CallChatActivity.class);
            call.putExtra("accid", account);
            // The nickname extra gets the account id, because no display name is available here.
            call.putExtra("nickname", account);
            call.putExtra("selected_pair_id", "0");
            startActivity(call);
        }
        // Finishing right away keeps this relay out of the back stack, so pressing Back on the
        // call page does not return to it.
        finish();
    }
}
