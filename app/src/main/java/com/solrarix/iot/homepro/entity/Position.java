package com.solrarix.iot.homepro.entity;

/**
 * The rectangle a view takes on screen: left and top corner, width and height, in px.
 */
public class Position {
    public int left;

    public int top;

    public int width;

    public int height;
}
