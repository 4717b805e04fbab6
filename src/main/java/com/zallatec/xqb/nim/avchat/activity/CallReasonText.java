/*
 * Maps an integer call exit code to a fixed constant-like name for log output. Codes that are not
 * listed return UNKNOWN with the number in brackets, so every int gets a string and the result is
 * never null.
 */
package com.zallatec.xqb.nim.avchat.activity;

/**
 * 通话结束码的文字说明（用于日志）。The codes are the ones CallSession.closeSession gets.
 */
public class CallReasonText {

    public static String getReasonText(int exitCode) {
        switch (exitCode) {
            case -1:
                return "CALL_FAILED_OR_ANSWERED_ELSEWHERE";
            case 0:
                return "HANGUP";
            case 2:
                return "PEER_HANGUP";
            case 4:
                return "NET_CHANGE";
            case 6:
                return "PEER_BUSY";
            case 8:
                return "NET_ERROR";
            case 10:
                return "CONNECT_FAILED";
            case 12:
                return "LOCAL_PROTOCOL_LOW_VERSION";
            case 13:
                return "PEER_PROTOCOL_LOW_VERSION";
            case 14:
                return "INVALID_CHANNEL_ID";
            case 19:
                return "CONNECT_TIMEOUT";
            case 20:
                return "ACCEPT_FAILED";
            case 21:
                return "LOCAL_CALL_BUSY";
            // For example, 7 has no case and gives "UNKNOWN(7)". So do 1, 3, 15 and the other
            // gaps.
            default:
                return "UNKNOWN(" + exitCode + ")";
        }
    }
}
