/*
 * Holds one article's list data, all set through the constructor. Only likeNum, liked and
 * collected have setters, so only those three can be updated in place. collectionNum is stored but
 * has no getter.
 */
package com.zallatec.xqb.model;

/**
 * 频道文章列表中的一篇文章（由 getchannelarticles 的 data.data.articles[i] 手工构造）。
 */
public class Article {

    private long articleId;
    private String articleName;
    private String articleSubName;
    private String portraitUrl;
    private int commentNum;
    private int collectionNum;
    private int likeNum;
    /** 收藏标记：null、"" 或 "0" 表示未收藏 */
    private String collected;
    private String portraitDesc;
    /** 点赞标记：非空表示已点赞 */
    private String liked;

    /**
     * Parameters follow the field order. The three counts are plain ints, while the two flags stay
     * strings so that their null or empty forms keep their meaning.
     */
    public Article(long articleId, String articleName, String articleSubName, String portraitUrl,
                   int commentNum, int collectionNum, int likeNum, String collected,
                   String portraitDesc, String liked) {
        this.articleId = articleId;
        this.articleName = articleName;
        this.articleSubName = articleSubName;
        this.portraitUrl = portraitUrl;
        this.commentNum = commentNum;
        this.collectionNum = collectionNum;
        this.likeNum = likeNum;
        this.collected = collected;
        this.portraitDesc = portraitDesc;
        this.liked = liked;
    }

    public long getArticleId() {
        return articleId;
    }

    public String getArticleName() {
        return articleName;
    }

    public String getArticleSubName() {
        return articleSubName;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getPortraitDesc() {
        return portraitDesc;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getLikeNum() {
        return likeNum;
    }

    /**
     * Updates only the count. liked is a separate field, so the caller must set both to keep them
     * consistent.
     */
    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public String getCollected() {
        return collected;
    }

    public void setCollected(String collected) {
        this.collected = collected;
    }

    public String getLiked() {
        return liked;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }
}
