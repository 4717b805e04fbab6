/*
 * Builds byte frames for a BLE device, sends them in 20-byte writes, decodes them back into
 * margins, and uploads user models to a server. Voice commands change two static levels (speed and
 * stroke) that sendSingleFrame or sendVoiceFrame place into three six-byte margin slots, chosen by
 * the app's sub-device type. buildCommandFrame wraps those slots with a head, type bytes, an XOR
 * check byte and a tail, and sendChunked splits the result for the link. sendCommandBatch replays
 * a model's nodes, whose names hold hex frames, and pauses for their accumulated run time every 15
 * items when the model has more than 15 nodes. The levels and stopRequested are static and shared
 * by all callers, while uploadModel needs an instance whose listener receives its result.
 */
package com.zallatec.xqb.blelib;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.callback.ActionCallback;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.model.Node;
import com.zallatec.voice.nim.command.SpeechCommandMapper;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Apart from the listener and uploadModel, every member is static, so the BLE helpers can be
 * called without an instance.
 */
public class BleCommandSender {


    /**
     * 0x7e is the first byte of every frame built here, including the fixed stop frame.
     */
    private static byte frameHead = 0x7e;
    private static byte frameTail = 0x7e;
    private static byte speedFrameType = 0x03;
    private static byte stockFrameType = 0x04;
    /**
     * Written at byte 1 of every frame from buildCommandFrame, and it is the first byte folded
     * into the XOR check.
     */
    private static byte commandType = 0x07;

    /**
     * Largest single write passed to sendData; sendChunked sends frames of this length or longer
     * as pieces of at most this many bytes.
     */
    static int maxPacketSize = 20;

    /**
     * In this class it is read only between items of a batch with more than 15 nodes, where it
     * ends the replay early.
     */
    public static boolean stopRequested = false;
    /**
     * Shared by every caller: voice branches change these levels, sendCommandBatch resets them to
     * 0, and the frame builders read them into the margin slots.
     */
    static int speedLevel = 0;
    static int stockLevel = 0;
    /**
     * Add and subtract commands move a level by this amount before clamping it to the range 0 to
     * 100.
     */
    static int levelStep = 10;

    /**
     * uploadModel reports "ok", "error", "more" or "exit" through this callback, so an instance
     * made with the no-argument constructor has no receiver for those results.
     */
    private ActionCallback listener;

    public BleCommandSender() {
    }

    public BleCommandSender(ActionCallback listener) {
        this.listener = listener;
    }


    /**
     * Applies one voice command to the shared levels and sends it. Single-frame branches return
     * the built Node. Unknown, null and empty commands return null.
     */
    public static Node sendSpeedCommand(BluetoothLeService bluetoothLeService, Context context, String speedCommandStr, int flag, int retryCommandIdType) {
        LogUtil2.debug("","send to blecommand:"+speedCommandStr);
        // The context is cast directly, so it must itself be the application object; an activity
        // context would throw ClassCastException here.
        xingqubangApp _app = (xingqubangApp)context;
        if(_app.getSubDeviceType() == 0 && _app.getSubDeviceType() == 1){
            ToastUtil.show(context.getResources().getString(R.string.link_device_first),context);
            return null;
        }
        // A null or empty command skips every branch and falls through to return null without
        // sending anything.
        if (speedCommandStr != null && speedCommandStr.length()>0) {
            // Each branch first sets the shared levels and then returns at once, so at most one
            // command is applied per call.
            if(speedCommandStr.equals(SpeechCommandMapper.START_EQ)) {
                speedLevel = 30;
                stockLevel = 50;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STRETCH_START)){
                speedLevel = 30;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STRETCH_SPEED_ADD)){
                // Example: speed 30 becomes 40; at speed 100 it becomes 110, is clamped back to
                // 100 and a toast is shown, but the frame is still sent.
                speedLevel+=levelStep;
                if(speedLevel>100){
                    speedLevel = 100;
                    ToastUtil.show(context.getResources().getString(R.string.fast_speed_already), context);
                }
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STRETCH_SPEED_SUBTRACT)){
                speedLevel-=levelStep;
                // Subtracting clamps silently at 0, with no toast.
                if(speedLevel<0){
                    speedLevel = 0;
                }
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STRETCH_STOP)){
                speedLevel = 0;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STROKE_START)) {
                stockLevel = 50;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STROKE_STOP)){
                stockLevel = 0;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STROKE_SPEED_ADD)){
                stockLevel+=levelStep;
                if(stockLevel>100){
                    stockLevel = 100;
                    ToastUtil.show(context.getResources().getString(R.string.fast_stock_already), context);
                }
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if(speedCommandStr.equals(SpeechCommandMapper.STROKE_SPEED_SUBTRACT)){
                stockLevel-=levelStep;
                if(stockLevel<0){
                    stockLevel = 0;
                }
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            // Sets both levels to 0, so the device gets a frame with zero speed and zero stroke
            // rather than the fixed stop frame from sendStopCommand.
            if (speedCommandStr.equals(SpeechCommandMapper.STOP_EQ)) {
                speedLevel = 0;
                stockLevel = 0;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }

            if (speedCommandStr.equals(SpeechCommandMapper.SPEED_MIDDLE)) {
                speedLevel = 50;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);

            }


            if (speedCommandStr.equals(SpeechCommandMapper.SPEED_FAST)) {
                speedLevel = 100;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);

            }

            if (speedCommandStr.equals(SpeechCommandMapper.STROKE_MIDDLE)) {
                // Stroke middle is set to 10, while speed middle sets 50.
                stockLevel = 10;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);

            }

            if (speedCommandStr.equals(SpeechCommandMapper.STROKE_FAST)) {
                stockLevel = 100;
                return sendSingleFrame(_app, retryCommandIdType, bluetoothLeService, flag);
            }
        }
        return null;
    }

    /**
     * Reverses buildCommandFrame for a three-margin frame: each six-byte slot holds speed, free
     * time, work time and end state, and each time is read as two big-endian bytes. Input of any
     * length other than 24 bytes returns null.
     */
    public static List<Margin> parseSpeedSteps(String command) {
        byte[] commandbin = HexUtils.hexToBytes(command);
        List<Margin> marginList = new ArrayList<>();
        if (commandbin != null && commandbin.length > 0 && commandbin.length == 24) {

            // Example: slot bytes 1e 00 00 03 e8 01 give Margin(30, 0, 3*256+232 = 1000, 1), the
            // same values sendVoiceFrame encodes.
            Margin margin = new Margin(commandbin[4]&0xff, (commandbin[5]&0xff)*256+(commandbin[6]&0xff), (commandbin[7]&0xff)*256+(commandbin[8]&0xff), commandbin[9]&0xff);
            marginList.add(margin);

            margin = new Margin(commandbin[10]&0xff, (commandbin[11]&0xff)*256+(commandbin[12]&0xff), (commandbin[13]&0xff)*256+(commandbin[14]&0xff), commandbin[15]&0xff);
            marginList.add(margin);

            margin = new Margin(commandbin[16]&0xff, (commandbin[17]&0xff)*256+(commandbin[18]&0xff), (commandbin[19]&0xff)*256+(commandbin[20]&0xff), commandbin[21]&0xff);
            marginList.add(margin);
        } else {
            return null;
        }
        return marginList;
    }


    /**
     * Sends a fixed six-byte frame straight through sendData, with no chunking because it is
     * shorter than 20 bytes; any exception is only logged.
     */
    public static void sendStopCommand(BluetoothLeService bluetoothLeService, Context context) {
        byte[] command = {frameHead, (byte) 0xff, (byte) 0x01, (byte) 0x00, (byte) 0xfe, frameTail};
        try{
            bluetoothLeService.sendData(1, command);
            LogUtil2.log("sendcommand_for_stop"+HexUtils.toHex(command));
        }catch (Exception ex){
            LogUtil2.debug("", "strockSpeedBB:"+ex.getMessage());
        }
    }

    public static void sendCommandBatch(BluetoothLeService bluetoothLeService, Context context, Article2 model) {
        // Resets both voice levels, so a voice command that adds or subtracts after a batch starts
        // again from 0.
        speedLevel = 0;//重置
        stockLevel = 0;//重置

        // Nothing is sent when the model or service is missing, or when the model reports no
        // nodes.
        if (model == null || bluetoothLeService == null || model.getLikeCount() <= 0) {
            return;
        }
        // The node count comes from getLikeCount rather than from the size of the item list. It
        // decides both the re-encoding below and the periodic pauses.
        int totalNum = model.getLikeCount();// 如果节点总数大于15，则再次组合成新的节点
        if (totalNum > 15) {
            // Items with children are re-encoded as type-15 frames whose index byte cycles 0 to
            // 14. Items without children keep their old id and name and do not advance the index.
            int mode = 15;
            int index = 0;
            for (int i = 0; i < model.getItems().size(); i++) {
                List<Margin> listMarginNode = new ArrayList();
                if(model.getItems().get(i) != null && model.getItems().get(i).getChildren()!=null && model.getItems().get(i).getChildren().size()>0){
                    for(int j=0;j<model.getItems().get(i).getChildren().size();j++){
                        listMarginNode.add(model.getItems().get(i).getChildren().get(j));
                    }
                    // Byte 2 is 15 and byte 3 is the cycling index. Example: the 16th item that
                    // has children gets index 0 again.
                    byte[] byteSend = BleCommandSender.buildCommandFrame(15, index, listMarginNode);

                    String sendByte = HexUtils.toFormattedHex(byteSend, "");
                    LogUtil2.debug("recombine; ", "sendcommand" + sendByte);
                    // The new index and hex frame overwrite the item's id and name, so the model
                    // itself is changed and the send loop below reads the new frames.
                    model.getItems().get(i).setId(index);
                    model.getItems().get(i).setName(sendByte);
                    index++;
                    if (index == mode) {
                        index = 0;
                    }
                }
            }
        }


        if(model.getItems()==null || model.getItems().size()<=0){
            return;
        }

        // Total run time of the items sent since the last pause; it is reset after each pause.
        int workingTime = 0;
        int sequence = 0;
        for(int i=0;i<model.getItems().size();i++){
            if(model.getItems().get(i)!=null && model.getItems().get(i).getSize()>=0){
                // The item's size is used only as a sequence number in the log.
                sequence = (int)model.getItems().get(i).getSize();

                if(model.getItems().get(i).getName()!=null && model.getItems().get(i).getName().length()>0 && model.getItems().get(i).getChildren()!=null && model.getItems().get(i).getChildren().size()>0){
                    // An item's duration is the largest free time plus work time among its
                    // children. Example: children (free 2, work 5) and (free 0, work 6) give 7.
                    int nodeDuration = 0;
                    for(int j=0;j<model.getItems().get(i).getChildren().size();j++){
                        int freeTime = model.getItems().get(i).getChildren().get(j).getTop();
                        int marginDuration = model.getItems().get(i).getChildren().get(j).getRight() + freeTime ;
                        if(marginDuration>nodeDuration){
                            nodeDuration = model.getItems().get(i).getChildren().get(j).getTop()+model.getItems().get(i).getChildren().get(j).getRight() ;
                        }
                    }
                    workingTime+=nodeDuration;
                }else{
                    // Items without a name or children are skipped entirely, so a skipped item at
                    // a 15th position also skips that pause.
                    continue;
                }



                // The item's name holds the frame as hex, which is decoded and sent in chunks.
                byte[] commandbin = HexUtils.hexToBytes(model.getItems().get(i).getName());
                sendChunked(commandbin, bluetoothLeService);
                LogUtil2.debug("sendcommand", "发送了第" + sequence + "个包:" + HexUtils.toHex(commandbin));
                try {
                    // Waits 80 ms between item frames; this blocks the calling thread, as do the
                    // longer pauses below.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(totalNum>15){
                    // After every 15th item position, waits for the summed durations, counted in
                    // seconds. Example: a total of 30 gives a sleep of 30000 ms.
                    if((i+1)%15==0) {
                        try {
                            Thread.sleep(workingTime*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        workingTime = 0;
                    }
                    // Checked only in batches of more than 15 nodes, after each item sent.
                    if(stopRequested == true)
                        break;
                }
            }
        }

    }

    /**
     * 根据语音命令调整速度/行程并发送一帧数据
     */
    public static void sendCommand(BluetoothLeService bluetoothLeService, Context context, String command) {
        // Uses getApplicationContext, so any context works here, unlike sendSpeedCommand, which
        // casts the context directly.
        xingqubangApp _app = (xingqubangApp) context.getApplicationContext();

        if(_app.getSubDeviceType() == 0 && _app.getSubDeviceType() == 1){
            ToastUtil.show(context.getResources().getString(R.string.link_device_first), context);
        }

        // Unlike sendSpeedCommand, the branches are separate ifs with no return. Nothing is
        // returned, and the frame always has byte 3 set to 0.
        if (command != null && command.length()>0) {

            if (command.equals(SpeechCommandMapper.START_EQ)) {

                speedLevel = 30;
                stockLevel = 50;
                // sendVoiceFrame sends only when the app holds a Bluetooth service and the
                // sub-device type is 2, 3 or 4.
                sendVoiceFrame(_app, 0, bluetoothLeService,  1);

            }

            if(command.equals(SpeechCommandMapper.STRETCH_START)){
                speedLevel = 30;
           sendVoiceFrame(_app, 0,  bluetoothLeService, 1);
            }

            if(command.equals(SpeechCommandMapper.STRETCH_SPEED_ADD)){
                // The same clamping rule as in sendSpeedCommand applies: add above 100 is capped
                // with a toast, and subtract below 0 is capped silently.
                speedLevel+=levelStep;
                if(speedLevel>100){
                    speedLevel = 100;
                    ToastUtil.show(context.getResources().getString(R.string.fast_speed_already), context);
                }
                sendVoiceFrame(_app, 0, bluetoothLeService,  1);

            }

            if(command.equals(SpeechCommandMapper.STRETCH_SPEED_SUBTRACT)){
                speedLevel-=levelStep;
                if(speedLevel<0){
                    speedLevel = 0;
                }
                sendVoiceFrame(_app, 0, bluetoothLeService,  1);

            }

            if(command.equals(SpeechCommandMapper.STRETCH_STOP)){
                speedLevel = 0;
                sendVoiceFrame(_app, 0, bluetoothLeService, 1);
            }

            if(command.equals(SpeechCommandMapper.STROKE_START)){
                stockLevel = 50;
                sendVoiceFrame(_app, 0, bluetoothLeService,  1);
            }

            if(command.equals(SpeechCommandMapper.STROKE_STOP)){
                stockLevel = 0;
                sendVoiceFrame(_app, 0, bluetoothLeService,  1);
            }

            if(command.equals(SpeechCommandMapper.STROKE_SPEED_ADD)){
                stockLevel+=levelStep;
                if(stockLevel>100){
                    stockLevel = 100;
                    ToastUtil.show(context.getResources().getString(R.string.fast_stock_already), context);
                }

                sendVoiceFrame(_app, 0,  bluetoothLeService,1);

            }

            if(command.equals(SpeechCommandMapper.STROKE_SPEED_SUBTRACT)){
                stockLevel-=levelStep;
                if(stockLevel<0){
                    stockLevel = 0;
                }

                sendVoiceFrame(_app, 0,  bluetoothLeService,1);

            }

            // Zeroes both levels before building the frame.
            if(command.equals(SpeechCommandMapper.STOP_EQ)){
                speedLevel = 0;
                stockLevel = 0;
                sendVoiceFrame(_app, 0,  bluetoothLeService, 1);
            }

            if (command.equals(SpeechCommandMapper.SPEED_MIDDLE)) {

                speedLevel = 50;
                sendVoiceFrame(_app, 0,  bluetoothLeService, 1);

            }


            if (command.equals(SpeechCommandMapper.SPEED_FAST)) {
                speedLevel = 100;
                sendVoiceFrame(_app, 0,  bluetoothLeService,1);

            }

            if (command.equals(SpeechCommandMapper.STROKE_MIDDLE)) {
                stockLevel = 10;
                sendVoiceFrame(_app, 0,  bluetoothLeService,1);

            }

            if (command.equals(SpeechCommandMapper.STROKE_FAST)) {
                stockLevel = 100;
                sendVoiceFrame(_app, 0,  bluetoothLeService,1);
            }

        }
    }


    /**
     * Builds one frame of three margins from the current levels and sends it. The slot layout
     * depends on getSubDeviceType(): 2 gives speed, stock, 255; 3 gives 255, stock, stock; 4 gives
     * 255, 255, stock. Any other value sends nothing. Every margin uses the same 0, 1000, 1.
     */
    private static void sendVoiceFrame(xingqubangApp _app, int isModel, BluetoothLeService bluetoothLeService, int flag) {
        // The app's service is only checked for presence; the frame is written through the
        // bluetoothLeService argument.
        if (_app.getBluetoothService() != null) {
            // 发送语音命令时，只发送一包数据 ，用speedLevel代表控制轴速度 stockLevel代表行程
            List<Margin> listMarginNode = new ArrayList();
            Margin margin;
            if (_app.getSubDeviceType() == 2) {
                margin = new Margin(speedLevel, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(stockLevel, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(255, 0, 1000, 1);
                listMarginNode.add(margin);
            } else if (_app.getSubDeviceType() == 3) {
                margin = new Margin(255, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(stockLevel, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(stockLevel, 0, 1000, 1);
                listMarginNode.add(margin);
            } else if (_app.getSubDeviceType() == 4) {
                margin = new Margin(255, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(255, 0, 1000, 1);
                listMarginNode.add(margin);
                margin = new Margin(stockLevel, 0, 1000, 1);
                listMarginNode.add(margin);
            } else {
                return;
            }
            // Frame type 1 and byte 3 of 0 give a 24-byte frame for the three slots.
            byte[] command = buildCommandFrame(1, 0, listMarginNode);
            LogUtil2.debug("sendBleDataVoice", "send to blecommand:" + HexUtils.toFormattedHex(command, ""));
            try {
                // Send errors are logged and otherwise swallowed, so the caller cannot tell
                // whether the write happened.
                sendChunked(command, bluetoothLeService);
            }catch (Exception ex){
                LogUtil2.debug("", "strockSpeedBB:"+ex.getMessage());
            }

        }
    }


    /**
     * Sends the fixed stop frame through the app's current Bluetooth service.
     */
    public static void stopDevice(xingqubangApp _app, Context context) {
        sendStopCommand(_app.getBluetoothService(), context);
    }


    // 超过单包最大长度的命令分段发送
    public static void sendChunked(byte[] command, BluetoothLeService bluetoothLeService){
        int sendLength = command.length;

        // Frames shorter than 20 bytes go out in a single write; a frame of exactly 20 takes the
        // loop path but still results in one write.
        if (sendLength < maxPacketSize) {

            bluetoothLeService.sendData(1, command);
        } else {

            // Copies bytes into a buffer and writes it when it is full or the last byte is
            // reached. Example: a 24-byte frame is sent as 20 bytes, then 4.
            byte[] tmpcmd = new byte[maxPacketSize];
            int lastcounttmp = 0;
            int nextcmdstartidx = 0;
            for (int i = 0; i < command.length; i++) {

                tmpcmd[lastcounttmp++] = command[i];

                if (lastcounttmp == maxPacketSize || i == command.length - 1) {
                    bluetoothLeService.sendData(1, tmpcmd);
                    try {
                        // Waits 6 ms between chunk writes, blocking the caller for each chunk.
                        Thread.sleep(6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i == command.length - 1) {
                        break;
                    } else {
                        nextcmdstartidx = i + 1;
                        int reslen = command.length - nextcmdstartidx;
                        // The next buffer is sized to the remaining bytes when fewer than 20 are
                        // left, so the last write carries no stale trailing bytes.
                        if (reslen < maxPacketSize) {
                            tmpcmd = new byte[reslen];
                        } else {
                            tmpcmd = new byte[maxPacketSize];
                        }
                        lastcounttmp = 0;
                    }
                }
            }
        }
    }

    /**
     * Lays out a frame as head, command type, frame type, isModel, six bytes per margin, an XOR
     * check byte and a tail. Example: three margins give 6 + 18 = 24 bytes, with the margins at
     * bytes 4 to 21, the XOR at byte 22 and the tail at byte 23.
     */
    public static byte[] buildCommandFrame(int type, int isModel, List<Margin> listSpeedNode) {
        // The length is fixed from the list size, so a null entry, which is skipped below, still
        // takes space in the array.
        byte[] command2 = new byte[6 + listSpeedNode.size() * 6];
        byte[] frameType = new byte[1];
        frameType[0] = (byte) type;
        command2[0] = frameHead;
        command2[1] = commandType;
        command2[2] = frameType[0];
        command2[3] = (byte) isModel;
        int curIndex = 0;
        int j = 0;
        for (int i = 0; i < listSpeedNode.size(); i++) {
            if (listSpeedNode.get(i) != null) {
                byte[] nodebyte = encodeSpeedStep(listSpeedNode.get(i));
                for (int k = 0; k < nodebyte.length; k++) {
                    // curIndex ends at the last margin byte written, and the check byte and tail
                    // are placed right after it.
                    curIndex = 4 + j;
                    command2[curIndex] = nodebyte[k];
                    j++;
                    LogUtil2.debug("", "command[curindex]: " + String.format("%02X", command2[curIndex]));
                }
            }
        }

        // The XOR covers byte 1 through the byte before the check byte, so it includes command
        // type, frame type, isModel and all margin bytes, but not the head.
        byte xorValue = HexUtils.xor(command2[1], command2[2]);
        for (int i = 3; i < command2.length - 2; i++) {
            xorValue = HexUtils.xor(xorValue, command2[i]);
        }
        command2[curIndex + 1] = xorValue;
        command2[curIndex + 2] = frameTail;
        LogUtil2.debug("", " model-command: " + HexUtils.toHex(command2));

        return command2;
    }

    /**
     * Encodes one margin as speed (one byte), free time (two big-endian bytes), work time (two
     * big-endian bytes) and end state (low byte). Example: Margin(30, 0, 1000, 1) gives 1e 00 00
     * 03 e8 01.
     */
    private static byte[] encodeSpeedStep(Margin speedStep) {
        int speed = speedStep.getLeft();
        int freetime = speedStep.getTop();
        int woktime = speedStep.getRight();
        int endstate = speedStep.getBottom();
        byte[] speedCommand = new byte[6];
        byte endStateByte = (byte) endstate;
        String speedHex = "";

        try {
            // Pads the hex to two digits for speed and four for the times. A speed above 255, a
            // time above 65535 or any negative value makes substring throw before any byte is
            // stored, so six zero bytes are returned after the error is logged.
            speedHex = Integer.toHexString(speed);
            String s = "00";
            speedHex = s.substring(0, s.length() - speedHex.length()) + speedHex;

            String worktimeHex = Integer.toHexString(woktime);
            String s1 = "0000";
            worktimeHex = s1.substring(0, s1.length() - worktimeHex.length()) + worktimeHex;
            String freeTimeHex = Integer.toHexString(freetime);
            String s2 = "0000";
            freeTimeHex = s2.substring(0, s2.length() - freeTimeHex.length()) + freeTimeHex;

            byte[] speedByteHex = HexUtils.hexToBytes(speedHex);
            byte[] worktimesByte = HexUtils.hexToBytes(worktimeHex);
            byte[] freeTimesByte = HexUtils.hexToBytes(freeTimeHex);
            speedCommand[0] = speedByteHex[0];
            speedCommand[1] = freeTimesByte[0];
            speedCommand[2] = freeTimesByte[1];
            speedCommand[3] = worktimesByte[0];
            speedCommand[4] = worktimesByte[1];
            speedCommand[5] = endStateByte;

            LogUtil2.debug("", " modelSendOne-command: " + HexUtils.toHex(speedCommand));
        } catch (Exception ex) {
            LogUtil2.error("", "strockSet ex:"+ex.getMessage()+" speed:"+speed+",speedHex: "+speedHex+", woktime:"+woktime+" ,endstate:"+endstate);
        }

        return speedCommand;

    }


    /**
     * Uses the same slot layout as sendVoiceFrame. It also returns a Node holding frame index 1,
     * sequence 0, the margins and the hex command. It returns null when getSubDeviceType() is not 2,
     * 3 or 4. The Node is still returned if sending threw.
     */
    private static Node sendSingleFrame(xingqubangApp _app, int isModel, BluetoothLeService bluetoothLeService, int flag) {
        // The voice node always has id 1, size 0 and parent 0, so in a batch replay it logs as
        // sequence 0.
        Node node = new Node();
        node.setId(1);
        node.setSize(0);
        node.setParentId(0);
        // 发送语音命令时，只发送一包数据 ，用speedLevel代表控制轴速度 stockLevel代表行程
        List<Margin> listMarginNode = new ArrayList();
        Margin marginnode = null;
        if (_app.getSubDeviceType() == 2) {
            marginnode = new Margin(speedLevel, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode= new Margin(stockLevel, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode = new Margin(255, 0, 1000, 1);
            listMarginNode.add(marginnode);
        } else if (_app.getSubDeviceType() == 3) {
            marginnode = new Margin(255, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode = new Margin(stockLevel, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode= new Margin(stockLevel, 0, 1000, 1);
            listMarginNode.add(marginnode);
        } else if (_app.getSubDeviceType() == 4) {
            marginnode = new Margin(255, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode = new Margin(255, 0, 1000, 1);
            listMarginNode.add(marginnode);
            marginnode = new Margin(stockLevel, 0, 1000, 1);
            listMarginNode.add(marginnode);
        } else {
            // An unsupported sub-device type returns null before anything is built or sent.
            node = null;
            return node;
        }
        byte[] command = buildCommandFrame(1, 0, listMarginNode);
        // Storing the margins and the hex frame lets sendCommandBatch replay this node later; its
        // duration comes from these margins, as 0 + 1000.
        node.setChildren(listMarginNode);
        node.setName(HexUtils.toFormattedHex(command, ""));
        try {
            sendChunked(command, bluetoothLeService);
            LogUtil2.debug("sendcommand", "发送了第" + 1 + "个包" + HexUtils.toHex(command));
        } catch (Exception ex) {
            LogUtil2.debug("", "strockSpeedBB:" + ex.getMessage());
        }
        return node;
    }

    /**
     * 上传用户输入的模型
     */
    public void uploadModel(final xingqubangApp app, final String newJsonContent, final String oldJsonContent, final Context context, final boolean _uploadToast) {
        LogUtil2.debug("", "upload model json:" + newJsonContent);
        // A new Volley queue is created on every upload.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        // POSTs form parameters to the model-save path under the current API base URL; by Volley's
        // default, both listeners run on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl + NetConfig.SAVE_BLE_MODEL_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtil2.debug("", "uploadmodelru:" + response);
                try {

                    // The response must contain a result object with an integer errcode; if either
                    // is missing, the JSON call throws and the catch below reports "error".
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    //错误提示
                    int errcode = resultObject.getInt("errcode");
                    // errcode 4 clears the stored product code, sex, mobile and token before
                    // reporting "exit".
                    if (errcode == 4) {
                        ToastUtil.show(context.getResources().getString(R.string.binding_other_already), context);
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity mainActivity = MainActivity.instance;

                        // Selects the second tab, syncs member data and then reports "exit" to the
                        // listener.
                        MainActivity.tabLayout.getTabAt(1).select();
                        MemberSync.sync(context, app);
                        BleCommandSender.this.listener.onResult("exit");
                    } else if (errcode == 4015) {
                        BleCommandSender.this.listener.onResult("more");
                    } else {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String result = dataObject.getString("result");
                        // Any other errcode counts as success when data.result contains "succ".
                        // The flag chooses between a toast and a broadcast that asks for user
                        // records to be shown.
                        if (result.contains("succ")) {
                            if (_uploadToast) {
                                ToastUtil.show(context.getResources().getString(R.string.upload_model_success), context);
                            } else {
                                Intent intent = new Intent("com.zallatec.xqb.showuserrecords");
                                context.sendBroadcast(intent);
                            }
                            LogUtil2.debug("", "uploadmodelsucc");
                            BleCommandSender.this.listener.onResult("ok");
                        } else {
                            ToastUtil.show(context.getResources().getString(R.string.server_error), context);
                            LogUtil2.debug("", "uploadmodelfail");
                            BleCommandSender.this.listener.onResult("error");
                        }

                    }
                } catch (Exception ex) {
                    // JSON parse failures and any exception thrown in the branches above end in a
                    // server-error toast and an "error" result.
                    LogUtil2.error("", "uploadmodelru json err:" + ex.getMessage());
                    ToastUtil.show(context.getResources().getString(R.string.server_error), context);
                    BleCommandSender.this.listener.onResult("error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = VolleyErrorUtil.getErrorMessage(error, context);
                // A toast is shown only when the error has a non-empty message; "error" is
                // reported in either case.
                if (errorMessage != null && errorMessage.length() > 0) {
                    if(errorMessage.equals(context.getResources().getString(R.string.server_error))){
                        ToastUtil.show(context.getResources().getString(R.string.server_error), context);
                    }else {
                        ToastUtil.show(errorMessage, context);
                    }
                }
                BleCommandSender.this.listener.onResult("error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                // The new JSON is sent as "model" and the old JSON as "portrait".
                params.put("model", newJsonContent);
                params.put("portrait", oldJsonContent);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built fresh for each request from the given context.
                Map<String, String> headers = RequestHeaders.buildHeaders(context);
                return headers;
            }
        };

        requestQueue.add(stringRequest);
    }
}
