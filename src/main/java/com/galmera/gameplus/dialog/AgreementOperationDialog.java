/*
 * Shows agreement HTML passed in as text, with agree and disagree buttons that report the choice
 * to the listener and then close. Agreeing also stores true under "agreement_checkbox_selected" in
 * shared preferences. http and https links inside the HTML open in a new AgreementDialog on top,
 * so this WebView stays on the agreement. The back key is swallowed, and the window stays hidden
 * until the HTML has loaded; empty content dismisses the dialog at that point.
 */
package com.galmera.gameplus.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.SharedPreferencesUtil;

public class AgreementOperationDialog extends BaseDialog {
    private String contentData;
    private AgreementOperationListener listener;
    private String TAG = "AgreementOperationDialog";

    public AgreementOperationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Despite the name, the value is HTML text that is rendered as data, not a URL to fetch.
     */
    public void setContentUrl(String contentUrl) {
        this.contentData = contentUrl;
    }

    /**
     * Both buttons call the listener directly, so it must be set before either button can be
     * pressed.
     */
    public void setOperationListener(AgreementOperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不响应 outside touch
        setCanceledOnTouchOutside(false);


        setContentView(ResourceFinder.getLayoutId(getContext(), "gl_dialog_agreement_action"));

        Window window = getWindow();
        if (window != null) {
            //隐藏dalog的window，由页面加载完成后显示
            window.getDecorView().setVisibility(View.INVISIBLE);
        }

        int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
        getContext().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        WebView webview = (WebView) findViewById(ResourceFinder.getId(getContext(), "webview_agreement"));
        getContext().getApplicationInfo().targetSdkVersion = targetSdkVersion;


        final TextView tvAgree = (TextView) findViewById(
                ResourceFinder.getId(getContext(), "bt_agree"));
        final TextView tvDisagree = (TextView) findViewById(
                ResourceFinder.getId(getContext(), "bt_disagree"));

        tvAgree.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference is written before the listener runs, so the listener
                        // already sees the agreed state.
                        SharedPreferencesUtil.setSharedPreferences(getContext(), "agreement_checkbox_selected",true);
                        listener.onOperateCallback(true);
                        AgreementOperationDialog.this.cancel();
                    }
                });
        tvDisagree.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onOperateCallback(false);
                        AgreementOperationDialog.this.cancel();
                    }
                });
        webview.getSettings().setJavaScriptEnabled(true);
        // With a null base URL, the HTML is rendered from the string itself, and relative links
        // have no site to resolve against.
        webview.loadDataWithBaseURL(null,contentData, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // The opened page uses the light theme style and stacks above this dialog, which
                // stays open underneath.
                AgreementDialog agreementDialog = new AgreementDialog(getContext(), ResourceFinder.getStyleId(getContext(), "gl_app_theme_light"));
                agreementDialog.setContentUrl(url);
                agreementDialog.show();
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("AgreeOperaDialog", "onPageStarted： " + System.currentTimeMillis());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("AgreeOperaDialog", "onPageFinished： " + System.currentTimeMillis());
                // Empty content is detected only after the load finishes. The dialog is then
                // dismissed without its window ever having been made visible.
                if (contentData == null || "".equals(contentData)) {
                    Log.e("AgreeOperaDialog", "contentData is empty");
                    AgreementOperationDialog.this.dismiss();
                    return;
                }
                Window window = getWindow();
                if (window != null) {
                    //页面加载完成后才显示dialog的window
                    window.getDecorView().setVisibility(View.VISIBLE);
                }
            }
        });
        Log.e("AgreementDialog", System.currentTimeMillis() + "contentUrl: " + contentData);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the dialog closes only through a button or the
        // empty-content dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public String getPageName() {
        return "用户服务内页";
    }

    /**
     * Called once per button press before the dialog cancels: true from agree, false from
     * disagree.
     */
    public interface AgreementOperationListener {
        void onOperateCallback(boolean agree);
    }
}
