/*
 * Serializable holder for one article's data: text, author, like count, times, page info and a
 * list of Node items. Accessors store and return values as given, with no checks, and numbers
 * start at 0 and object fields at null. Fields are package-private, so same-package code can set
 * the ones that have no setter here. items is kept by reference, and the object serializes only if
 * that list and its Nodes do.
 */
package com.zallatec.xqb.model;

import java.io.Serializable;
import java.util.List;

public class Article2  implements Serializable{
    String title;
    String subtitle;
    String body;
    String author;
    /**
     * Explicit 0 starts match the defaults Java already gives int and long fields.
     */
    int likeCount = 0;
    long createTime = 0;
    int sortOrder = 0;
    long updateTime = 0;
    String imageUrl;
    String date;
    long timestamp;
    private String avatar;
    private String nickname;
    private  int page;
    private int pageSize;
    int totalCount;
    List<Node> items;
    String userId;
    int countId;
    int minutes;

    public Article2() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCountId(int countId) {
        this.countId = countId;
    }

    public int getMinutes() {
        return minutes;
    }


    public List<Node> getItems() {
        return items;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the caller's list, not a copy, so later changes to it show through getItems.
     */
    public void setItems(List<Node> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAuthor() {
        return author;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDate() {
        return date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Backed by totalCount, which has no setter here and stays 0 unless set in the package or by
     * deserialization.
     */
    public int getReplyCount() {
        return totalCount;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }
}
