/*
 * Single-method callback that receives the index of the clicked menu item.
 */
package com.zallatec.xqb.listener;

/**
 * 菜单项点击回调。
 */
public interface MenuClickListener {
    void onMenuClick(int position);
}
