/*
 * Extends the barcode scanner screen to route each decoded QR code by its type. A code can go back
 * to the caller as a result, to QrResultActivity, to WebViewActivity, or to an invalid-code
 * dialog. The optional types list and targetOnly flag from the launching intent decide which types
 * get special handling and whether unlisted types are rejected. Opening gallery images first
 * requests storage read permission.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.solrarix.appcore.entity.pub.QrCodeInfo;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.zxinglibrary.android.CaptureActivity;
import com.google.zxing.Result;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;

public class MyCaptureActivity extends CaptureActivity {
    /**
     * Types the caller accepts. When it is not passed it stays null, and every code goes through
     * the generic URL-or-detail path.
     */
    private ArrayList<CharSequence> types;
    private boolean targetOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            types = bundle.getCharSequenceArrayList("types");
            targetOnly = bundle.getBoolean("targetOnly", false);
        }
    }

    /**
     * 扫描结果触发事件
     *
     * @param rawResult 扫描的条码结果
     */

    @Override
    public void handleResult(Result rawResult) {
        //结果处理
        String content = rawResult.getText();
        QrCodeInfo codeInfo = new QrCodeInfo(content);
        String type = codeInfo.getType();
        // targetOnly rejects any type missing from types; with types null nothing is rejected
        // here.
        if (targetOnly) {
            if (types != null && !types.contains(type)) {
                qrInvalid();
                return;
            }
        }
        // Listed types: content returns the raw content to the caller, and addUser and info open
        // the result screen without forced detail. Any other listed type opens the web view if it
        // has a URL and is rejected otherwise.
        if (types != null && types.contains(type)) {
            switch (type) {
                case "content":
                    back(codeInfo.getContent());
                    break;
                case "addUser":
                case "info":
                    gotoQrResultActivity(codeInfo, false);
                    break;
                default:
                    if (StringUtil.isEmpty(codeInfo.getUrl())) {
                        qrInvalid();
                    } else {
                        openWebView(codeInfo);
                    }
                    break;
            }
        } else {
            // Unlisted types without a URL are rejected when isFyContentValid is true and
            // otherwise shown as forced detail; with a URL the web view opens.
            if (StringUtil.isEmpty(codeInfo.getUrl())) {
                if (codeInfo.isFyContentValid()) {
                    qrInvalid();
                    return;
                }
                gotoQrResultActivity(codeInfo, true);
            } else {
                openWebView(codeInfo);
            }
        }
    }


    @Override
    public void openImages() {
        // super.openImages runs only after the permission is granted; a denial is handed to
        // CheckPermission.onDenied.
        AndPermission.with(this).permission("android.permission.READ_EXTERNAL_STORAGE").onGranted(data -> {
            super.openImages();
        }).onDenied(data -> CheckPermission.onDenied(this, data)).start();
    }

    private void qrInvalid() {
        // onPause is called while the dialog is up. The dialog cannot be cancelled, so its button
        // is the only way out, and that button calls onResume.
        onPause();
        new AlertDialog.Builder(this).setCancelable(false).setTitle("提示").setMessage("二维码无效").setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
            onResume();
        }).create().show();
    }

    private void back(String content) {
        // Reuses the launching intent to return the content under codedContent with RESULT_OK.
        Intent intent = getIntent();
        intent.putExtra("codedContent", content);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private void gotoQrResultActivity(QrCodeInfo codeInfo, boolean forceShowDetail) {
        Intent intent = new Intent(this, QrResultActivity.class);
        intent.putExtra("codedContent", codeInfo.getContent());
        intent.putExtra(QrResultActivity.FORCE_SHOW_DETAIL, forceShowDetail);
        startActivity(intent);
        finish();
    }

    private void openWebView(QrCodeInfo codeInfo) {
        // The full code content, not getUrl(), is passed as the url extra.
        String url = codeInfo.getContent();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }
}
