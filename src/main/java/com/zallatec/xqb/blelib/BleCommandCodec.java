/*
 * Builds the one reply frame sent back to the BLE device and reads the hex-text frames the device
 * reports. handleResponse checks each 13-byte frame's XOR checksum and uses its bytes to update
 * the application's sub-device type and charging flag. When the frame's reply flag allows, it
 * answers with an 8-byte frame built by sendRequest and reports the reading through the callback.
 * findValue, isSuccess, isRejected and getErrorMessage each split the same kind of hex string
 * again and read fixed byte positions. The only state kept between calls is the callback and the
 * latch that limits the exit broadcast.
 */
package com.zallatec.xqb.blelib;

import android.content.Context;
import android.content.Intent;

import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.CommandSender;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.xingqubangApp;

import java.math.BigInteger;
import java.util.List;

/**
 * 蓝牙下位机命令编解码
 */

public class BleCommandCodec {
    /**
     * Receives readings from handleResponse and findValue and texts from getErrorMessage. The
     * constructor stores it without a null check, so a null callback fails on the first report.
     */
    BleCommandCallback callback;

    /**
     * A latch so "com.zallatec.xqb.bleexit" is broadcast once per switch into mode 0 or 1. It is
     * re-armed when any other mode is seen.
     */
    private boolean exitBroadcastPending = true;

    public BleCommandCodec(BleCommandCallback callback) {
        this.callback = callback;

    }

    /**
     * Compared with byte 4 of a frame: isSuccess looks for 1 and isRejected for 2 in 8-byte
     * frames, and getErrorMessage reads byte 5 as an error code only when byte 4 is 1.
     */
    public final byte TYPE_ONE = 1;
    public final byte TYPE_TWO = 2;
    /**
     * The item constants use the same codes that getItemName turns into display text.
     */
    public final int ITEM_BATTERY = 1;// 电量
    public final int ITEM_TEMPERATURE = 2;//温度
    public final int ITEM_STATUS = 3;//状态
    public final int ITEM_STRETCH_SPEED = 4;//伸缩速度
    public final int ITEM_FIRST_VIBRATION_SPEED = 5;//第一震动速度
    public final int ITEM_SECOND_VIBRATION_SPEED = 6;// 第二震动速度
    public final int ITEM_COMBINATION_ENABLED = 7;//组合模式是否启用

    /**
     * Maps an item code to its display name. Code 0, and any code outside 1 to 10, gives an empty
     * string, and codes 8 and 9 give the same text.
     */
    public static String getItemName(int code) {
        String itemName = "";
        switch (code) {
            case 0:
                break;
            case 1:
                itemName = "电量";
                break;
            case 2:
                itemName = "温度";
                break;
            case 3:
                itemName = "状态";
                break;
            case 4:
                itemName = "伸缩速度";
                break;
            case 5:
                itemName = "第一震动速度";
                break;
            case 6:
                itemName = "第二震动速度";
                break;
            case 7:
                itemName = "组合模式是否启用";
                break;
            case 8:
                itemName = "组合模式数量";
                break;
            case 9:
                itemName = "组合模式数量";
                break;
            case 10:
                itemName = "组合模式ID,分报数";
                break;
        }
        return itemName;
    }

    /**
     * Builds the 8-byte reply frame: the head, the frame-end constant, three fixed bytes 1, 0, 1,
     * the normalized type, a checksum and the tail, then sends it with sendData(1, ...). The
     * context argument is not read.
     */
    private void sendRequest(Context context, byte type, BluetoothLeService bluetoothLeService) {
        byte[] result = new byte[8];
        result[0] = NetConfig.FRAME_HEAD;
        result[1] = NetConfig.FRAME_END;
        result[2] = 1;
        result[3] = 0;
        result[4] = 1;
        result[5] = normalizeByte(type);
        // The checksum starts from byte 1 and XORs in bytes 2 to 5. For type 3 those bytes are 1,
        // 0, 1, 3, whose XOR is 3, so byte 6 becomes byte 1 XOR 3.
        result[6] = result[1];
        // 校验位：result[1]..result[5] 异或
        for (int i = 2; i < 6; i++) {
            result[6] = HexUtils.xor(result[6], result[i]);
        }
        result[7] = NetConfig.FRAME_TAIL;
        // With a null service the frame is dropped with no error report.
        if (bluetoothLeService == null || result == null || result.length <= 0) {
            return;
        } else {
            bluetoothLeService.sendData(1, result);
        }
    }
    /**
     * Returns -4, -3, -2 and 1 to 13 unchanged and turns every other value into 0. For example, -1
     * and 0x7f both become 0, so the reply frame then carries 0 as its type.
     */
    public byte normalizeByte(byte b) {
        byte result = 0;
        switch (b) {
            case -4:
               result = -4;
                break;
            case -3:
                result = -3;
                break;
            case -2:
                result = -2;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
            case 4:
               result = 4;
                break;
            case 5:
                result = 5;
               break;
            case 6:
               result = 6;
               break;
            case 7:
               result = 7;
               break;
            case 8:
               result = 8;
               break;
            case 9:
               result = 9;
               break;
            case 10:
                result = 10;
                break;
            case 11:
                result = 11;
                break;
            case 12:
                result = 12;
                break;
            case 13:
                result = 13;
               break;
        }
        return result;
    }

    /**
     * Returns -1 at once for the text "01", and -1 if a checked frame parses again shorter than 13
     * bytes. Otherwise it returns the signed byte 6 of the last accepted frame whose byte 1 is
     * 0xfe, or 0 when no frame qualifies. The context must be the xingqubangApp instance, since it
     * is cast to that type whenever such a frame arrives.
     */
    public int handleResponse(Context context, String hexString, BluetoothLeService bluetoothLeService) {
        int itemValue = 0;
        if (hexString.equals("01")) {
            itemValue = -1;
            return itemValue;
        }
        List<String> list = HexUtils.splitFrames(hexString.toLowerCase());
        for (int x = 0; x < list.size(); x++) {
            byte[] slice = HexUtils.hexToBytes(list.get(x));
            // Only frames of exactly 13 bytes go on to the checksum; shorter, longer or unparsable
            // ones are skipped without any error.
            if (slice == null || slice.length <= 0 || slice.length != 13)
                continue;
            // The checksum is the XOR of bytes 1 to 10, starting from byte 1, and must equal byte
            // 11; byte 12 is outside it. A mismatch skips the frame.
            byte checksum = slice[1];
            for (int i = 2; i < slice.length - 2; i++) {
                checksum = HexUtils.xor(checksum,slice[i]);
            }
            if (slice[slice.length - 2] != checksum) continue;
            if (list != null && list.size() > 0) {
                // Whole list entries are compared here, not single bytes. An entry at index 1 to
                // size-3 that is exactly "7d" or "02" is replaced by "7e", and with fewer than
                // four entries the loop does not run.
                for (int y = 1; y < list.size() - 2; y++) {
                    if (list.get(y).equals("7d") || list.get(y).equals("02")) {
                        list.set(y, "7e");
                    }
                }
            }
            // Only frame x, whose checksum was just checked, is acted on.
            for (int z = x; z <= x; z++) {
                byte[] sectionHexBytes = HexUtils.hexToBytes(list.get(z));
                // A short frame here ends the whole method with -1, so later frames in the same
                // string are not processed.
                if (sectionHexBytes == null || sectionHexBytes != null && sectionHexBytes.length > 0 && sectionHexBytes.length < 13) {
                    return -1;
                }

                if (sectionHexBytes.length == 13){
                    if (sectionHexBytes[1] == (byte) 0xfe) {
                        // Byte 4 is acted on only when it differs from the app's sub-device type. The
                        // value 0 or 1 resets that type to 0; any other value is recorded and the
                        // heartbeat is resent.
                        byte integrationMode = sectionHexBytes[4];

                        if (integrationMode != ((xingqubangApp)context).getSubDeviceType()) {
                            // Modes 0 and 1 both store 0. A later frame with mode 1 differs from
                            // the stored 0 and comes back into this branch each time, and the
                            // latch keeps the broadcast to one.
                            if (integrationMode == 0 || integrationMode == 1) {
                                ((xingqubangApp)context).setSubDeviceType(0);

                                // The exit broadcast needs PlayByVoiceActivity on top and the
                                // latch armed. If that activity is not on top, the latch stays
                                // armed for a later frame.
                                if (ActivityUtil.isTopActivity("com.zallatec.xqb","com.zallatec.xqb.activity.PlayByVoiceActivity",context) && exitBroadcastPending){
                                    Intent intent = new Intent("com.zallatec.xqb.bleexit");
                                    context.sendBroadcast(intent);
                                    exitBroadcastPending = false;
                                }

                            } else {
                                // Re-arms the latch so the next return to mode 0 or 1 can
                                // broadcast again.
                                exitBroadcastPending = true;
                                // A last sub-device type of -1 means none has been seen yet, so it is
                                // set without a broadcast. A later change broadcasts
                                // "subdeviceischange" only while ILikeSchemeActivity is on top.
                                if (((xingqubangApp)context).getLastSubDeviceType() == -1) {
                                    ((xingqubangApp)context).setLastSubDeviceType(integrationMode);
                                    ((xingqubangApp)context).setSubDeviceType(integrationMode);

                                } else if (((xingqubangApp)context).getLastSubDeviceType() != integrationMode) {
                                    ((xingqubangApp)context).setLastSubDeviceType(integrationMode);
                                    ((xingqubangApp)context).setSubDeviceType(integrationMode);

                                   if (ActivityUtil.isTopActivity("com.zallatec.xqb","com.zallatec.xqb.activity.ILikeSchemeActivity",context)) {
                                       Intent intent = new Intent("com.zallatec.xqb.subdeviceischange");
                                       context.sendBroadcast(intent);
                               }
                                } else {
                                    ((xingqubangApp)context).setSubDeviceType(integrationMode);
                                }
                                // When a heartbeat is stored, it is sent after every change to a
                                // type other than 0 or 1. On failure it is logged and sent once
                                // more, and the result of that retry is ignored.
                                if (((xingqubangApp)context).getHeartbeat() != null) {
                                    if (CommandSender.sendDevice(((xingqubangApp)context), ((xingqubangApp)context).getHeartbeat(),context,"0")) {
                                        LogUtil2.info("MainActivity", "send sendDevice 发送终端成功");
                                    } else {
                                        LogUtil2.info("MainActivity", "send sendDevice发送终端失败");
                                        CommandSender.sendDevice(((xingqubangApp)context), ((xingqubangApp)context).getHeartbeat(),context,"0");
                                    }
                                }
                            }
                        }
                        byte mode = sectionHexBytes[5];
                        // The last binary digit is the low bit even for negative bytes. For
                        // example, 5 gives "101" and -3 gives "-11", so both set charging to
                        // true, while 0 gives "0".
                        String newmode = new BigInteger(mode + "").toString(2);
                        String lastmode = newmode.substring(newmode.length() - 1);
                        if (lastmode.equals("1") ) {
                            ((xingqubangApp)context).setCharging(true);
                        }else {
                            ((xingqubangApp)context).setCharging(false);
                        }
                        // Byte 6 is sign-extended, so a raw 0xc8 gives -56.
                        itemValue = sectionHexBytes[6];
                        byte replyFlag = sectionHexBytes[10];
                        String bit = new BigInteger(replyFlag + "").toString(2);
                        String endBit = bit.substring((bit.length()) - 1);
                        if (!endBit.equals("1")) {// 最低位不为1时回复设备
                            // Byte 10 uses the same low-bit test as byte 5. The reply echoes byte
                            // 5, which normalizeByte may turn into 0. The callback gets type 1
                            // with the binary text of byte 5 as key, for example "101" for 5.
                            sendRequest(context, sectionHexBytes[5], bluetoothLeService);
                            callback.onDeviceData(1,"" + newmode,itemValue);
                        }
                    }
            }     }
        }

        return itemValue;
    }


    /**
     * Returns byte 6 of the last frame whose byte 5 equals model, or -1 if none matches. It stops
     * with -1 at the first frame that will not parse or has 1 to 10 bytes, dropping any earlier
     * match. The callback fires once per frame with model as type, the name of that frame's own
     * item code, and the value found so far, so a frame that does not match still reports the
     * earlier value or -1.
     */
    public  int findValue(String hexString, int model) {
        List<String> list = HexUtils.splitFrames(hexString.toLowerCase());
        int itemValue = -1;
        for (int x = 0; x < list.size(); x++) {
            byte[] sectionHexBytes = HexUtils.hexToBytes(list.get(x));
            if (sectionHexBytes == null || sectionHexBytes != null && sectionHexBytes.length > 0 && sectionHexBytes.length < 11) {
                itemValue = -1;
                break;
            }
            byte itemCode = sectionHexBytes[5];

            if (itemCode == model) {
                itemValue = sectionHexBytes[6];
            }
            callback.onDeviceData(model, getItemName(itemCode), itemValue);
        }
        return itemValue;
    }

    /**
     * True when any frame is exactly 8 bytes long with byte 4 equal to 1. Frames of other lengths
     * are ignored, and a string with no frames gives false.
     */
    public boolean isSuccess(String hexString) {
        List<String> list = HexUtils.splitFrames(hexString.toLowerCase());
        boolean value = false;
        for (int x = 0; x < list.size(); x++) {
            byte[] sectionHexBytes = HexUtils.hexToBytes(list.get(x));
            if (sectionHexBytes != null && sectionHexBytes.length == 8 && sectionHexBytes[4] == TYPE_ONE) {
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * Same scan as isSuccess, but looking for byte 4 equal to 2.
     */
    public boolean isRejected(String hexString) {
        List<String> list = HexUtils.splitFrames(hexString.toLowerCase());
        boolean value = false;
        for (int x = 0; x < list.size(); x++) {
            byte[] sectionHexBytes = HexUtils.hexToBytes(list.get(x));
            if (sectionHexBytes != null && sectionHexBytes.length == 8 && sectionHexBytes[4] == TYPE_TWO) {
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * Frames of 4 bytes or fewer are skipped. Returns null as soon as a longer frame has byte 4
     * other than 1, even after earlier messages. For each accepted frame, byte 5 picks the text
     * and the callback is told. Codes 0, 6 and any unlisted code keep the previous text, so frames
     * with codes 3 then 6 report "参数错误" both times and return it. With no accepted frame the
     * result is an empty string.
     */
    public String getErrorMessage(String hexString) {
        String errorString = "";
        List<String> list = HexUtils.splitFrames(hexString.toLowerCase());
        for (int x = 0; x < list.size(); x++) {
            byte[] sectionHexBytes = HexUtils.hexToBytes(list.get(x));
            if (sectionHexBytes.length > 4) {
                if (sectionHexBytes[4] == TYPE_ONE) {  //拒绝
                    byte value = sectionHexBytes[5];
                    String errorPrefix = errorString;
                    switch (value) {
                        case 0:
                            break;
                        case 1:
                            errorPrefix = "校验码错误";
                            break;
                        case 2:
                            errorPrefix = "未定义的命令";
                            break;
                        case 3:
                            errorPrefix = "参数错误";
                            break;
                        case 4:
                            errorPrefix = "转义错误";
                            break;
                        case 5:
                            errorPrefix = "命令长度错误";
                            break;
                        case 6:
                            break;
                        case (byte)0x7:
                            errorPrefix = "超过最大长度";
                            break;
                        case (byte)0x8:
                            errorPrefix = "包或包序错误";
                            break;
                        case (byte)0x9:
                            errorPrefix = "蓝牙pin码长度错误";
                            break;
                        case (byte)0xa:
                            errorPrefix = "蓝牙名称长度不符";
                           break;
                        case (byte)0xb:
                            errorPrefix = "专有应答项未定义";
                            break;
                        case (byte)0xc:
                          errorPrefix = "最长时间100min";
                            break;
                        case (byte)0xd:
                            errorPrefix = "调用的特殊模式号不存在";
                            break;
                        // Codes 0xfc to 0xfe are compared as the signed bytes -4, -3 and -2, the
                        // same negative values that normalizeByte keeps.
                        case (byte) 0xfc:
                            errorPrefix = "子设备不符，不支持该命令";
                            break;
                        case (byte) 0xfd:
                            errorPrefix = "低电量，不支持继续工作";
                            break;
                        case (byte) 0xfe:
                            errorPrefix = "设备处于充电状态，不能同时动作";
                            break;
                    }
                    errorString = errorPrefix;
                    callback.onErrorMessage(errorPrefix);
                } else {
                    return null;
                }
            }
        }
        return errorString;
    }
}
