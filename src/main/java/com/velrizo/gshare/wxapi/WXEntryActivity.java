package com.velrizo.gshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareUtils;

/**
 * Where WeChat sends its answers (the app package's wxapi.WXEntryActivity). The SDK checks and
 * reads the answer in handleIntent; the response goes on to GShareWXEngine as the local broadcast
 * com.velrizo.gshare.sharecallbackfromwxentryactivity, and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    private IWXAPI m_wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_wxApi = WXAPIFactory.createWXAPI(this, GShareUtils.getMetaData(this, "WECHAT_APP_ID"));
        handleWXIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWXIntent(intent);
    }

    private void handleWXIntent(Intent intent)
    {
        // An intent the SDK does not accept as WeChat's answer reaches neither onReq nor onResp.
        if (!m_wxApi.handleIntent(intent, this)) {
            GShareBaseUtility.doLogger("WXEntryActivity: the intent is not a weixin answer.");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req)
    {
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        GShareBaseUtility.doLogger("WXEntryActivity onResp, transaction:" + resp.transaction + ", type:" + resp.getType() + ", errCode:" + resp.errCode);
        Intent intent = new Intent("com.velrizo.gshare.sharecallbackfromwxentryactivity");
        intent.putExtra("transaction", resp.transaction);
        intent.putExtra("respType", resp.getType());
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("errStr", resp.errStr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
