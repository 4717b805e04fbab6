/*
 * Checks SpeechCommandMapper.parseCommand against sample phrases. Each group of phrases must give
 * its command constant, and negations, filler, null and empty input must give an empty string.
 * Several expectations pin down which group is tried first: 停止震动 must give STROKE_STOP although it
 * contains 停, and 太快了 must give STRETCH_SPEED_SUBTRACT although it contains 快.
 */
package com.zallatec.voice.nim.command;

import org.junit.Test;

import static com.zallatec.voice.nim.command.SpeechCommandMapper.*;
import static org.junit.Assert.assertEquals;

/** The phrase groups that turn heard words into device commands; the first group that matches wins. */
public class SpeechCommandMapperTest {

    private static void maps(String command, String... phrases) {
        for (String phrase : phrases) {
            // The phrase is the assertion message, so a failure names the phrase that mapped
            // wrongly.
            assertEquals(phrase, command, parseCommand(phrase));
        }
    }

    @Test
    public void eachGroupGivesItsCommand() {
        maps(START_EQ, "开始", "Start please", "动起来");
        maps(STOP_EQ, "停", "STOP", "结束吧", "我要停", "我要结束", "太疼了");
        maps(STROKE_START, "震动", "shake it");
        maps(STROKE_STOP, "停止震动", "不要震动", "stop vibrating", "stop shaking");
        maps(STROKE_SPEED_ADD, "快点震动", "加强震动");
        maps(STROKE_SPEED_SUBTRACT, "慢点震动", "轻点震", "slow down", "震动轻点", "vibrate slower");
        maps(STRETCH_START, "伸缩");
        maps(STRETCH_STOP, "伸缩停", "停止伸缩", "不要伸缩", "stop telescoping", "别伸缩了");
        // 快 alone must raise stretch speed, while 最快 further down must give SPEED_FAST, so longer
        // phrases take priority.
        maps(STRETCH_SPEED_ADD, "快", "faster", "too slow", "太慢了", "我要快点");
        maps(STRETCH_SPEED_SUBTRACT, "太快了", "太用力了", "慢点", "温柔点", "太快", "我要慢一点");
        maps(SPEED_MIDDLE, "中等", "medium");
        maps(SPEED_FAST, "最快", "fastest");
        // 最慢 must give STROKE_MIDDLE, not a slow-speed constant.
        maps(STROKE_MIDDLE, "最慢");
        maps(STROKE_FAST, "震动最快");
    }

    @Test
    public void negationsAndSilenceGiveNoCommand() {
        // null travels inside the varargs array and must give an empty string, not an exception.
        maps("", "不要停", "别动", "Don't stop", null, "", "嗯");
    }
}
