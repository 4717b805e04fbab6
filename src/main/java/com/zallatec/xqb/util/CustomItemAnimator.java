/*
 * Configures DefaultItemAnimator timings: adds and removes run 300 ms, while moves and changes run
 * a shorter 200 ms.
 */
package com.zallatec.xqb.util;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * 列表条目动画：增删时淡入淡出，移动 / 变化动画时长稍短一些。
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    public CustomItemAnimator() {
        setAddDuration(300);
        setRemoveDuration(300);
        setMoveDuration(200);
        setChangeDuration(200);
    }
}
