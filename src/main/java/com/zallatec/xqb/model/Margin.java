/*
 * Plain four-sided margin of ints with no checks, so negatives are stored as given.
 */
package com.zallatec.xqb.model;

import java.io.Serializable;

public class Margin implements Serializable {
    private int left;
    private int top;
    private int right;
    private int bottom;


    public Margin(){

    }

    /**
     * The order of the setter calls does not matter, because each only assigns its own field. The
     * no-argument constructor leaves all four at 0.
     */
    public Margin(int left, int top, int right, int bottom) {
        setBottom(bottom);
        setLeft(left);
        setTop(top);
        setRight(right);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
