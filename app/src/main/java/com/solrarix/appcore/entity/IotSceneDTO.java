/*
 * Describes a scene: its activation status, delay, visibility, push flag, ordering weight, a
 * target serial, and an on-state icon and image, each with an int source code. sendCommand packs
 * the logged-in user's 16-byte id and the scene's 4-byte id into one 20-element command and sends
 * it through BaseMqService. The command is addressed to the scene's own serial or, when that is
 * empty, to the user's gateway serial. getBitmap picks the icon or the image by type and loads it
 * from ImageDTO's "scene" library or the private store. On a private-store miss it downloads the
 * picture on the shared executor, saves it and calls back on the main thread.
 */
package com.solrarix.appcore.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

/**
 * 场景设备信息
 */
public class IotSceneDTO extends EventDTO implements Serializable {

    private static final long serialVersionUID = -3970113759361855719L;

    private static final String TAG = "IotSceneDTO";

    /**
     * Non-final int that statusActive compares against status.
     */
    public static int ACTIVE = 1;

    //ICON类型常量
    public static final String ICON = "icon";

    //IMAGE类型常量
    public static final String IMAGE = "image";

    /**
     * 状态
     */
    private Integer status;

    /**
     * 是否改变
     */
    private boolean change;

    /**
     * 场景延时
     */
    private int delayed;

    /**
     * 是否显示
     */
    private boolean visible;

    /**
     * 场景开启ICON
     */
    private String onIcon;

    /**
     * 场景开启IMAGE
     */
    private String onImage;

    /**
     * 场景开启IMAGE来源
     */
    private int onImageSource;

    /**
     * 场景开启ICON来源
     */
    private int onIconSource;

    /**
     * 场景序列号
     */
    private String snCode;

    /**
     * 是否禁用推送
     */
    private boolean disablePush;

    /**
     * 排序权重
     */
    private Integer orderWeight;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public int getDelayed() {
        return delayed;
    }

    public void setDelayed(int delayed) {
        this.delayed = delayed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getOnIcon() {
        return onIcon;
    }

    public void setOnIcon(String onIcon) {
        this.onIcon = onIcon;
    }

    public String getOnImage() {
        return onImage;
    }

    public void setOnImage(String onImage) {
        this.onImage = onImage;
    }

    public int getOnImageSource() {
        return onImageSource;
    }

    public void setOnImageSource(int onImageSource) {
        this.onImageSource = onImageSource;
    }

    public int getOnIconSource() {
        return onIconSource;
    }

    public void setOnIconSource(int onIconSource) {
        this.onIconSource = onIconSource;
    }

    /**
     * Overrides the superclass accessor with this class's own snCode field, which sendCommand also
     * reads directly.
     */
    @Override
    public String getSnCode() {
        return snCode;
    }

    @Override
    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public boolean isDisablePush() {
        return disablePush;
    }

    public void setDisablePush(boolean disablePush) {
        this.disablePush = disablePush;
    }

    public Integer getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(Integer orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * 判断场景是否被激活
     *
     * @return
     */
    public boolean statusActive() {
        // status is unboxed for the comparison, so it must be set; a value of 1 counts as active.
        return status == ACTIVE;
    }

    /**
     * 发送命令
     */
    public void sendCommand() {
        // Nothing is sent unless BaseMqService.service exists and reports a connection. Each early
        // return below only logs.
        if (BaseMqService.service != null && BaseMqService.service.isConnected()) {
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            if (userInfo == null) {
                LogUtil.e(TAG, "未登录");
                return;
            }
            // CommonUtil.toByteArray must turn the user id into exactly 16 bytes, which fill
            // command[0..15].
            byte[] userId = CommonUtil.toByteArray(userInfo.getId());
            if (userId == null || userId.length != 16) {
                LogUtil.e(TAG, "userId数据有误");
                return;
            }
            // Sized 4 + 16 = 20 elements, and every slot is filled before sending.
            Byte[] command = new Byte[4 + userId.length];
            //1.用户ID
            for (int i = 0; i < userId.length; i++) {
                command[i] = userId[i];
            }
            //2.场景ID
            String sceneId = realId();
            // realId() comes from the superclass. Its text must encode to exactly 4 bytes in the
            // default charset; for example, "0007" fills command[16..19].
            byte[] sceneIds = sceneId.getBytes();
            if (sceneIds.length == 4) {
                for (int i = 0; i < sceneIds.length; i++) {
                    command[i + 16] = sceneIds[i];
                }
            } else {
                LogUtil.e(TAG, "场景编号异常，sceneId = " + sceneId);
                return;
            }
            // An empty snCode routes the command to the logged-in user's gateway serial instead.
            String snCodes = StringUtil.isEmpty(snCode) ? userInfo.getGatewaySnCode() : snCode;
            BaseMqService.sendCommand(command, BaseMqService.TARGET_SCENE, snCodes);
        } else {
            LogUtil.e(TAG, "mqtt未连接");
        }
    }

    /**
     * 根据类型获取图片
     *
     * @param type
     * @return
     */
    public Bitmap getBitmap(String type, IotLabel.Callback callback) {
        // Any type other than IMAGE, null included, selects the on-icon and its source.
        String iconMsg = IMAGE.equals(type) ? onImage : onIcon;
        final String fileUrl = iconMsg;
        int source = IMAGE.equals(type) ? onImageSource : onIconSource;
        // iconMsg must be non-null. The key is the last '/' segment, so "scene/img/ab12" gives
        // "ab12", while a string of only slashes splits to an empty array and ends at return null.
        String[] strs = iconMsg.split("/");
        if (strs.length > 0) {
            final String fileMd5 = strs[strs.length - 1];
            if (!StringUtil.isEmpty(fileMd5)) {
                // Only SOURCE_LIB and SOURCE_DIY are handled; any other source falls through to
                // null, and unlike IotLabel there is no branch that loads the full URL.
                if (source == ImageDTO.SOURCE_LIB) {
                    return ImageDTO.getBitmap(fileMd5, "scene");
                } else if (source == ImageDTO.SOURCE_DIY) {
                    Bitmap bitmap = ImageDTO.getBitmapFromPrivateDb(fileMd5);
                    if (bitmap == null) {
                        // The download starts only when a callback is given; otherwise a miss just
                        // returns null.
                        final String sourceUrl = HttpUtil.getInstance().getResourceUrl(fileUrl);
                        LogUtil.d(IotSceneDTO.class.getSimpleName(), "网络获取自定义图片：" + sourceUrl);
                        if (callback != null) {
                            new AsyncTask<Void, Void, Boolean>() {
                                // Task field, distinct from the local bitmap returned at the end
                                // of the method.
                                Bitmap bitmap;

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    InputStream is = null;
                                    try {
                                        URL url = new URL(sourceUrl);
                                        URLConnection connection = url.openConnection();
                                        if (connection != null) {
                                            connection.connect();
                                            is = connection.getInputStream();
                                            bitmap = BitmapFactory.decodeStream(is);
                                            //保存图片
                                            ImageDTO image = new ImageDTO();
                                            image.setTargetId(id);
                                            image.setSource("scene");
                                            image.setBusinessType(type);
                                            image.setFileMd5(fileMd5);
                                            image.saveBitmap(bitmap);
                                        }
                                        // The Boolean result only separates success from an
                                        // IOException. onPostExecute ignores it and passes bitmap
                                        // to the callback either way.
                                        return true;
                                    } catch (IOException ex) {
                                        return false;
                                    } finally {
                                        // Close failures are swallowed so they cannot change the
                                        // returned result.
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    callback.onGetBitmap(bitmap);
                                }
                            }.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                        }
                    }
                    // This is the private-store hit or null; a downloaded image reaches the caller
                    // only through the callback.
                    return bitmap;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "IotSceneDTO{" +
                "status=" + status +
                ", change=" + change +
                ", delayed=" + delayed +
                ", visible=" + visible +
                ", onIcon='" + onIcon + '\'' +
                ", onImage='" + onImage + '\'' +
                ", onImageSource=" + onImageSource +
                ", onIconSource=" + onIconSource +
                ", snCode='" + snCode + '\'' +
                ", disablePush=" + disablePush +
                ", orderWeight=" + orderWeight +
                '}';
    }

    public interface Callback {
        void onGetBitmap(Bitmap bitmap);
    }
}
