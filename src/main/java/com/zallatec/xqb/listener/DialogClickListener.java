/*
 * Callback pair with one method per dialog button, each receiving the clicked view.
 */
package com.zallatec.xqb.listener;

import android.view.View;

/**
 * 对话框按钮点击回调。
 */
public interface DialogClickListener {
    void onDialogClickOK(View v);

    void onDialogClickCancel(View v);
}
