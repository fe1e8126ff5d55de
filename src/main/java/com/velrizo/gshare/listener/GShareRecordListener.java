/*
 * Callbacks for starting and ending a screen recording; a successful end delivers the recorded
 * file's path.
 */
package com.velrizo.gshare.listener;

/**
 * Screen recording callbacks of GRecordEngine.
 */
public interface GShareRecordListener
{
    void onStartRecordSuccess();

    void onStartRecordFailed(String msg);

    void onEndRecordSuccess(String strRecordFilePath);

    void onEndRecordFailed(String msg);
}
