/*
 * Drives update checks, the about page, in-app web pages and feedback through the app under
 * Robolectric, reusing the navigation helpers of AccountJobsTest. The app version published in
 * CloudServer's state decides what an update check finds, so each test sets the version it needs,
 * and fresh() afterwards restores version 1, not forced, and the 7200 token lifetime. Web pages
 * are checked through the Robolectric shadow of their WebView: the last loaded URL and headers,
 * the WebViewClient the app installed, and the AndroidApi object registered as a JavaScript
 * interface.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AccountJobsTest.dialog;
import static com.solrarix.iot.homepro.AccountJobsTest.fromMe;
import static com.solrarix.iot.homepro.AccountJobsTest.me;
import static com.solrarix.iot.homepro.AccountJobsTest.row;
import static com.solrarix.iot.homepro.AccountJobsTest.text;
import static com.solrarix.iot.homepro.AccountJobsTest.waitDialog;
import static com.solrarix.iot.homepro.AppStart.click;
import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.javascript.AndroidApi;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.iot.homepro.activity.BaseUpdateActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.DownloadCircleDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Update, about, web and feedback jobs from the launcher, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWebJobsTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        CloudServer.state().setAppVersion(1, false); // each test publishes the version it needs
    }

    @After
    public void fresh() {
        // Clears the static helper field and restores the version and token lifetime that m1 to m3
        // and m5 change.
        SqliteHelper.helper = null;
        CloudServer.state().setAppVersion(1, false);
        CloudServer.state().setTokenLifetime(7200);
    }

    static Intent next() {
        // Takes and removes the next started activity intent; null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void m1AutomaticCheckOffersNewVersionAndCanIgnoreIt() throws Exception {
        // hasRequest is a static flag on BaseUpdateActivity; setting it false makes the launch run
        // the automatic check as a fresh process would.
        java.lang.reflect.Field first = BaseUpdateActivity.class.getDeclaredField("hasRequest");
        first.setAccessible(true);
        first.set(null, false); // a fresh process
        // 1055 is published without the forced flag, so the dialog is the optional kind.
        CloudServer.state().setAppVersion(1055, false);
        Intent launcher = AppStart.launcher();
        open(launcher);
        if (ShadowDialog.getLatestDialog() != null) { // the privacy notice, when shown
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        }
        assertTrue(waitDialog("软件更新").contains("确定下载"));
        // Choosing 忽略该版本 must store the ignored version in the app_update dictionary entry.
        dialog("忽略该版本");
        assertTrue(BaseApplication.sqHelper.getSysDict("app_update", "version").startsWith("1055"));
    }

    @Test
    public void m2ManualCheckSaysLatestOrOffersUpdate() throws Exception {
        Activity main = me(AccountJobsTest.MANAGER, false);
        // Publishing the installed version code makes the manual check find nothing newer.
        CloudServer.state().setAppVersion(AppUtil.getVersionCode(main), false); // the installed version
        row(main, "检查更新");
        // Polls up to 30 idle rounds for the toast before the assert.
        for (int i = 0; i < 30 && !"已是最新版本".equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        CloudServer.state().setAppVersion(1055, false);
        row(main, "检查更新");
        // A newer version that is not forced offers 以后再说 to postpone.
        assertTrue(waitDialog("软件更新").contains("以后再说"));
    }

    @Test
    public void m3ForcedUpdateDownloadsWithProgressAndInstalls() throws Exception {
        Activity main = me(AccountJobsTest.MANAGER, false);
        // Lets the package manager report install permission, so the flow goes on to the install
        // intent.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        CloudServer.state().setAppVersion(1055, true);
        row(main, "检查更新");
        // A forced update offers 退出应用 instead of a later option.
        assertTrue(waitDialog("软件更新").contains("退出应用"));
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定下载"));
        // Starting the download replaces the update dialog with the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadCircleDialog);
        Intent install = null;
        // The download runs over idle rounds; the loop stops at the first started activity or
        // after 30 rounds.
        for (int i = 0; i < 30 && install == null; i++) {
            idle();
            install = next();
        }
        assertNotNull("install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority rather than as a file
        // path.
        assertEquals("com.solrarix.iot.homepro.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void m4AboutPageOpensItsWebPages() throws Exception {
        Activity about = fromMe(AccountJobsTest.MANAGER, false, "关于我们");
        assertTrue(text(about.getWindow().getDecorView()).contains("For Android V"));
        Activity web = row(about, "服务协议");
        WebView view = web.findViewById(R.id.wv_webview);
        // The 服务协议 row opens a web activity whose page path ends in /fwxyInfo, loaded with a
        // bearer Authorization header.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/fwxyInfo"));
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization").startsWith("bearer "));
    }

    @Test
    public void m4bWebPageSendsOutsideLinksToTheBrowserAndFailsOnlyForThePageItself() throws Exception {
        WebView view = row(fromMe(AccountJobsTest.MANAGER, false, "关于我们"), "服务协议").findViewById(R.id.wv_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = shadowOf(view).getLastLoadedUrl();
        // A link to another host returns true and opens the browser with an ACTION_VIEW intent,
        // leaving the page's URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://outside.example/x", true)));
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("outside.example", browser.getData().getHost());
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // A URL on the page's own address is loaded in the same WebView.
        client.shouldOverrideUrlLoading(view, request(page + "?next", true));
        assertEquals(page + "?next", shadowOf(view).getLastLoadedUrl());
        // Errors for requests that are not the main frame, an image on the page or on another
        // host, must not replace the page when it finishes.
        client.onReceivedHttpError(view, request(page + ".png", false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(view, request("https://outside.example/i.png", false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "lookup"; }
        });
        client.onPageFinished(view, page);
        assertEquals(page + "?next", shadowOf(view).getLastLoadedUrl());
        // Only an HTTP error for the main frame makes onPageFinished load the bundled 404 page.
        client.onReceivedHttpError(view, request(page, true), new WebResourceResponse("text/html", null, 404, "Not Found", null, null));
        client.onPageFinished(view, page);
        assertEquals("file:///android_asset/404.html", shadowOf(view).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other members return fixed values the
        // client may read.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void m5WebPageBridgeGivesLoginInfoAndFreshToken() throws Exception {
        // A 2 second token lifetime lets the test pass the refresh point within a short sleep.
        CloudServer.state().setTokenLifetime(2);
        Activity web = row(fromMe(AccountJobsTest.MANAGER, false, "系统设置"), "第三方默认组织");
        // The bridge object is taken from the WebView's registered JavaScript interfaces under the
        // name AndroidApi.
        AndroidApi api = (AndroidApi) shadowOf((WebView) web.findViewById(R.id.wv_webview)).getJavascriptInterface("AndroidApi");
        String info = api.jsCallNativeMethod("getLoginInfo", "");
        assertTrue(info, info.contains("\"homeId\":\"H0001\"") && info.contains("GW000001") && info.contains("clientId"));
        String old = BaseApplication.sqHelper.getUserToken().getAccessToken();
        Thread.sleep(1500); // past half the token's life: the page's request refreshes it
        String token = com.alibaba.fastjson.JSON.parseObject(api.jsCallNativeMethod("getToken", "")).getString("token");
        assertNotEquals(old, token);
        // The refreshed token must also be the one stored for the user.
        assertEquals(BaseApplication.sqHelper.getUserToken().getAccessToken(), token);
        // initCallback takes JSON with funcName and btnText; after idling, the button text shows
        // in tv_menu.
        api.jsCallNativeMethod("initCallback", "{\"funcName\":\"save\",\"btnText\":\"保存\"}");
        idle();
        TextView menu = web.findViewById(R.id.tv_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("保存", menu.getText().toString());
    }

    @Test
    public void m6FeedbackOpensWithAccountInfo() throws Exception {
        // Grants storage read access so the feedback step goes on to the mail chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = me(AccountJobsTest.MANAGER, false);
        AccountJobsTest.unblock();
        // The feedback entry is found by its view tag, not its text.
        main.getWindow().getDecorView().findViewWithTag("用户反馈").performClick();
        idle();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT; its body text must carry the MANAGER
        // account.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AccountJobsTest.MANAGER));
    }
}
