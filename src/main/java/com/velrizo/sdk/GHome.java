/*
 * Adapts the GHomeChannelBase hooks to the MiCommplatform SDK for initialisation, user agreement,
 * login, logout, payment and an exit command. Each hook starts the SDK call and, from its
 * listener, translates the SDK result code into a GHome code and message handed to doCallback. The
 * lifecycle overrides call super and log, and onDestroy also ends the process. The getters at the
 * end supply the channel code, key, versions and server paths joined to Config.DOMAIN. getInstance
 * lazily creates one shared instance.
 */
package com.velrizo.sdk;

import android.app.Activity;

import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.GHomeChannelBase;
import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.log.LogDebugger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.HashMap;
import java.util.Map;

public final class GHome extends GHomeChannelBase{
    /**
     * Created on the first getInstance call and returned from then on.
     */
    private static GHome instance;
    private static final String GHOME_KEY = "YOUR_GHOME_CHANNEL_KEY";
    private static final String CHANNEL_MARKET_CODE = "G14";
    private static final String LOGIN_URL = "/v1/gchannel/third/account/xiaomi/user";
    private static final String PAY_ORDER_URL = "/v1/gchannel/third/pay/xiaomi/order";

    private static final String CHANNEL_SDK_VERSION = "V3.0.0_12031_201904181022";

    public static GHome getInstance(){
        if (instance == null) {
            instance = new GHome();
        }
        return instance;
    }

    @Override
    protected void channelInitialUI(Activity activity, Map<String, String> params, IGHomeApi.Callback callback) {
        // Reports success at once with an empty result map; params are not read.
        doCallback(activity, callback, 0, "初始化成功", new HashMap<String, String>());
    }

    @Override
    public void channelOnUserAgreement(Activity activity, boolean isUserAction, boolean isAgreed) {
        LogDebugger.println("GHome.channelOnUserAgreement() ->isUserAction:" + isUserAction + " ->isAgreed:" + isAgreed);
        // Only an agreement reaches the SDK, and it is forwarded on the UI thread; a refusal is
        // just logged.
        if (isAgreed) {
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            MiCommplatform.getInstance().onUserAgreed(activity);
                            LogDebugger.println("GHome.channelOnUserAgreement() ->成功调用隐私协议" + activity);
                        }});
        } else {
            LogDebugger.println("GHome.channelOnUserAgreement() ->隐私协议不通过");
        }
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        LogDebugger.println("GHome.onCreate() ->activity=" + activity);
        LogDebugger.println("GHome.onCreate() -> end");
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        LogDebugger.println("GHome.onDestroy()->activity=" + activity);
        LogDebugger.println("GHome.onDestroy()->activity=killProcess" + activity);
        // Terminates the current process once the base class has finished its own onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
        LogDebugger.println("GHome.onDestroy() -> end");
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LogDebugger.println("GHome.onResume() ->activity=" + activity);
        LogDebugger.println("GHome.onResume() -> end");
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        LogDebugger.println("GHome.onPause() ->activity=" + activity);
        LogDebugger.println("GHome.onPause() -> end");
    }

    @Override
    protected void channelLoginUI(Activity activity, IGHomeApi.Callback callback) {

        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
               LogDebugger.println("login response code = " + code);
                // Mapping: 0 passes uid and session, -12 becomes -100, -102 and any unlisted code
                // become -10869608, and -18006 produces no callback at all.
                switch (code) {
                    case -18006:
                        // login still in progress, no callback
                        break;
                    case 0:
                        // The uid is converted to text so both values fit the String map handed
                        // back to the caller.
                        String uid = String.valueOf(accountInfo.getUid());
                        String session = accountInfo.getSessionId();
                        Map<String, String> results = new HashMap<String, String>();
                        results.put("uid", uid);
                        results.put("session", session);
                        doCallback(activity, callback, 0, "登录成功", results);
                        break;
                    case -12:
                        LogDebugger.println("登陆失败取消登陆MI_XIAOMI_GAMECENTER_ERROR_CANCEL_________________________________________________________________________________________________");
                        doCallback(activity, callback, -100, Constants.getErrorMsg(-100), EMPTY_MAP);
                        break;
                    case -102:
                        doCallback(activity, callback, -10869608, Constants.getErrorMsg(-10869608), EMPTY_MAP);
                        break;
                    default:
                        // Same code as the -102 branch, but the message text comes from
                        // Constants.getErrorMsg(1).
                        doCallback(activity, callback, -10869608, Constants.getErrorMsg(1), EMPTY_MAP);
                }
            }
        });
    }

    @Override
    protected void channelLogoutUI(Activity activity, IGHomeApi.Callback callback) {
        LogDebugger.println("登陆失败________________________________________________________________________________________________");
        //渠道没有logout方法，直接回调成功，交给GHome进行登陆数据清理。
        doCallback(activity, callback, 0, "", EMPTY_MAP);
    }


    @Override
    protected void channelPayUI(final Activity activity, Map<String, String> params, final IGHomeApi.Callback callback) {
        // money is parsed before the try block, so a missing or non-numeric value throws out of
        // this method with no callback.
        String payMoney = params.get("money");
        Float price = Float.parseFloat(payMoney);
        // gorder_id becomes the SDK's cp order id and waresid its product code; a missing key
        // gives null.
        String orderId = params.get("gorder_id");
        String productCode = params.get("waresid");

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderId);
        miBuyInfo.setProductCode(productCode);
        // Every purchase is for a single unit of the product code.
        miBuyInfo.setCount(1);

        LogDebugger.println("GHome.channelPayUI() -> start");

        try {
            MiCommplatform.getInstance().miUniPay(activity, miBuyInfo ,new OnPayProcessListener() {
                public void finishPayProcess(int code) {
                    LogDebugger.println("pay response code = " + code);
                    // 0 is success; -12 and -18004 share -10869609; -18005 becomes -10869614; any
                    // other code becomes -10869604.
                    switch (code) {
                        case 0:
                            doCallback(activity, callback, 0, "", new HashMap<String, String>());
                            break;
                        case -12:
                        case -18004:
                            doCallback(activity, callback, -10869609, Constants.getErrorMsg(-10869609), new HashMap<String, String>());
                            break;
                        case -18005:
                            doCallback(activity, callback, -10869614, Constants.getErrorMsg(-10869614), new HashMap<String, String>());
                            break;
                        default:
                            doCallback(activity, callback, -10869604, Constants.getErrorMsg(-10869604), new HashMap<String, String>());
                            break;
                    }
                }
            });
        }catch (Exception e){
            // An exception thrown by the miUniPay call itself is reported with the same -10869604
            // as an unknown result code.
            doCallback(activity, callback, -10869604, Constants.getErrorMsg(-10869604), new HashMap<String, String>());
            e.printStackTrace();
        }
    }

    @Override
    public void doExtendUI(final Activity activity, int command, Map<String, String> params, final IGHomeApi.Callback callback) {
        // The base class gets a null callback, so only this method reports to the caller.
        super.doExtendUI(activity, command, params, null);
        final Map<String, String> outMap = new HashMap<String, String>();
        // Every result for this call echoes the command back under doExtendRequestCommand.
        outMap.put("doExtendRequestCommand", String.valueOf(command));
        switch (command) {
            case 1005:
                // exit game
                MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
                    public void onExit(int code) {
                        // Only exit code 10001 triggers a callback; any other code leaves the
                        // caller without a reply.
                        switch(code){
                            case 10001:
                                doCallback(activity, callback, 0, "", outMap);
                                break;
                        }
                    }
                });break;
            default:
                // Commands other than 1005 are refused with -10869613.
                doCallback(activity, callback, -10869613, Constants.getErrorMsg(-10869613), outMap);
                break;
        }
    }
    @Override
    public void showFloatIconUI(Activity activity, boolean isShow, int code) {
        // Adds nothing beyond the base behaviour.
        super.showFloatIconUI(activity, isShow, code);
    }

    @Override
    protected String getLoginUrl() {
        // Joins the login path to Config.DOMAIN; getOrderUrl does the same with the order path.
        return Config.DOMAIN + LOGIN_URL;
    }

    @Override
    protected String getOrderUrl() {
        return Config.DOMAIN + PAY_ORDER_URL;
    }

    @Override
    public String getChannelCode() {
        return CHANNEL_MARKET_CODE;
    }

    @Override
    protected String getChannelKey() {
        return GHOME_KEY;
    }

    @Override
    protected String getGalmeRaVersion() {
        // Reports the constant held in Version rather than CHANNEL_SDK_VERSION.
        return Version.VERSION;
    }

    @Override
    protected String getChannelSDKVersion() {
        return CHANNEL_SDK_VERSION;
    }
}
