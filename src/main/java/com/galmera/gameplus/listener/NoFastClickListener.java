package com.galmera.gameplus.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming within MIN_CLICK_DELAY_TIME of the last one it passed.
 */
public abstract class NoFastClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private long m_lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - m_lastClickTime < MIN_CLICK_DELAY_TIME) {
            return;
        }
        m_lastClickTime = now;
        onNoFastClick(v);
    }

    public abstract void onNoFastClick(View v);
}
