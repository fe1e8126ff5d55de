// Stand-in for the Xiaomi game-center SDK (sign-in and billing service), not served here.
// Login answers the account its caller set (-12, cancelled, while none is set); pay answers
// unpaid (-18004) unless a caller sets another code; exit answers 10001.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    private static MiCommplatform sm_instance;

    private int m_loginCode = -12;
    private MiAccountInfo m_account;
    private int m_payCode = -18004;
    private MiBuyInfo m_lastBuyInfo;
    private int m_agreedCount;

    public static synchronized MiCommplatform getInstance() {
        if (sm_instance == null) {
            sm_instance = new MiCommplatform();
        }
        return sm_instance;
    }

    /** Sets the next login answers: code 0 with the account, or another code. */
    public void setLoginAnswer(int code, MiAccountInfo account) {
        m_loginCode = code;
        m_account = account;
    }

    public void setPayCode(int code) {
        m_payCode = code;
    }

    public MiBuyInfo getLastBuyInfo() {
        return m_lastBuyInfo;
    }

    /** How many times the user's consent was recorded. */
    public int getAgreedCount() {
        return m_agreedCount;
    }

    public void onUserAgreed(Activity activity) {
        m_agreedCount++;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(m_loginCode, m_loginCode == 0 ? m_account : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        m_lastBuyInfo = buyInfo;
        listener.finishPayProcess(m_payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }
}
