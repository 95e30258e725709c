/*
 * Holds a scene's three pictures (on image, on icon and off icon), each as text plus an optional
 * key, and turns one of them into a Bitmap. getBitmap prefers the key, loading it from ImageDTO's
 * "scene" library, and falls back to decoding the text as Base64 only when the key is empty.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;

import com.solrarix.appcore.util.Base64Util;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;

/**
 * 场景图片
 */
public class IotSceneImage implements Serializable {

    private static final long serialVersionUID = -3970114759361855719L;

    //场景ON图片
    public static final int IMAGE = 1;

    //场景ON图标
    public static final int ON_ICON = 2;

    //场景OFF图标
    public static final int OFF_ICON = 3;

    /**
     * 场景ID
     */
    private String id;

    /**
     * 场景ON状态图片
     */
    private String onImage;

    /**
     * 场景ON状态图标
     */
    private String onIcon;

    /**
     * 场景OFF状态图标
     */
    private String offIcon;

    /**
     * 场景ON状态图片MD5
     */
    private String onImageMd5;

    /**
     * 场景ON状态图标MD5
     */
    private String onIconMd5;

    /**
     * 场景OFF状态图标MD5
     */
    private String offIconMd5;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOnImage() {
        return onImage;
    }

    public void setOnImage(String onImage) {
        this.onImage = onImage;
    }

    public String getOnIcon() {
        return onIcon;
    }

    public void setOnIcon(String onIcon) {
        this.onIcon = onIcon;
    }

    public String getOffIcon() {
        return offIcon;
    }

    public void setOffIcon(String offIcon) {
        this.offIcon = offIcon;
    }

    public String getOnImageMd5() {
        return onImageMd5;
    }

    public void setOnImageMd5(String onImageMd5) {
        this.onImageMd5 = onImageMd5;
    }

    public String getOnIconMd5() {
        return onIconMd5;
    }

    public void setOnIconMd5(String onIconMd5) {
        this.onIconMd5 = onIconMd5;
    }

    public String getOffIconMd5() {
        return offIconMd5;
    }

    public void setOffIconMd5(String offIconMd5) {
        this.offIconMd5 = offIconMd5;
    }

    public Bitmap getBitmap(int type) {
        // Type 1 selects the on image, 2 the on icon, and any other value the off icon; the same
        // rule picks both the key and the text.
        String md5 = type == IMAGE ? onImageMd5 : (type == ON_ICON ? onIconMd5 : offIconMd5);
        String base64 = type == IMAGE ? onImage : (type == ON_ICON ? onIcon : offIcon);
        // A non-empty key wins even if ImageDTO finds nothing for it, and in that case the text is
        // never tried.
        if (!StringUtil.isEmpty(md5)) {
            return ImageDTO.getBitmap(md5, "scene");
        } else if (!StringUtil.isEmpty(base64)) {
            // For example, type 3 with an empty offIconMd5 and offIcon set decodes offIcon through
            // Base64Util, and when both are empty the method returns null.
            return Base64Util.textToBitmap(base64);
        }
        return null;
    }

    @Override
    public String toString() {
        return "IotSceneImage{" +
                "id='" + id + '\'' +
                ", onImage='" + onImage + '\'' +
                ", onIcon='" + onIcon + '\'' +
                ", offIcon='" + offIcon + '\'' +
                ", onImageMd5='" + onImageMd5 + '\'' +
                ", onIconMd5='" + onIconMd5 + '\'' +
                ", offIconMd5='" + offIconMd5 + '\'' +
                '}';
    }
}
