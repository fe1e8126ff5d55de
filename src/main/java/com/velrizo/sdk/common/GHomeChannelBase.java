/*
 * Template for a channel SDK: each public call moves onto the UI thread, invokes an abstract
 * channel*UI hook and reports through doCallback, which always answers the game on the UI thread.
 * Login and pay also POST a form from channelForm to the GHome server on a new thread. Shared
 * state links the calls: doPrivacyAgreement sets the app id sent in every form, login stores the
 * server's user id, logout clears it on success, and pay sends it. So doPrivacyAgreement should
 * run first, and login before pay.
 */
package com.velrizo.sdk.common;

import android.app.Activity;

import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.dialog.AgreementOperationDialog;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.log.LogDebugger;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.SharedPreferencesUtil;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of a channel SDK. The public calls are what the game uses; each runs the channel's
 * channel*UI template on the UI thread and talks to the GHome server for login and orders.
 */
public abstract class GHomeChannelBase {
    /**
     * Shared read-only map that failure callbacks pass, so receivers cannot add to it.
     */
    protected static final Map<String, String> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>());

    /**
     * Stays "" in every form until doPrivacyAgreement stores an app id.
     */
    private String m_appId = "";
    /** GHome user id of the current login, null when none. */
    private String m_userId;

    public void initialize(final Activity activity, final Map<String, String> params, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.initialize()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The game's callback goes straight to the hook, not through doCallback, so the
                // channel decides its thread.
                channelInitialUI(activity, params, callback);
            }
        });
    }

    /**
     * Logs in with the channel, then verifies the channel's uid and session at the GHome server,
     * whose user id goes to the callback as "userid".
     */
    public void login(final Activity activity, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.login()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                channelLoginUI(activity, new IGHomeApi.Callback() {
                    public void callback(int code, String message, Map<String, String> params) {
                        // A channel failure passes through with the channel's own code, message
                        // and params.
                        if (code != 0) {
                            doCallback(activity, callback, code, message, params);
                            return;
                        }
                        // A fresh map each call, so uid and session never leak into other
                        // requests.
                        final Map<String, String> form = channelForm();
                        form.put("uid", params.get("uid"));
                        form.put("session", params.get("session"));
                        // The server request runs off the UI thread; every answer returns through
                        // doCallback.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject res = GamePlus.httpPost(getLoginUrl(), form);
                                    // A reply without "code" counts as -1, so it is a failure too.
                                    if (res.optInt("code", -1) != 0) {
                                        doCallback(activity, callback, -10869608, res.optString("msg", Constants.getErrorMsg(-10869608)), EMPTY_MAP);
                                        return;
                                    }
                                    // A missing "data" or "userid" throws JSONException before the
                                    // assignment. That reports a login failure and keeps any
                                    // earlier user id.
                                    m_userId = res.getJSONObject("data").getString("userid");
                                    Map<String, String> out = new HashMap<String, String>();
                                    out.put("userid", m_userId);
                                    doCallback(activity, callback, 0, "登录成功", out);
                                } catch (Exception e) {
                                    LogDebugger.println("GHomeChannelBase.login() ->" + e);
                                    doCallback(activity, callback, -10869608, Constants.getErrorMsg(-10869608), EMPTY_MAP);
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    public void logout(final Activity activity, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.logout()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                channelLogoutUI(activity, new IGHomeApi.Callback() {
                    public void callback(int code, String message, Map<String, String> params) {
                        if (code == 0) {
                            // Only a successful logout forgets the user; after a failure, pay
                            // still sends the old id.
                            m_userId = null;
                        }
                        doCallback(activity, callback, code, message, params);
                    }
                });
            }
        });
    }

    /**
     * Creates the order at the GHome server, then pays it with the channel; the server's order id
     * is passed on as "gorder_id".
     */
    public void pay(final Activity activity, Map<String, String> params, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.pay() ->" + params);
        // A copy, so adding gorder_id leaves the caller's map untouched.
        final Map<String, String> payParams = new HashMap<String, String>(params);
        final Map<String, String> form = channelForm();
        // Caller keys override the channel fields of the same name. The userid put afterwards
        // overrides any caller userid, and it is null before a login.
        form.putAll(params);
        form.put("userid", m_userId);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject res = GamePlus.httpPost(getOrderUrl(), form);
                    if (res.optInt("code", -1) != 0) {
                        doCallback(activity, callback, -10869604, res.optString("msg", Constants.getErrorMsg(-10869604)), EMPTY_MAP);
                        return;
                    }
                    // For params {"amount":"6"} and a reply whose data holds orderid "A1", the
                    // channel receives {"amount":"6","gorder_id":"A1"}.
                    payParams.put("gorder_id", res.getJSONObject("data").getString("orderid"));
                } catch (Exception e) {
                    LogDebugger.println("GHomeChannelBase.pay() ->" + e);
                    doCallback(activity, callback, -10869604, Constants.getErrorMsg(-10869604), EMPTY_MAP);
                    return;
                }
                // The channel payment starts only after the server created the order, back on the
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        channelPayUI(activity, payParams, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for consent once: an agree saved on an earlier run answers 0 at once, otherwise the
     * consent dialog decides.
     */
    public void doPrivacyAgreement(final Activity activity, String appId, final IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.doPrivacyAgreement() ->appId:" + appId);
        m_appId = appId;
        // A true flag under this key skips the dialog. Its default false means a first run always
        // shows it.
        if (SharedPreferencesUtil.getSharedPreferences(activity, "agreement_checkbox_selected", false)) {
            // isUserAction false marks consent restored from storage; the dialog path passes true.
            channelOnUserAgreement(activity, false, true);
            doCallback(activity, callback, 0, "", EMPTY_MAP);
            return;
        }
        AgreementOperationDialog dialog = new AgreementOperationDialog(activity, ResourceFinder.getStyleId(activity, "gl_app_theme_light"));
        // The string resource is a format pattern filled with Config.DOMAIN to form the agreement
        // URL.
        dialog.setContentUrl(String.format(ResourceFinder.getString(activity, "gl_agreement_content"), Config.DOMAIN));
        dialog.setOperationListener(new AgreementOperationDialog.AgreementOperationListener() {
            public void onOperateCallback(boolean agree) {
                channelOnUserAgreement(activity, true, agree);
                if (agree) {
                    doCallback(activity, callback, 0, "", EMPTY_MAP);
                } else {
                    // A refusal reports code -1, which the channel hook also sees as isAgreed
                    // false.
                    doCallback(activity, callback, -1, "玩家不同意隐私条款", EMPTY_MAP);
                }
            }
        });
        dialog.show();
    }

    /** Answers on the UI thread; a null callback is ignored. */
    protected void doCallback(Activity activity, final IGHomeApi.Callback callback, final int code, final String msg, final Map<String, String> params) {
        LogDebugger.println("GHomeChannelBase.doCallback() ->code:" + code + " msg:" + msg);
        // Logged even when there is no callback, so each result still shows in the debug log.
        if (callback == null) {
            return;
        }
        // Posting here puts the answer on the UI thread even when login or pay reports from its
        // worker thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                callback.callback(code, msg, params);
            }
        });
    }

    /**
     * Fields sent with each login and order request.
     */
    private Map<String, String> channelForm() {
        Map<String, String> form = new HashMap<String, String>();
        form.put("app_id", m_appId);
        form.put("channel_code", getChannelCode());
        form.put("channel_key", getChannelKey());
        form.put("galmera_version", getGalmeRaVersion());
        form.put("channel_sdk_version", getChannelSDKVersion());
        return form;
    }

    /**
     * Default only logs; a channel overrides this to act on consent.
     */
    public void channelOnUserAgreement(Activity activity, boolean isUserAction, boolean isAgreed) {
        LogDebugger.println("GHomeChannelBase.channelOnUserAgreement() ->isAgreed:" + isAgreed);
    }

    public void doExtendUI(Activity activity, int command, Map<String, String> params, IGHomeApi.Callback callback) {
        LogDebugger.println("GHomeChannelBase.doExtendUI() ->command:" + command);
    }

    public void showFloatIconUI(Activity activity, boolean isShow, int code) {
        LogDebugger.println("GHomeChannelBase.showFloatIconUI() ->isShow:" + isShow);
    }

    public void onCreate(Activity activity) {
        LogDebugger.println("GHomeChannelBase.onCreate()");
    }

    public void onResume(Activity activity) {
        LogDebugger.println("GHomeChannelBase.onResume()");
    }

    public void onPause(Activity activity) {
        LogDebugger.println("GHomeChannelBase.onPause()");
    }

    public void onDestroy(Activity activity) {
        LogDebugger.println("GHomeChannelBase.onDestroy()");
    }

    /**
     * Called on the UI thread from initialize.
     */
    protected abstract void channelInitialUI(Activity activity, Map<String, String> params, IGHomeApi.Callback callback);

    protected abstract void channelLoginUI(Activity activity, IGHomeApi.Callback callback);

    protected abstract void channelLogoutUI(Activity activity, IGHomeApi.Callback callback);

    protected abstract void channelPayUI(Activity activity, Map<String, String> params, IGHomeApi.Callback callback);

    /**
     * POST target of login's uid and session check.
     */
    protected abstract String getLoginUrl();

    /**
     * POST target that creates the order and returns its orderid.
     */
    protected abstract String getOrderUrl();

    public abstract String getChannelCode();

    protected abstract String getChannelKey();

    protected abstract String getGalmeRaVersion();

    protected abstract String getChannelSDKVersion();
}
