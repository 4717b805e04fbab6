/*
 * Pulls plain text out of iFlytek recognition JSON in two shapes. parse joins the top candidate of
 * each word into one line, and parseGrammarResult lists every candidate with its score. Both
 * return "" for null or empty input, keep the text built before a format error, log the error and
 * never throw.
 */
package com.zallatec.xqb.speech.util;

import com.zallatec.xqb.util.LogUtil2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析讯飞识别结果的 json：{"ws":[{"cw":[{"w":"词","sc":分数}, ...]}, ...]}。
 * ws 是按顺序排列的词，cw 是每个词的候选。
 */
public class RecognizerResultParser {

    /**
     * 听写结果：取每个词的第一个候选 cw[0].w 依次连成一句。json 为空或格式不对时返回已解析出的部分（可能是 ""）。
     */
    public static String parse(String json) {
        StringBuilder text = new StringBuilder();
        if (json == null || json.length() == 0) {
            return "";
        }
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            // For example, {"ws":[{"cw":[{"w":"hello"}]},{"cw":[{"w":" world"}]}]} gives "hello
            // world". A word whose cw array is empty is skipped.
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                if (candidates.length() > 0) {
                    text.append(candidates.getJSONObject(0).getString("w"));
                }
            }
        } catch (Exception e) {
            LogUtil2.error("RecognizerResultParser", "parse error:" + e.getMessage());
        }
        return text.toString();
    }

    /**
     * 语法识别结果：每个候选一行，"词 (分数)"。
     */
    public static String parseGrammarResult(String json) {
        StringBuilder text = new StringBuilder();
        if (json == null || json.length() == 0) {
            return "";
        }
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < candidates.length(); j++) {
                    JSONObject candidate = candidates.getJSONObject(j);
                    // Each candidate becomes its own line, and the text ends with a newline. A
                    // missing sc prints as 0, as in "call (0)", but a missing w is a format error
                    // and stops the parse.
                    text.append(candidate.getString("w"))
                            .append(" (").append(candidate.optInt("sc", 0)).append(")\n");
                }
            }
        } catch (Exception e) {
            LogUtil2.error("RecognizerResultParser", "parseGrammarResult error:" + e.getMessage());
        }
        return text.toString();
    }
}
