/*
 * Base for the page views of the delete-account flow. Subclasses set themselves up in init. show
 * and hide mark page start and end in GalmeRaLog under getPageName.
 */
package com.galmera.gameplus.deleteaccount.ui;

import android.content.Context;

import com.galmera.gameplus.deleteaccount.DeleteChannelAccountDialog;
import com.greport.ghomelog.GalmeRaLog;

public abstract class BaseView {

    public abstract void init(Context context, DeleteChannelAccountDialog dialog);


    public void show() {

        GalmeRaLog.onPageStart(this.getPageName());
    }

    /**
     * Defaults to the full class name, so each subclass is logged under its own name unless it
     * overrides this.
     */
    public String getPageName() {
        return this.getClass().getName();
    }

    public void hide() {

        GalmeRaLog.onPageEnd(this.getPageName());
    }
}
