package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.listener.OnMultiClickListener;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：关于页面
 */
public class AboutActivity extends BaseActivity {

    /**
     * Each title is used three ways: as visible row text, as the row's view tag and as the urlMap
     * key. Renaming one constant therefore keeps its row and URL matched.
     */
    private static final String ABOUT_FY = "关于泛云";
    private static final String HELP = "使用帮助";
    private static final String SERVICE = "服务协议";
    private static final String PRIVACY = "隐私政策";

    /**
     * Maps a row title to the page it opens and is filled once in onCreate; a tag with no entry
     * yields null, which is still passed as the "url" extra.
     */
    private final Map<String, String> urlMap = new HashMap<>();


    /**
     * 每次点击的监听
     */
    private final OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        public void onMultiClick(View v) {
            // The cast relies on every view using this listener having a String tag, set to the
            // row title in initView.
            String tagName = (String) v.getTag();
            String url = urlMap.get(tagName);

            // The address travels under the "url" extra key, so WebViewActivity has to read that
            // same key.
            Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);//工具栏
        ImageView ivBack = findViewById(R.id.iv_back);
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);

        ivBack.setOnClickListener(v -> back());

        // Each URL is the shared WEB_SERVICE_URL base plus a page path; for example, the HELP row
        // opens WEB_SERVICE_URL + "/help".
        urlMap.put(ABOUT_FY, FanyunAppConfig.WEB_SERVICE_URL + "/aboutUs");
        urlMap.put(HELP, FanyunAppConfig.WEB_SERVICE_URL + "/help");
        urlMap.put(SERVICE, FanyunAppConfig.WEB_SERVICE_URL + "/fwxyInfo");
        urlMap.put(PRIVACY, FanyunAppConfig.WEB_SERVICE_URL + "/privacyPolicy");


        initView();
    }

    private void initView() {
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText("For Android V" + AppUtil.getVersionName(this));

        TextView tvCopyright = findViewById(R.id.tv_copyright);
        // The end year comes from the device calendar at the moment the screen is built, so the
        // range updates without any code change.
        tvCopyright.setText("Copyright©2019-" + Calendar.getInstance().get(Calendar.YEAR));

        QMUIGroupListView groupListView = findViewById(R.id.groupListView);
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(this);

        // The row is created with no accessory and then switched to a chevron; setting the tag to
        // the title is what lets the listener find the row's URL.
        QMUICommonListItemView itemAboutFY = groupListView.createItemView(null, ABOUT_FY, null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        itemAboutFY.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemAboutFY.setTag(ABOUT_FY);
        section.addItemView(itemAboutFY, onMultiClickListener);

        QMUICommonListItemView itemHelp = groupListView.createItemView(null, HELP, null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        itemHelp.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemHelp.setTag(HELP);
        section.addItemView(itemHelp, onMultiClickListener);

        QMUICommonListItemView itemService = groupListView.createItemView(null, SERVICE, null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        itemService.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemService.setTag(SERVICE);
        section.addItemView(itemService, onMultiClickListener);

        QMUICommonListItemView itemPrivacy = groupListView.createItemView(null, PRIVACY, null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        itemPrivacy.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        itemPrivacy.setTag(PRIVACY);
        section.addItemView(itemPrivacy, onMultiClickListener);

        // Rows appear in the order they were added to the section, and the section is attached to
        // the list only after all four rows exist.
        section.addTo(groupListView);
    }
}
