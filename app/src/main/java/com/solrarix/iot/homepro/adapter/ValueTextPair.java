/*
 * Plain holder that pairs a value string with its display text; both fields are public.
 */
package com.solrarix.iot.homepro.adapter;

public class ValueTextPair {
    public String value;
    public String text;
    public ValueTextPair(String pair1, String pair2){
        this.value = pair1;
        this.text = pair2;
    }
}
