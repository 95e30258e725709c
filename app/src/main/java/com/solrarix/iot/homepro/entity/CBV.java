/*
 * Holds a color value and a brightness value as one serializable pair, whose equality and hash
 * both depend on exactly these two ints.
 */
package com.solrarix.iot.homepro.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * color,brightness
 */
public class CBV implements Serializable {
    public int colorValue;

    public int brightnessValue;

    public CBV() {
    }

    public CBV(int colorValue, int brightnessValue) {
        this.colorValue = colorValue;
        this.brightnessValue = brightnessValue;
    }

    /**
     * Two instances are equal only when both ints match, which agrees with hashCode below, so
     * equal pairs also hash alike in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CBV cbv = (CBV) o;
        return colorValue == cbv.colorValue &&
                brightnessValue == cbv.brightnessValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(colorValue, brightnessValue);
    }

    @Override
    public String toString() {
        return "CBV{" +
                "colorValue=" + colorValue +
                ", brightnessValue=" + brightnessValue +
                '}';
    }
}
