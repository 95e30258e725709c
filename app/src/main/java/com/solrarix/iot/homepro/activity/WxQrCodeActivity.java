/*
 * Displays a QR code built from a URL that is fetched from the server and cached in the system
 * dictionary, and lets the user save the image to the gallery before launching another installed
 * app. A background task reuses the cached URL while it is inside its expiry window. Otherwise it
 * discards the previously saved image and requests a new URL, then renders the bitmap with a logo
 * and hands it to showQrCodeWith on the UI thread. The iv_wx tap launches the other app only if
 * the saved file's path, stored under img_path, still exists.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.ResponseInfo;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.zxinglibrary.encode.CodeCreator;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.lang.ref.WeakReference;

public class WxQrCodeActivity extends BaseActivity implements View.OnClickListener {
    
    ImageView ivQrCode;
    /**
     * Set only by showQrCodeWith, so it stays null until the task succeeds and btn_save does
     * nothing before then.
     */
    Bitmap qrBm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_qrcode);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        
        ivQrCode = findViewById(R.id.iv_qrcode);
        
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.iv_wx).setOnClickListener(this);
        
        new TaskWxQrCode(WxQrCodeActivity.this)
                .executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
    }
    
    private void showQrCodeWith(Bitmap qrBm) {
        this.qrBm = qrBm;
        ivQrCode.setImageBitmap(qrBm);
    }
    
    @Override
    public void back() {
        // The caller receives RESULT_OK however the screen is left.
        setResult(RESULT_OK);
        super.back();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                back();
                break;
            }
            case R.id.iv_wx: {
                // The code counts as saved only if the path stored by btn_save still names an
                // existing file; the task clears this path when the cached code expires.
                String imgPath = BaseApplication.sqHelper.getSysDict("system_set", "img_path");
                boolean haveSaveQr = false;
                if (!StringUtil.isEmpty(imgPath)) {
                    File file = new File(imgPath);
                    haveSaveQr = file.exists();
                }
                
                if (haveSaveQr) {
                    // Launches the default entry activity of that package.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    // WeChat may not be installed
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    ToastUtil.showShort("请先保存二维码到相册");
                }
                
                break;
            }
            case R.id.btn_save: {
                if (qrBm != null) {
                    AndPermission.with(this).permission("android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(data -> {
                                // The returned name is stored as img_path only when it is
                                // non-empty, so a failed save leaves iv_wx still asking the user
                                // to save first.
                                String fileName = FileUtil.saveImageToGallery(WxQrCodeActivity.this, qrBm, "wxQrCode");
                                if (!StringUtil.isEmpty(fileName)) {
                                    BaseApplication.sqHelper.setSysDict("system_set", "img_path", fileName);
                                    ToastUtil.showShort("保存成功，可以去微信扫一扫关注了");
                                }
                            })
                            .onDenied(data -> {
                                CheckPermission.onDenied(WxQrCodeActivity.this, data);
                            })
                            .start();
                }
            }
        }
    }
    
    /**
     * Does the cache lookup, the network fetch and the bitmap rendering off the UI thread, and
     * holds the activity weakly so a closed screen is neither kept alive nor updated.
     */
    private static class TaskWxQrCode extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Read by onPostExecute, which shows its message when no bitmap was produced; it stays
         * null when the cached URL was reused.
         */
        ResponseInfo responseInfo;
        WeakReference<WxQrCodeActivity> weakReference;
        Bitmap qrBm;
        
        TaskWxQrCode(WxQrCodeActivity context) {
            weakReference = new WeakReference<>(context);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            String url = null;
            String wxQrcode = BaseApplication.sqHelper.getSysDict("system_set", "wx_qrcode");
            if (!StringUtil.isEmpty(wxQrcode)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(wxQrcode);
                    // Both values are in seconds, and a missing key reads as 0.
                    long expireSeconds = jsonObject.getLongValue("expire_seconds");
                    long create_time = jsonObject.getLongValue("create_time");
                    long curTimeStamp = System.currentTimeMillis() / 1000;
                    // For example, with create_time 1000 and expire_seconds 600, the cached url is
                    // reused while now is below 1620, which is 20 seconds past the stated expiry.
                    if (create_time > curTimeStamp - 20 - expireSeconds) { //还没过期
                        url = jsonObject.getString("url");
                    } else {
                        String imgPath = BaseApplication.sqHelper.getSysDict("system_set", "img_path");
                        if (!StringUtil.isEmpty(imgPath)) {
                            // Clearing img_path before the delete means iv_wx asks for a fresh
                            // save even if removing the old file fails.
                            BaseApplication.sqHelper.setSysDict("system_set", "img_path", "");
                            File file = new File(imgPath);
                            if (file.exists() && file.delete()) {
                                LogUtil.d(WxQrCodeActivity.class.getSimpleName(), "已清除过期二维码");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (StringUtil.isEmpty(url)) {
                responseInfo = HttpUtil.getInstance().getWxQrcode();
                if (responseInfo != null) {
                    // Only code 200 is accepted; any other response keeps url empty, and its
                    // message is shown by onPostExecute.
                    if (responseInfo.getCode() == 200) {
                        JSONObject jsonObject = (JSONObject) responseInfo.getData();
                        // create_time is added locally in epoch seconds so a later run can test
                        // expiry against the server's expire_seconds.
                        jsonObject.put("create_time", System.currentTimeMillis() / 1000);
                        BaseApplication.sqHelper
                                .setSysDict("system_set", "wx_qrcode", jsonObject.toJSONString());
                        url = jsonObject.getString("url");
                    }
                }
            }
            if (!StringUtil.isEmpty(url)) {
                if (weakReference.get() != null) {
                    WxQrCodeActivity activity = weakReference.get();
                    // The dp_200 dimension, in pixels, is used for both the width and the height
                    // of the code.
                    int size = activity.getResources().getDimensionPixelOffset(R.dimen.dp_200);
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.outWidth = options.outHeight = activity.getResources()
                            .getDimensionPixelOffset(R.dimen.dp_20);
                    Bitmap logoBm = BitmapFactory
                            .decodeResource(activity.getResources(), R.drawable.qr_icon, options);
                    qrBm = CodeCreator.createQRCode(url, size, size, logoBm);
                    // A null bitmap from CodeCreator falls through to false.
                    if (qrBm != null) return true;
                }
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                if (weakReference.get() != null) {
                    weakReference.get().showQrCodeWith(qrBm);
                }
            } else {
                if (responseInfo != null) {
                    ToastUtil.showShort(responseInfo.getMessage());
                }
            }
        }
    }
}
