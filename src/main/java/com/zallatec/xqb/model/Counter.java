package com.zallatec.xqb.model;

import java.io.Serializable;

/**
 * Serializable holder of per-item counts. Every count starts at 0 and the setters store any int as
 * given, negatives included. The fields are package-private, so same-package code can bypass the
 * setters.
 */
public class Counter implements Serializable {
    int viewCount;
    int likeCount;
    int shareCount;
    int commentCount;
    int favoriteCount;

    public Counter() {
    }

    public int getViewCount() {
        return this.viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getShareCount() {
        return this.shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getFavoriteCount() {
        return this.favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }
}
