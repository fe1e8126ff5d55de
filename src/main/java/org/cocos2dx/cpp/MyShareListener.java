/*
 * Handles share callbacks by showing short toasts. It shows messages on open and cancel, shows a
 * not-installed message for certain platform types on error, and does nothing on completion. The
 * activity used for the toasts sits in a static field, so every instance shares it, and
 * setCurActivity must be called before any callback arrives.
 */
package org.cocos2dx.cpp;

import android.widget.Toast;

import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.galmera.gameplus.utils.ToastUtil;

public class MyShareListener implements GShareListener {

    private static AppActivity m_appActivity;

    public void setCurActivity(AppActivity a_appActivity)
    {
        m_appActivity = a_appActivity;
    }

    @Override
    public void onOpen(GSharePlatformType type) {
        ToastUtil.showMessage(m_appActivity, type+"share onOpen", Toast.LENGTH_SHORT);
    }

    @Override
    public void onComplete(GSharePlatformType type) {
        //分享完成时不做处理
    }

    /**
     * Every error is shown as the app not being installed, and msg is ignored. Both WEIXIN types
     * share one message, and types not listed here show nothing.
     */
    @Override
    public void onError(GSharePlatformType type, String msg) {
        //提示对应的分享应用未安装
        if ((type == GSharePlatformType.WEIXIN_PLATFORM) || (type == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM)) {
            ToastUtil.showMessage(m_appActivity,"没有安装微信APP", Toast.LENGTH_SHORT);
        } else if (type == GSharePlatformType.QQ_PLATFORM) {
            ToastUtil.showMessage(m_appActivity,"没有安装QQ APP", Toast.LENGTH_SHORT);
        } else if (type == GSharePlatformType.SINA_WB_PLATFORM) {
            ToastUtil.showMessage(m_appActivity,"没有安装新浪微博APP", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onCancel(GSharePlatformType type) {
        ToastUtil.showMessage(m_appActivity, type+"share onCancel", Toast.LENGTH_SHORT);
    }

}
