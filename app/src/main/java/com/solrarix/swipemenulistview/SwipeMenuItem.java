/*
 * Holds the look of one menu button as plain values. The list's rows read them through the
 * package-private getters when they build the button views. Nothing is read again once the menu is
 * built.
 */
package com.solrarix.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a {@link SwipeMenu}: background, width in px, title (size in sp, colour) and an
 * icon above the title.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private Drawable background;
    /**
     * Pixels, used as the button's exact width and added to the other buttons' widths to give the
     * menu width.
     */
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;
    private Drawable icon;

    public SwipeMenuItem(Context context) {
        this.mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setIcon(int resId) {
        // Resolves the drawable at once with the context's theme.
        this.icon = mContext.getResources().getDrawable(resId, mContext.getTheme());
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    String getTitle() {
        return title;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }

    Drawable getIcon() {
        return icon;
    }
}
