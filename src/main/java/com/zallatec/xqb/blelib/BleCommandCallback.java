/*
 * Lets the command codec hand decoded device readings and error texts back to whoever created it.
 */
package com.zallatec.xqb.blelib;

/**
 * 蓝牙下位机命令编解码回调类
 */

public interface BleCommandCallback {
    void onDeviceData(int type, String key, int value);
    void onErrorMessage(String message);
}
