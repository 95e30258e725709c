/*
 * Holds one image record (target id, file md5, source, business type) and a static bitmap cache
 * shared across the process. Every lookup first checks that cache and only on a miss decodes from
 * its backing store: bundled assets for the two getBitmap methods, or the private SQLite image
 * store for getBitmapFromPrivateDb. saveBitmap writes the other way, caching under fileMd5 and
 * storing PNG bytes through SqliteHelper, so a later getBitmapFromPrivateDb with that md5 finds
 * it. SqliteHelper's context and instance must be ready before any lookup or save runs.
 */
package com.solrarix.appcore.entity;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImageDTO implements Serializable {
    private static final String TAG = ImageDTO.class.getSimpleName();
    private static final long serialVersionUID = -5271118492531403528L;

    /**
     * IotAreaDTO compares its iconSource against SOURCE_LIB, which loads from assets, and
     * SOURCE_DIY, which loads from the private store and then the network.
     */
    public static final int SOURCE_DEFAULT = 0;
    public static final int SOURCE_LIB = 1;
    public static final int SOURCE_DIY = 10;

    /**
     * These double as asset subfolder names in getBitmap(key, source), so AREA resolves a key
     * under "images/area/".
     */
    public static final String AREA = "area";
    public static final String PRODUCT = "product";
    public static final String SMART = "smart";
    public static final String SCENE = "scene";

    public static final String BT_ON_IMAGE = "onImage"; //界面控制大图
    public static final String BT_OFF_IMAGE = "offImage";
    public static final String BT_ON_ICON = "onIcon";//界面控制icon
    public static final String BT_OFF_ICON = "offIcon";


    private String targetId;
    private String fileMd5;
    private String source;
    private String businessType;

    /**
     * One map for all lookups: md5 keys, bare asset keys and full asset paths share it, and this
     * class only ever adds entries.
     */
    private static Map<String, Bitmap> stringBitmapMap = new HashMap<>();

    public ImageDTO() {
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * Builds the asset path from the folder and key, so key "x.png" with source "area" opens
     * "images/area/x.png". The cache entry uses the bare key, so the folder plays no part in a
     * cache hit. An empty key skips loading and returns whatever is cached, usually null. A failed
     * open returns null.
     */
    public static Bitmap getBitmap(String key, String source) {
        Bitmap bitmap = stringBitmapMap.get(key);
        if (bitmap == null && !StringUtil.isEmpty(key)) {
            String path = "images" + "/" + source + "/" + key;
            AssetManager assetManager = SqliteHelper.getContext().getAssets();
            try (InputStream inputStream = assetManager.open(path)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                stringBitmapMap.put(key, bitmap);
            } catch (IOException ex) {
            }
        }
        return bitmap;
    }

    /**
     * Unlike the asset loaders, this caches only a successful decode, so a missing row or bad
     * bytes are looked up again on the next call.
     */
    public static Bitmap getBitmapFromPrivateDb(String key) {
        Bitmap bitmap = stringBitmapMap.get(key);
        if (bitmap == null) {
            byte[] imageValue = SqliteHelper.getInstance().getImageValue(key);
            if (imageValue != null) {
                bitmap = BitmapFactory.decodeByteArray(imageValue, 0, imageValue.length);
                if (bitmap != null) stringBitmapMap.put(key, bitmap);
            }
        }
        return bitmap;
    }


    /**
     * Does nothing unless both the bitmap and fileMd5 are set, since fileMd5 is the cache key.
     * Caching happens before the database write, so readers see the image even while it is being
     * saved. The whole DTO is passed with the bytes to saveImage.
     */
    public void saveBitmap(Bitmap bitmap) {
        if (bitmap != null && fileMd5 != null) {
            stringBitmapMap.put(fileMd5, bitmap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            SqliteHelper.getInstance().saveImage(this, byteArray);
        }
    }


    /**
     * Same as getBitmap(key, source), except the caller gives the full asset path, which also
     * becomes the cache key, and failures are logged.
     */
    public static Bitmap getBitmap(String path) {
        Bitmap bitmap = stringBitmapMap.get(path);
        if (bitmap == null && !StringUtil.isEmpty(path)) {
            AssetManager assetManager = SqliteHelper.getContext().getAssets();
            try (InputStream inputStream = assetManager.open(path)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                stringBitmapMap.put(path, bitmap);
            } catch (IOException ex) {
                LogUtil.w(TAG, ex);
            }
        }
        return bitmap;
    }

    @Override
    public String toString() {
        // targetId and fileMd5 print under the shorter labels "id" and "md5".
        return "ImageDTO{" +
                "id='" + targetId + '\'' +
                ", md5='" + fileMd5 + '\'' +
                ", source='" + source + '\'' +
                ", businessType='" + businessType + '\'' +
                '}';
    }
}
