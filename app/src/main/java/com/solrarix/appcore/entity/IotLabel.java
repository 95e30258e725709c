/*
 * Holds a product's display data: an id that may carry a second part after '|', a name, a serial,
 * and for each of three icon states and three image kinds both a file URL and an Integer source
 * code. A type key selects one URL and source pair, and getBitmap then loads the picture according
 * to the source. The default source reads the whole URL through ImageDTO, and the library source
 * reads a "product" image keyed by the URL's last segment. The custom source reads the private
 * store and, on a miss, downloads the image on the shared executor, saves it and passes it to the
 * Callback. Subclasses can override the two source lookups to change which branch runs.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

/**
 * 产品信息
 */
public class IotLabel implements Serializable {

    /**
     * Fixed value so serialized instances stay readable across builds; IotProductDTO declares its
     * own value.
     */
    private static final long serialVersionUID = -8901735630734501473L;

    //ICON类型常量
    public static String ICON_ONLINE = "ICON_ONLINE";
    /**
     * ICON_OFFLINE is also the fallback: getIconFileUrl and getIconSource return the offline
     * member for any key that is neither ICON_ONLINE nor ICON_CLOSE, null included, because the
     * keys are compared with equals on the constant.
     */
    public static String ICON_OFFLINE = "ICON_OFFLINE";
    public static String ICON_CLOSE = "ICON_CLOSE";

    //IMAGE类型常量
    public static String IMAGE = "IMAGE";
    /**
     * IMAGE_CLOSE picks the close image, and any key other than IMAGE or IMAGE_CLOSE, null
     * included, selects the small image in both image lookups.
     */
    public static String IMAGE_CLOSE = "IMAGE_CLOSE";

    /**
     * 产品id|网关序列号
     */
    protected String id;

    /**
     * 产品名称
     */
    protected String name;

    /**
     * 产品序列号
     */
    private String snCode;

    /**
     * 产品上线ICON
     */
    protected String onLineIcon;

    /**
     * 产品离线ICON
     */
    protected String offLineIcon;

    /**
     * 灯产品关闭ICON
     */
    protected String closeIcon;

    /**
     * 小图片
     */
    protected String smallImage;

    /**
     * 大图片
     */
    protected String image;

    /**
     * 关闭状态
     */
    protected String closeImage;

    /**
     * 上线状态ICON
     */
    protected Integer onLineIconSource;

    /**
     * 下线状态ICON
     */
    protected Integer offLineIconSource;

    /**
     * 关闭状态ICON
     */
    protected Integer closeIconSource;

    /**
     * 小图标
     */
    protected Integer smallImageSource;

    /**
     * 大图标
     */
    protected Integer imageSource;

    /**
     * 关闭图标
     */
    protected Integer closeImageSource;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 真实的产品ID
     *
     * @return
     */
    public String realId() {
        // Returns the part of id before the first '|'. For example, "P1|GW9" gives "P1", an id
        // without '|' comes back whole, and a null id gives null.
        if (id == null) {
            return null;
        }
        // The bar is escaped because split takes a regex, in which a bare | is an empty
        // alternation that matches between every character.
        return id.split("\\|")[0];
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

    public String getOnLineIcon() {
        return onLineIcon;
    }

    public void setOnLineIcon(String onLineIcon) {
        this.onLineIcon = onLineIcon;
    }

    public String getOffLineIcon() {
        return offLineIcon;
    }

    public void setOffLineIcon(String offLineIcon) {
        this.offLineIcon = offLineIcon;
    }

    public String getCloseIcon() {
        return closeIcon;
    }

    public void setCloseIcon(String closeIcon) {
        this.closeIcon = closeIcon;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCloseImage() {
        return closeImage;
    }

    public void setCloseImage(String closeImage) {
        this.closeImage = closeImage;
    }

    public Integer getOnLineIconSource() {
        return onLineIconSource;
    }

    public void setOnLineIconSource(Integer onLineIconSource) {
        this.onLineIconSource = onLineIconSource;
    }

    public Integer getOffLineIconSource() {
        return offLineIconSource;
    }

    public void setOffLineIconSource(Integer offLineIconSource) {
        this.offLineIconSource = offLineIconSource;
    }

    public Integer getCloseIconSource() {
        return closeIconSource;
    }

    public void setCloseIconSource(Integer closeIconSource) {
        this.closeIconSource = closeIconSource;
    }

    public Integer getSmallImageSource() {
        return smallImageSource;
    }

    public void setSmallImageSource(Integer smallImageSource) {
        this.smallImageSource = smallImageSource;
    }

    public Integer getImageSource() {
        return imageSource;
    }

    public void setImageSource(Integer imageSource) {
        this.imageSource = imageSource;
    }

    public Integer getCloseImageSource() {
        return closeImageSource;
    }

    public void setCloseImageSource(Integer closeImageSource) {
        this.closeImageSource = closeImageSource;
    }

    public String getIconFileUrl(String iconType) {
        return ICON_ONLINE.equals(iconType) ? onLineIcon : (ICON_CLOSE.equals(iconType) ? closeIcon : offLineIcon);
    }

    public String getImageFileUrl(String imageType) {
        return IMAGE.equals(imageType) ? image : (IMAGE_CLOSE.equals(imageType) ? closeImage : smallImage);
    }

    public int getIconSource(String iconType) {
        // The chosen Integer field is unboxed to int, so it must be set for the requested key.
        // IotProductDTO overrides this method and the image variant.
        return ICON_ONLINE.equals(iconType) ? onLineIconSource : (ICON_CLOSE.equals(iconType) ? closeIconSource : offLineIconSource);
    }

    public int getImageSource(String imageType) {
        return IMAGE.equals(imageType) ? imageSource : (IMAGE_CLOSE.equals(imageType) ? closeImageSource : smallImageSource);
    }

    /**
     * 根据类型获取图片
     * @param type
     * @return
     */
    public Bitmap getImageBitmap(String type, Callback callback) {
        // getImageSource is called virtually, so for an IotProductDTO marked zigBee the source is
        // 0 whatever the stored fields hold.
        int imageSource = getImageSource(type);
        return getBitmap(getImageFileUrl(type), imageSource, type, callback);
    }

    /**
     * 根据类型获取ICON
     *
     * @param type
     * @return
     */
    public Bitmap getIconBitmap(String type, Callback callback) {
        int imageSource = getIconSource(type);
        return getBitmap(getIconFileUrl(type), imageSource, type, callback);
    }

    /**
     * Returns the bitmap at once when it is found locally. Only the custom-source miss returns
     * null immediately and delivers the picture later through the callback.
     */
    private Bitmap getBitmap(String fileUrl, int source, String type, Callback callback) {
        Bitmap bitmap = null;
        // The default source uses the whole URL as its lookup key, while the other branches use
        // only its last '/' segment, so fileUrl must be non-null there.
        if (source == ImageDTO.SOURCE_DEFAULT) {
            bitmap = ImageDTO.getBitmap(fileUrl);
        } else {
            String[] split = fileUrl.split("/");
            // For example, "res/product/ab12" gives the key "ab12".
            final String fileMd5 = split[split.length - 1];
            if (source == ImageDTO.SOURCE_LIB) {
                bitmap = ImageDTO.getBitmap(fileMd5, "product");
            } else if (source == ImageDTO.SOURCE_DIY) {
                bitmap = ImageDTO.getBitmapFromPrivateDb(fileMd5);
                if (bitmap == null) {
                    // Without a callback nothing is downloaded and the caller just gets null.
                    final String sourceUrl = HttpUtil.getInstance().getResourceUrl(fileUrl);
                    LogUtil.d(IotSceneDTO.class.getSimpleName(), "网络获取自定义图片：" + sourceUrl);
                    if (callback != null) {
                        // doInBackground runs on ThreadPoolManager.FULL_TASK_EXECUTOR and
                        // onPostExecute on the main thread, so the callback runs on the UI thread.
                        new AsyncTask<Void, Void, Boolean>() {
                            // Field of the task, separate from the method's local bitmap. It stays
                            // null if the download or the decode fails.
                            Bitmap bitmap;

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                InputStream is = null;
                                try {
                                    URL url = new URL(sourceUrl);
                                    URLConnection connection = url.openConnection();
                                    connection.connect();
                                    is = connection.getInputStream();
                                    bitmap = BitmapFactory.decodeStream(is);
                                    // Only a decoded image is stored, tagged with this label's id,
                                    // the "product" source, the requested type and the URL's last
                                    // segment.
                                    if (bitmap != null) {
                                        //保存图片
                                        ImageDTO image = new ImageDTO();
                                        image.setTargetId(getId());
                                        image.setSource("product");
                                        image.setBusinessType(type);
                                        image.setFileMd5(fileMd5);
                                        image.saveBitmap(bitmap);
                                    }
                                } catch (Exception ex) {
                                    // Any failure is only printed. The task still finishes, and
                                    // the callback receives whatever bitmap holds, possibly null.
                                    ex.printStackTrace();
                                } finally {
                                    // The stream is closed on both the success and the failure
                                    // path, and a close error is printed and otherwise ignored.
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                callback.onGetBitmap(bitmap);
                            }
                        }.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                    }
                }
            }
        }
        // This is null for a custom-source miss, for a source value that matches no branch, or for
        // a lookup that found nothing.
        return bitmap;
    }


    @Override
    public String toString() {
        return "IotLabel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", snCode='" + snCode + '\'' +
                ", onLineIcon='" + onLineIcon + '\'' +
                ", offLineIcon='" + offLineIcon + '\'' +
                ", closeIcon='" + closeIcon + '\'' +
                ", smallImage='" + smallImage + '\'' +
                ", image='" + image + '\'' +
                ", closeImage='" + closeImage + '\'' +
                ", onLineIconSource=" + onLineIconSource +
                ", offLineIconSource=" + offLineIconSource +
                ", closeIconSource=" + closeIconSource +
                ", smallImageSource=" + smallImageSource +
                ", imageSource=" + imageSource +
                ", closeImageSource=" + closeImageSource +
                '}';
    }

    /**
     * Receives the downloaded bitmap, or null when the download or decode failed.
     * IotSceneDTO.getBitmap also takes this interface.
     */
    public interface Callback {
        void onGetBitmap(Bitmap bitmap);
    }


}
