/*
 * Pairs an int value with a text label. They start at 0 and null and are stored as given.
 */
package com.zallatec.xqb.model;

public class Option {

    private  int value;
    private  String label;

    public String getLabel() {
        return label;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValue() {
        return value;
    }
}
