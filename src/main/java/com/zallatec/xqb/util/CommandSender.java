/*
 * Builds hex-string payloads from the app's mobile number, member id, a device address and two
 * motor speeds, and hands each to the background service's sendHeartbeat with a type tag of login,
 * device, heart or control. Each sender first checks that the app has a non-empty mobile and a
 * positive member id. It returns false without sending if that check fails, if the service is
 * null, or if the remote call throws. Voice commands enter through sendCommand, which updates the
 * static speeds; buildCommand then turns them into a three-channel frame by device subtype, and
 * sendControl sends it. The speeds live in static fields, so they carry over between calls and are
 * shared by every caller.
 */
package com.zallatec.xqb.util;

import android.content.Context;
import android.os.RemoteException;

import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.heartbeat.IBackService;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.model.Node;
import com.zallatec.voice.nim.command.SpeechCommandMapper;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {
    /**
     * Speed for the first channel of subtype 2 devices, set by the start and speed-level commands
     * or stepped by the stretch commands; the step commands keep it within 0 to 100.
     */
    static int leftSpeed = 0;
    /**
     * Speed used by the stroke commands; subtypes 2, 3 and 4 all send it, subtype 3 in two
     * channels.
     */
    static int rightSpeed = 0;
    /**
     * Amount each add or subtract command moves a speed before clamping.
     */
    static int speedStep = 10;

    /**
     * Sends a "login" payload: the mobile number zero-padded to 12 characters followed by the
     * member id as hex zero-padded to 10, e.g. mobile 12345 and member id 255 give 000000012345
     * joined to 00000000ff.
     */
    public static boolean sendLogin(xingqubangApp xqbApp, IBackService backService, Context mContext) {
        boolean ok = false;
        if (xqbApp.getMobile() != null && xqbApp.getMobile().length() > 0 && xqbApp.getMemberId() > 0) {
            String phone = xqbApp.getMobile();
            if (phone == null || phone.length() <= 0) {
                phone = "13999999999";
            }

            // left-pad to 12 characters
            for (int i = 0; i < 12; i++) {
                if (phone.length() < 12) {
                    phone = "0" + phone;
                }
            }
            // Member id in lowercase hex, left-padded to 10 by the same loop pattern, e.g. 255
            // becomes ff, then 00000000ff; an id needing more than 10 hex digits is sent at full
            // length.
            String memberIdHex = "" + Long.toHexString(xqbApp.getMemberId());
            if (memberIdHex != null && memberIdHex.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (memberIdHex.length() < 10) {
                        memberIdHex = "0" + memberIdHex;
                    }
                }
            }
            String data = phone + memberIdHex;
            try {
                LogUtil2.debug("MainActivity", "sendHeart is null:" + backService);
                // With no service connection the method logs and returns false rather than
                // throwing.
                if (backService == null) {
                    LogUtil2.debug("MainActivity", "没有连接，可能是服务器已断开");
                    ok = false;
                } else {
                    ok = backService.sendHeartbeat(data, "login");
                    LogUtil2.debug("MainActivity", "send sendHeart login:" + ok);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ok;

    }


    /**
     * Sends a "device" payload: member id hex (10), device address hex (10), then the subtype as
     * two decimal digits. dst_address must be a decimal number; Long.parseLong throws
     * NumberFormatException for an empty or non-numeric value, and that exception is not caught
     * here.
     */
    public static boolean sendDevice(xingqubangApp xqbApp, IBackService backService, Context mContext, String dst_address) {
        boolean ok = false;
        if (xqbApp.getMobile() != null && xqbApp.getMobile().length() > 0 && xqbApp.getMemberId() > 0) {

            String memberIdHex = "" + Long.toHexString(xqbApp.getMemberId());
            if (memberIdHex != null && memberIdHex.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (memberIdHex.length() < 10) {
                        memberIdHex = "0" + memberIdHex;
                    }
                }
            }
            // The address is read as decimal and re-encoded as hex, e.g. "4096" becomes 1000, then
            // 0000001000.
            String devAddr = "" + Long.toHexString(Long.parseLong(dst_address));
            if (devAddr != null && devAddr.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (devAddr.length() < 10) {
                        devAddr = "0" + devAddr;
                    }
                }
            }
            // The subtype is written in decimal, not hex, and only a single digit is padded, e.g.
            // 3 becomes 03 while 12 stays 12.
            String devClass = "" + xqbApp.getSubDeviceType();
            if (devClass != null && devClass.length() > 0) {
                if (devClass.length() < 2) {
                    devClass = "0" + devClass;
                }
            }
            String data = memberIdHex + devAddr + devClass;
            try {
                LogUtil2.debug("MainActivity", "sendDevice is null:" + backService);
                if (backService == null) {
                    LogUtil2.debug("MainActivity", "没有连接，可能是服务器已断开");
                    ok = false;
                } else {
                    ok = backService.sendHeartbeat(data, "device");
                    LogUtil2.debug("MainActivity", "send sendDevice  Device:" + ok);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ok;

    }


    /**
     * Entry point for voice commands; speeds are changed before any send, so a failed send still
     * leaves the new speeds in place for the next command.
     */
    public static boolean sendCommand(xingqubangApp xqbApp, IBackService backService, Context mContext, String command, String dst_address) {
        return dispatchCommand(xqbApp, backService, mContext, command, dst_address);
    }

    /**
     * Sends a "heart" payload made only of the padded member id hex, under the same mobile and
     * member id guard as the other senders.
     */
    public static boolean sendHeart(xingqubangApp xqbApp, IBackService backService, Context mContext) {
        boolean ok = false;
        if (xqbApp.getMobile() != null && xqbApp.getMobile().length() > 0 && xqbApp.getMemberId() > 0) {
            String memberIdHex = "" + Long.toHexString(xqbApp.getMemberId());
            if (memberIdHex != null && memberIdHex.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (memberIdHex.length() < 10) {
                        memberIdHex = "0" + memberIdHex;
                    }
                }
            }
            String data = memberIdHex;
            try {
                LogUtil2.debug("MainActivity", "sendHeart is null:" + backService);
                if (backService == null) {
                    LogUtil2.debug("MainActivity", "没有连接，可能是服务器已断开");
                    ok = false;
                } else {
                    ok = backService.sendHeartbeat(data, "heart");
                    LogUtil2.debug("MainActivity", "send sendHeart  heart:" + ok);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ok;

    }

    /**
     * Turns the current static speeds into three Margin channels chosen by the app's subtype,
     * builds a frame with BleCommandSender, trims it and sends its hex through sendControl.
     * Subtype 2 sends left, right, 0xff; subtype 3 sends 0xff, right, right; subtype 4 sends 0xff,
     * 0xff, right. Any other subtype returns false and sends nothing.
     */
    private static boolean buildCommand(xingqubangApp xqbApp, IBackService backService, Context mContext, String dst_address) {
        boolean ok = false;
        Node node = new Node();
        node.setId(0x01);
        node.setSize(0);
        node.setParentId(0);
        List<Margin> margins = new ArrayList<Margin>();
        // A subtype of 0 is written back to the app as 2, so this call and every later one treat
        // it as subtype 2.
        if (xqbApp.getSubDeviceType() == 0) {
            xqbApp.setSubDeviceType(2);
        }
        if (xqbApp.getSubDeviceType() == 2) {
            Margin node1 = new Margin(leftSpeed, 0, 1000, 1);
            Margin node2 = new Margin(rightSpeed, 0, 1000, 1);
            Margin node3 = new Margin(0xff, 0, 1000, 1);
            margins.add(node1);
            margins.add(node2);
            margins.add(node3);
        } else if (xqbApp.getSubDeviceType() == 3) {
            Margin node1 = new Margin(0xff, 0, 1000, 1);
            Margin node2 = new Margin(rightSpeed, 0, 1000, 1);
            Margin node3 = new Margin(rightSpeed, 0, 1000, 1);
            margins.add(node1);
            margins.add(node2);
            margins.add(node3);
        } else if (xqbApp.getSubDeviceType() == 4) {
            Margin node1 = new Margin(0xff, 0, 1000, 1);
            Margin node2 = new Margin(0xff, 0, 1000, 1);
            Margin node3 = new Margin(rightSpeed, 0, 1000, 1);
            margins.add(node1);
            margins.add(node2);
            margins.add(node3);
        } else {
            return ok;
        }
        // The frame must hold at least 3 bytes, or the array size below is negative; for a 10-byte
        // frame the loop copies indices 1 to 7 into a 7-byte array.
        byte[] frame = BleCommandSender.buildCommandFrame(1, 0, margins);
        // drop the first byte and the last two bytes of the frame
        byte[] commands = new byte[frame.length - 3];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = frame[i + 1];
        }
        node.setChildren(margins);
        // The bytes become a hex string with no separator, which sendControl appends after the two
        // ids.
        String strcommands = HexUtils.toFormattedHex(commands, "");
        LogUtil2.debug("", "strcommands:" + strcommands);
        ok = sendControl(xqbApp, backService, mContext, dst_address, strcommands);
        return ok;
    }

    /**
     * Matches the command against the SpeechCommandMapper constants, updates leftSpeed, rightSpeed
     * or both, then rebuilds and sends a frame carrying both current speeds. The checks are
     * separate ifs, so ok holds the result of the last matching branch, and a command matching
     * none returns false without sending. A null command throws NullPointerException at the first
     * equals.
     */
    private static boolean dispatchCommand(xingqubangApp xqbApp, IBackService backService, Context mContext, String command, String dst_address) {
        boolean ok = false;
        if (command.equals(SpeechCommandMapper.START_EQ)) {
            leftSpeed = 30;
            rightSpeed = 50;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STRETCH_START)) {
            leftSpeed = 30;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STRETCH_SPEED_ADD)) {
            // Clamped at 100, e.g. 95 plus a step of 10 gives 105, which is stored as 100.
            leftSpeed += speedStep;
            if (leftSpeed > 100) {
                leftSpeed = 100;
            }
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STRETCH_SPEED_SUBTRACT)) {
            // Clamped at 0, so a speed of 5 minus 10 becomes 0 rather than -5.
            leftSpeed -= speedStep;
            if(leftSpeed < 0){
                leftSpeed = 0;
            }
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STRETCH_STOP)) {
            leftSpeed = 0;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STROKE_START)) {
            rightSpeed = 50;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STROKE_STOP)) {
            rightSpeed = 0;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STROKE_SPEED_ADD)) {
            rightSpeed += speedStep;
            if (rightSpeed > 100) {
                rightSpeed = 100;
            }
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        if (command.equals(SpeechCommandMapper.STROKE_SPEED_SUBTRACT)) {
            rightSpeed -= speedStep;
            if(rightSpeed < 0){
                rightSpeed = 0;
            }
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }


        // Stops both channels at once; one frame carries both zero speeds.
        if (command.equals(SpeechCommandMapper.STOP_EQ)) {
            leftSpeed = 0;
            rightSpeed = 0;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }
        if (command.equals(SpeechCommandMapper.SPEED_MIDDLE)) {
            leftSpeed = 50;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }
        if (command.equals(SpeechCommandMapper.SPEED_FAST)) {
            leftSpeed = 100;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }
        if (command.equals(SpeechCommandMapper.STROKE_MIDDLE)) {
            rightSpeed = 10;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }
        if (command.equals(SpeechCommandMapper.STROKE_FAST)) {
            rightSpeed = 100;
            ok = buildCommand(xqbApp, backService, mContext, dst_address);
        }

        return ok;
    }

    /**
     * Sends a "control" payload: user id hex (10), device address hex (10), then the command hex
     * from buildCommand. The same phone and user id guard applies, and the same parse rule holds
     * for dst_address, except that an empty one is sent as 0 (the partner).
     */
    private static boolean sendControl(xingqubangApp xqbApp, IBackService backService, Context mContext, String dst_address, String strcommands) {
        boolean ok = false;
        if (xqbApp.getMobile() != null && xqbApp.getMobile().length() > 0 && xqbApp.getMemberId() > 0) {
            String memberIdHex = "" + Long.toHexString(xqbApp.getMemberId());
            if (memberIdHex != null && memberIdHex.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (memberIdHex.length() < 10) {
                        memberIdHex = "0" + memberIdHex;
                    }
                }
            }
            // 没有保存对方 id（如接听的来电）时发 0：服务器按配对关系转发给对方
            String devAddr = "" + Long.toHexString(Long.parseLong(dst_address.length() > 0 ? dst_address : "0"));
            if (devAddr != null && devAddr.length() > 0) {
                for (int i = 0; i < 10; i++) {
                    if (devAddr.length() < 10) {
                        devAddr = "0" + devAddr;
                    }
                }
            }
            // The payload is 20 characters of ids followed by the trimmed frame hex, so its total
            // length varies with the frame.
            String data = memberIdHex + devAddr + strcommands;
            try {
                LogUtil2.debug("MainActivity", "sendHeart is null:" + backService);
                if (backService == null) {
                    LogUtil2.debug("MainActivity", "没有连接，可能是服务器已断开");
                    ok = false;
                } else {
                    ok = backService.sendHeartbeat(data, "control");
                    LogUtil2.debug("MainActivity", "send sendControl  control:" + ok);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }
}
