package com.zallatec.xqb.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable entry whose children list holds Margin values; Article2.items holds these. Only id,
 * size, name and children have getters here.
 */
public class Node implements Serializable {
    long id;
    long size;
    List<Margin> children;

    String name;
    long parentId;

    public Node() {
    }

    public long getId() {
        return this.id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<Margin> children) {
        this.children = children;
    }

    public String getName() {
        return this.name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<Margin> getChildren() {
        return this.children;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

}
