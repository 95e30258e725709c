/*
 * Describes an area node in a tree (parent id, child list) with an icon reference, and resolves
 * that icon to a bitmap. getBitmap takes the last path segment of iconUrl as the image key and
 * branches on iconSource. SOURCE_LIB reads bundled assets under the area folder. SOURCE_DIY reads
 * the private image store through ImageDTO and, on a miss, downloads in the background, saves the
 * result through ImageDTO.saveBitmap and hands it to the caller's Callback. Any other iconSource
 * yields null.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class IotAreaDTO implements Serializable {
    private static final long serialVersionUID = -2944291241877159685L;

    private String id;
    private String name;
    private String snCode;
    private String parentId;
    private String iconUrl;
    private int iconSource;
    private long created;
    private boolean parentOnly;
    private List<IotAreaDTO> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    /**
     * Returns the part of a composite id before the first '|', so "a1|sn9" gives "a1" and an id
     * with no '|' comes back whole. The pipe is escaped because split takes a regex.
     */
    public String realId() {
        if (id == null) return null;
        String[] split = id.split("\\|");
        return split[0];
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getIconSource() {
        return iconSource;
    }

    public void setIconSource(int iconSource) {
        this.iconSource = iconSource;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isParentOnly() {
        return parentOnly;
    }

    public void setParentOnly(boolean parentOnly) {
        this.parentOnly = parentOnly;
    }

    public List<IotAreaDTO> getChildren() {
        return children;
    }

    public void setChildren(List<IotAreaDTO> children) {
        this.children = children;
    }

    /**
     * The return value is only what is available at once. On a SOURCE_DIY miss it returns null,
     * and the callback later gets the downloaded bitmap, or null if the download failed. With a
     * null callback nothing is fetched. Example: iconUrl "icon/area/abc" gives key "abc" and a
     * request for "/static/icon/area/abc".
     */
    public Bitmap getBitmap(Callback callback) {
        final String iconUrl = getIconUrl();
        if (StringUtil.isEmpty(iconUrl)) return null;
        int iconSource = getIconSource();
        String[] iconUrlSplit = iconUrl.split("/");
        Bitmap bitmap = null;
        // Guards against an iconUrl made only of slashes, such as "/", which splits into an empty
        // array.
        if (iconUrlSplit.length > 0) {
            final String fileMd5 = iconUrlSplit[iconUrlSplit.length - 1];
            if (!StringUtil.isEmpty(fileMd5)) {
                if (iconSource == ImageDTO.SOURCE_LIB) {
                     bitmap = ImageDTO.getBitmap(fileMd5, ImageDTO.AREA);
                } else if (iconSource == ImageDTO.SOURCE_DIY) {
                    bitmap = ImageDTO.getBitmapFromPrivateDb(fileMd5);
                    if (bitmap == null) {
                        final String sourceUrl = HttpUtil.getInstance().getRequestUrl( "/static/"+iconUrl);
                        LogUtil.d(IotSceneDTO.class.getSimpleName(), "网络获取自定义图片：" + sourceUrl);
                        if (callback != null) {
                            // doInBackground runs on the shared executor, and onPostExecute runs
                            // on the main thread, where the callback can touch views.
                            new AsyncTask<Void, Void, Boolean>() {
                                // Carries the decoded image from the background step to
                                // onPostExecute. It is separate from the outer bitmap, which has
                                // already been returned.
                                Bitmap bitmap;

                                protected Boolean doInBackground(Void... voids) {
                                    try {
                                        URL url = new URL(sourceUrl);
                                        URLConnection connection = url.openConnection();
                                        connection.connect();
                                        try (InputStream inputStream = connection.getInputStream()) {
                                            bitmap = BitmapFactory.decodeStream(inputStream);
                                        }
                                        if (bitmap != null) {
                                            ImageDTO imageDTO = new ImageDTO();
                                            imageDTO.setTargetId(id);
                                            imageDTO.setSource(ImageDTO.AREA);
                                            imageDTO.setBusinessType("ICON");
                                            imageDTO.setFileMd5(fileMd5);
                                            // Caches and persists under the same md5, so the next
                                            // getBitmap for this area is served at once from the
                                            // cache.
                                            imageDTO.saveBitmap(bitmap);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returns true even after an exception, so the callback always
                                    // fires, with null on failure.
                                    return true;
                                }

                                // 执行完毕，则更新UI
                                protected void onPostExecute(Boolean Boolean) {
                                    super.onPostExecute(Boolean);
                                    callback.onGetBitmap(bitmap);
                                }
                            }.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public String toString() {
        return "IotAreaDTO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", snCode='" + snCode + '\'' +
                ", parentId='" + parentId + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", iconSource=" + iconSource +
                ", created=" + created +
                ", parentOnly=" + parentOnly +
                ", children=" + children +
                '}';
    }

    public interface Callback {
        void onGetBitmap(Bitmap bitmap);
    }
}
