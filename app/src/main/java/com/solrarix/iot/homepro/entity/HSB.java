/*
 * Holds three float components, h, s and b, as a serializable value with field-wise equality,
 * hashing and a readable toString.
 */
package com.solrarix.iot.homepro.entity;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

/**
 * HSB取值
 */
public class HSB implements Serializable {
    public float h;

    public float s;

    public float b;

    public HSB() {
    }

    public HSB(float h, float s, float b) {
        this.h = h;
        this.s = s;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HSB hsb = (HSB) o;
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f,
        // which agrees with the boxed Float hashing in hashCode.
        return Float.compare(hsb.h, h) == 0 &&
                Float.compare(hsb.s, s) == 0 &&
                Float.compare(hsb.b, b) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(h, s, b);
    }

    @NonNull
    @Override
    public String toString() {
        return "HSB{" +
                "h=" + h +
                ", s=" + s +
                ", b=" + b +
                '}';
    }
}
