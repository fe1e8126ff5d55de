/*
 * Shows a web page from a URL inside a dialog with a close icon. onCreate loads contentUrl with
 * JavaScript on, so setContentUrl must be called before the dialog is first shown. The window is
 * kept invisible while loading and is made visible by the WebViewClient once the page finishes. If
 * the finished URL is null or empty, the dialog is dismissed instead and never appears.
 */
package com.galmera.gameplus.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.utils.ResourceFinder;

public class AgreementDialog extends BaseDialog {
    private String contentUrl;

    public AgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不响应 outside touch
        setCanceledOnTouchOutside(false);


        setContentView(ResourceFinder.getLayoutId(getContext(), "gl_dialog_agreement"));

        Window window = getWindow();
        if (window != null) {
            //隐藏dalog的window，由页面加载完成后显示
            window.getDecorView().setVisibility(View.INVISIBLE);
        }

        // The app-wide targetSdkVersion is forced to O only while the WebView is looked up, then
        // restored.
        int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
        getContext().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        WebView webview = (WebView) findViewById(ResourceFinder.getId(getContext(), "webview_agreement"));
        getContext().getApplicationInfo().targetSdkVersion = targetSdkVersion;

        findViewById(
                ResourceFinder.getId(getContext(), "iv_close"))
                .setOnClickListener(new NoFastClickListener() {
                    @Override
                    public void onNoFastClick(View v) {
                        // cancel() rather than dismiss(), so any cancel listener attached to this
                        // dialog also runs on close.
                        AgreementDialog.this.cancel();
                    }
                });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(contentUrl);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("AgreementDialog", "onPageStarted： " + System.currentTimeMillis());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("AgreementDialog", "onPageFinished： " + System.currentTimeMillis() + "url: " + url);
                //判断传入的url是否有效，无效直接关闭页面
                if (url == null || "".equals(url)) {
                    Log.e("AgreeOperaDialog", "url is empty");
                    AgreementDialog.this.dismiss();
                    return;
                }
                Window window = getWindow();
                if (window != null) {
                    //页面加载完成后才显示dialog的window
                    window.getDecorView().setVisibility(View.VISIBLE);
                }
            }
        });
        Log.e("AgreementDialog", System.currentTimeMillis() + "contentUrl: " + contentUrl);
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public String getPageName() {
        return "用户服务内页";
    }
}
