/*
 * Holds a colour as three public int channels with value equality, so RGB objects with the same r,
 * g and b compare equal and hash alike; being Serializable, it can travel as serialized data.
 */
package com.solrarix.iot.homepro.entity;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

/**
 * A colour as red, green and blue channels, each 0..255.
 */
public class RGB implements Serializable {
    public int r;

    public int g;

    public int b;

    public RGB(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // RGB.
        if (o == null || getClass() != o.getClass()) return false;
        RGB rgb = (RGB) o;
        return r == rgb.r && g == rgb.g && b == rgb.b;
    }

    @Override
    public int hashCode() {
        return Objects.hash(r, g, b);
    }

    @NonNull
    @Override
    public String toString() {
        return "RGB{" +
                "r=" + r +
                ", g=" + g +
                ", b=" + b +
                '}';
    }
}
