/*
 * Dialog that writes a debug line and reports a page-start or page-end event to GalmeRaLog each
 * time it is shown or dismissed.
 */
package com.galmera.gameplus.dialog;

import android.app.Dialog;
import android.content.Context;

import com.galmera.gameplus.log.LogDebugger;
import com.greport.ghomelog.GalmeRaLog;

/**
 * Dialog whose show and dismiss are logged as page start and end under getPageName.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Defaults to the runtime class's full name, so each subclass reports under its own name
     * unless it overrides this.
     */
    public String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public void show() {
        LogDebugger.println("BaseDialog.show() ->" + getPageName());
        super.show();
        GalmeRaLog.onPageStart(getPageName());
    }

    @Override
    public void dismiss() {
        LogDebugger.println("BaseDialog.dismiss() ->" + getPageName());
        super.dismiss();
        GalmeRaLog.onPageEnd(getPageName());
    }
}
