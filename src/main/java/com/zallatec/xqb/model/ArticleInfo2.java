/*
 * Read-only Gson target for an article's detail, filled by reflection from the annotated JSON
 * keys. Every value except id arrives as a string, including likes and the collect flag, so
 * callers convert them themselves. contents must be URL-decoded before display.
 */
package com.zallatec.xqb.model;

import com.google.gson.annotations.SerializedName;

/**
 * 文章详情（Gson 解析 getarticleinfo 的 data 对象）。
 */
public class ArticleInfo2 {

    /**
     * When a key is absent from the JSON, Gson leaves the field at its default, so id stays 0 and
     * the strings stay null.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    @SerializedName("little_title")
    private String littleTitle;

    /** 文章头图路径，相对路径时由调用方加上 appImgUrl */
    @SerializedName("portrait")
    private String portrait;

    /** 头图说明 */
    @SerializedName("portrait_des")
    private String portraitDes;

    @SerializedName("author")
    private String author;

    /** 来源名称 */
    @SerializedName("source")
    private String source;

    /** 来源网址 */
    @SerializedName("source_url")
    private String sourceUrl;

    /** 文章正文 HTML，URL 编码（UTF-8） */
    @SerializedName("contents")
    private String contents;

    /** 标签，逗号分隔；"" 或 "0" 表示没有 */
    @SerializedName("labels")
    private String labels;

    /** 点赞数 */
    @SerializedName("likes")
    private String likes;

    /** 点赞标记：非空表示已点赞 */
    @SerializedName("islike")
    private String isLike;

    /** 收藏标记：数字，大于 0 表示已收藏 */
    @SerializedName("collectid")
    private String collectId;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLittleTitle() {
        return littleTitle;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getPortraitDes() {
        return portraitDes;
    }

    public String getAuthor() {
        return author;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getContents() {
        return contents;
    }

    public String getLabels() {
        return labels;
    }

    public String getLikes() {
        return likes;
    }

    public String getIsLike() {
        return isLike;
    }

    /**
     * Returns the raw text: "3" means collected, while "0" or any value not above zero means not
     * collected.
     */
    public String getCollectId() {
        return collectId;
    }
}
