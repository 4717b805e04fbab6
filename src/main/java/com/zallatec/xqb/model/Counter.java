package com.zallatec.xqb.model;

import java.io.Serializable;

/**
 * One step of a user-made mode. Every value starts at 0 and the setters store any int as
 * given, negatives included. The fields are package-private, so same-package code can bypass the
 * setters.
 */
public class Counter implements Serializable {
    int stretchSpeed;
    int startTime;
    int endTime;
    int firstVibrationSpeed;
    int secondVibrationSpeed;

    public Counter() {
    }

    public int getStretchSpeed() {
        return this.stretchSpeed;
    }

    public void setStretchSpeed(int stretchSpeed) {
        this.stretchSpeed = stretchSpeed;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getFirstVibrationSpeed() {
        return this.firstVibrationSpeed;
    }

    public void setFirstVibrationSpeed(int firstVibrationSpeed) {
        this.firstVibrationSpeed = firstVibrationSpeed;
    }

    public int getSecondVibrationSpeed() {
        return this.secondVibrationSpeed;
    }

    public void setSecondVibrationSpeed(int secondVibrationSpeed) {
        this.secondVibrationSpeed = secondVibrationSpeed;
    }
}
