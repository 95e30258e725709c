/*
 * Shows a web page whose address and optional string map arrive in the launch extras, sending a
 * bearer Authorization header when a stored user token exists and exposing an AndroidApi object to
 * the page's scripts. Script callbacks become Messages on MyHandler, which shows or hides the
 * toolbar menu text; tapping that text calls a page function by name. The WebView client flags
 * main-frame failures in loadError, and onPageFinished then swaps in a bundled error page and sets
 * loadingFail, which makes back() close the screen instead of stepping back through the page
 * history.
 */
package com.solrarix.iot.homepro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.javascript.AndroidApi;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity {
    
    private static final String TAG = WebViewActivity.class.getSimpleName();
    
    private TextView tvMenu;
    private ProgressBar mProgressBar;
    private WebView webView;
    
    private final String mErrorUrl_404 = "file:///android_asset/404.html";
    private final String mErrorUrl = "file:///android_asset/error.html";
    /**
     * Holds whichever bundled error page the most recent error callback picked; onPageFinished
     * loads it when loadError is set.
     */
    private String mCurErrorUrl;
    private final MyHandler handler = new MyHandler(this);
    /**
     * Nothing shown here resets it, so after one failed load back() always leaves the screen
     * rather than returning into the failed page's history.
     */
    private boolean loadingFail;
    /**
     * Set by the error callbacks while a page loads and consumed by onPageFinished, which clears
     * it before loading the error page.
     */
    private boolean loadError;
    /**
     * Name and argument text of the page function the menu button calls, kept in fields so each
     * click reads the values from the latest showBtn call.
     */
    private String funcName;
    private String param;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        
        mProgressBar = findViewById(R.id.progressBar);
        tvMenu = findViewById(R.id.tv_menu);
        tvMenu.setVisibility(View.INVISIBLE);
        ImageView ivBack = findViewById(R.id.iv_back);
        StatusBarUtil.setPaddingSmart(this, findViewById(R.id.toolbar));
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The bundle is used without a null check, so the launch intent must carry extras that
        // include url.
        String url = bundle.getString("url");
        
        HashMap<String, String> params = null;
        try {
            // A missing params entry leaves params null, and a value of another type fails the
            // cast inside the try, so it is only logged and params stays null.
            Serializable serializableMap = bundle.getSerializable("params");
            
            if (serializableMap != null) {
                params = (HashMap<String, String>) serializableMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        webView = findViewById(R.id.wv_webview);
        webView.addJavascriptInterface(new AndroidApi(params, new AndroidApi.Callback() {
            @Override
            public void onBtnCallback(String funcName, String btnText, String param) {
                // Sending through handler moves the toolbar change onto the thread that created
                // the handler, the one that constructed this activity.
                if (handler != null) {
                    
                    Message msg = new Message();
                    // what is 1 only when both funcName and btnText are non-empty; for example
                    // ("save","Save",null) shows the button, while ("","Save",null) sends 2 and
                    // hides it.
                    msg.what = (!StringUtil.isEmpty(funcName) && !StringUtil.isEmpty(btnText)) ? 1 : 2;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("funcName", funcName);
                    jsonObject.put("btnText", btnText);
                    jsonObject.put("param", param);
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                }
            }
            
            @Override
            public void onBack() {
                WebViewActivity.super.back();
            }
        }), "AndroidApi");
        
        // Without a stored token the page loads with no extra headers.
        UserToken userToken = BaseApplication.sqHelper.getUserToken();
        
        Map<String, String> extraHeaders = null;
        if (userToken != null) {
            extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "bearer " + userToken.getAccessToken());
        }
        
        if (extraHeaders != null) {
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                TextView tvTitle = findViewById(R.id.toolbar_title);
                tvTitle.setText(title);
                
                // Below API 23 the HTTP-error callback is not delivered, so the title is checked
                // instead: a title containing 404 or 500 picks the not-found page, and one
                // containing Error picks the generic page.
                if (Build.VERSION.SDK_INT < 23) {
                    if (title.contains("404") || title.contains("500")) {
                        mCurErrorUrl = mErrorUrl_404;
                        loadError = true;
                    } else if (title.contains("Error")) {
                        mCurErrorUrl = mErrorUrl;
                        loadError = true;
                    }
                }
            }
            
            @Override
            public void onProgressChanged(WebView view, int progress) {
                
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    mProgressBar.setProgress(progress);//设置进度值
                }
            }
        });
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            
            //使用WebView加载显示url
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link to another host opens in the browser, away from the AndroidApi bridge.
                if (!StringUtil.isEqual(request.getUrl().getHost(), Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                view.loadUrl(request.getUrl().toString());
                return true;
            }
            
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                LogUtil.d(TAG, "onReceivedHttpError code = " + statusCode);
                // A failed image or script leaves the page itself standing.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Both 404 and 500 map to the not-found page, and any other main-frame status, for
                // example 403, maps to the generic error page.
                if (404 == statusCode || 500 == statusCode) {
                    mCurErrorUrl = mErrorUrl_404;
                } else {
                    mCurErrorUrl = mErrorUrl;
                }
                
                loadError = true;
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                
                // Only connection, DNS and timeout failures of the main frame count; other error
                // codes and subresource failures leave the page as it is.
                if (request.isForMainFrame() && (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT)) {
                    mCurErrorUrl = mErrorUrl;
                    loadError = true;
                }
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The view stays hidden and disabled while any page loads, so a broken page is not
                // revealed before onPageFinished decides what to show.
                webView.setEnabled(false);
                webView.setVisibility(View.INVISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // Loading the error page starts a new load with loadError already cleared, so that
                // page's own onPageFinished takes the else branch and reveals it.
                if (loadError) {
                    loadError = false;
                    loadingFail = true;
                    view.loadUrl(mCurErrorUrl);
                } else {
                    // An error callback can still set loadError during the 100 ms delay, and in
                    // that case the view stays hidden.
                    new Handler().postDelayed(() -> {
                        if (!loadError) {
                            webView.setEnabled(true);
                            webView.setVisibility(View.VISIBLE);
                        }
                    }, 100L);
                }
            }
        });
        
        LogUtil.i(TAG, "打开URL：" + url);
        
        ivBack.setOnClickListener(v -> back());
    }
    
    /**
     * Holds the activity weakly so a queued message does not keep a closed screen in memory; a
     * message that arrives after the activity is collected is dropped.
     */
    public static class MyHandler extends Handler {
        
        WeakReference<WebViewActivity> taskWeakReference;
        
        MyHandler(WebViewActivity taskActivity) {
            taskWeakReference = new WeakReference<>(taskActivity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (taskWeakReference.get() != null) {
                // what 1 carries the JSON built in the script callback, and any other value hides
                // the button.
                if (msg.what == 1) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    taskWeakReference.get()
                            .showBtn(jsonObject.getString("funcName"), jsonObject.getString("btnText"),
                                    jsonObject.getString("param"));
                } else {
                    taskWeakReference.get().hideBtn();
                }
            }
        }
    }
    
    private void showBtn(String funcName, String text, String param) {
        
        this.funcName = funcName;
        this.param = param;
        
        tvMenu.setVisibility(View.VISIBLE);
        tvMenu.setText(text);
        tvMenu.setOnClickListener(v -> {
            if (this.funcName != null && webView != null) {
                // param is inserted as raw script text: funcName save with param 3 runs
                // javascript:save(3), and a null param gives save().
                webView.loadUrl("javascript:" + this.funcName + (this.param != null ? "(" + this.param + ")" : "()"));
            }
        });
    }
    
    private void hideBtn() {
        // The click listener is removed as well, so a hidden button cannot call the previous
        // function.
        tvMenu.setVisibility(View.INVISIBLE);
        tvMenu.setText("");
        tvMenu.setOnClickListener(null);
    }
    
    @Override
    public void back() {
        // After a failed load, or when there is no history, the BaseActivity back handling runs
        // instead.
        if (!loadingFail && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.back();
        }
    }
}
