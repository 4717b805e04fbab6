/*
 * Read-only Gson target whose fields are filled by reflection from the JSON keys named in the
 * annotations; only getters are exposed.
 */
package com.zallatec.xqb.model;

import com.google.gson.annotations.SerializedName;

/**
 * 文章列表项（Gson 解析 getchannelcollectionedarticles / getchannelcommentarticles /
 * getlabelarticles 的 data.data[]）。
 */
public class ArticleInfo {

    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    /**
     * The JSON key little_title lands in subtitle, and parsing follows the annotation rather than
     * the field name.
     */
    @SerializedName("little_title")
    private String subtitle;

    /** 文章头图地址，相对路径时由调用方加上 appImgUrl */
    @SerializedName("portrait")
    private String portraitUrl;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }
}
