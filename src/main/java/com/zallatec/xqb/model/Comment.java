/*
 * Gson target for one comment. Every field except likeNum is read-only, and setLikeNum lets a
 * caller replace the count text in place.
 */
package com.zallatec.xqb.model;

import com.google.gson.annotations.SerializedName;

/**
 * 文章评论（Gson 解析 articlecomments 的 data.data[] 及 addarticlecomments 的 data）。
 */
public class Comment {

    @SerializedName("id")
    private int id;

    @SerializedName("member_id")
    private long memberId;

    /** 创建时间，如 "2017-05-01 12:30:00" */
    @SerializedName("create_date")
    private String createDate;

    @SerializedName("contents")
    private String content;

    /** 点赞数（文本） */
    @SerializedName("likes")
    private String likeNum;

    public int getId() {
        return id;
    }

    public long getMemberId() {
        return memberId;
    }

    /**
     * Returns the server's text unchanged; no date parsing happens here.
     */
    public String getCreateDate() {
        return createDate;
    }

    public String getContent() {
        return content;
    }

    public String getLikeNum() {
        return likeNum;
    }

    /**
     * The count is text, so a caller that increments it parses, adds and writes back a string, for
     * example "4" becomes "5".
     */
    public void setLikeNum(String likeNum) {
        this.likeNum = likeNum;
    }
}
