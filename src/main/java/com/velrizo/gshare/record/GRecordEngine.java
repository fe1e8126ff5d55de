/*
 * Drives screen recording with static state shared by the host activity and RecordService.
 * initRecordService keeps a weak reference to the activity; startRecord checks microphone
 * permission, either calls doStart or requests permissions, and the host must forward
 * onRequestPermissionsResult and onActivityResult here. doStart asks for screen-capture consent;
 * on approval onActivityResult records the display density, then starts and binds RecordService
 * with the consent data, output path and even screen size. stopRecord calls into the bound service
 * and reports the result to the listener; dpiO, mStatus and outFilePath are read across the two
 * classes.
 */
package com.velrizo.gshare.record;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velrizo.gshare.R;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.util.GShareLogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class GRecordEngine {
    /**
     * Package-private and null until the first consent, which getRecordStatus maps to 0.
     */
    static RecordStatus mStatus;

    /**
     * Assigned only in onServiceConnected, so stopRecord needs the bind to have completed first.
     */
    private static RecordService mRecordService;

    /**
     * Held weakly so the activity can be collected; public entry points return early when it is
     * gone.
     */
    private static WeakReference<Activity> mActivity = null;

    private static String outFilePath;
    /**
     * Cleared after a successful stop and after a declined consent, so each recording's outcome is
     * reported once.
     */
    private static GShareRecordListener mListener = null;

    private static String TAG = GRecordEngine.class.getSimpleName();

    /**
     * The two request codes let onActivityResult and onRequestPermissionsResult tell the
     * screen-capture consent from the permission request.
     */
    private static final int RECORD_REQUEST_CODE = 165;
    private static final int AUDIO_REQUEST_CODE = 169;

    public static void initRecordService(Activity context) {
        mActivity = new WeakReference<>(context);
    }

    private static ServiceConnection mConnection;

    public static void startRecord(GShareRecordListener listener) {
        if (mActivity == null || mActivity.get() == null) {
            return;
        }
        mListener = listener;
        // When audio permission is already granted the permission dialog is skipped and consent is
        // requested at once.
        boolean granted = ActivityCompat.checkSelfPermission(mActivity.get(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            doStart();
        } else {
            String[] permissionsAll;
            // On API 33 and above notification permission is asked alongside, but
            // onRequestPermissionsResult only requires RECORD_AUDIO to proceed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// android13
                permissionsAll = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS
                };
            } else {
                permissionsAll = new String[]{
                        Manifest.permission.RECORD_AUDIO
                };
            }
            ActivityCompat.requestPermissions(mActivity.get(),
                    permissionsAll,
                    AUDIO_REQUEST_CODE);
        }
    }

    /**
     * Public, so a caller can reach consent directly; the answer arrives in onActivityResult with
     * RECORD_REQUEST_CODE.
     */
    public static void doStart() {
        if (mActivity == null || mActivity.get() == null) return;
        // 用于获取权限
        MediaProjectionManager projectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        mActivity.get().startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    /**
     * Display density captured at consent and read by RecordService when it creates the virtual
     * display.
     */
    public static int dpiO;

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivity == null || mActivity.get() == null) return;
        // The listener hears success and the status becomes RECORDING before the data check, and
        // before the service exists.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (mListener != null) {
                mListener.onStartRecordSuccess();
            }
            mStatus = RecordStatus.RECORDING;
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager windowManager = mActivity.get().getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(metric);
            dpiO = metric.densityDpi;

            if (data != null) {
                Intent intent = new Intent(mActivity.get(), RecordService.class);
                intent.putExtra("code", Activity.RESULT_OK);
                intent.putExtra("data", data);
                // The file name is the current millisecond clock plus .mp4, e.g. 12345.mp4 inside
                // the ScreenRecord folder.
                outFilePath = getSaveDirectory(mActivity.get()) + System.currentTimeMillis() + ".mp4";
                GShareLogUtils.i(TAG, "record video outFilePath: " + outFilePath);
                intent.putExtra("path", outFilePath);
                intent.putExtra("width", getScreenWidth());
                intent.putExtra("height", getScreenHeight());
                // The same intent both starts the service, delivering its extras to
                // onStartCommand, and binds to it for the instance used by stopRecord.
                mActivity.get().startService(intent);
                // 绑定服务以获取RecordService实例
                mConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) service;
                        mRecordService = recordBinder.getRecordService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };
                mActivity.get().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }

        } else if (requestCode == RECORD_REQUEST_CODE) {
            // A declined consent reports failure and drops the listener so later callbacks cannot
            // reach it. Other request codes belong to other screens and are ignored.
            if (mListener != null) {
                mListener.onStartRecordFailed(mActivity.get().getResources().getString(R.string.gl_share_error_no_permission1));
                mListener = null;
            }
        }
    }

    /**
     * Odd sizes are rounded down to even, e.g. 1081 becomes 1080, keeping the size even for the
     * H.264 recorder; the result is 0 only when initRecordService was never called.
     */
    public static int getScreenWidth() {
        if (mActivity == null) return 0;
        WindowManager wm = (WindowManager) mActivity.get()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        if ((screenWidth & 1) == 1) {
            screenWidth -= 1;
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (mActivity == null) return 0;
        WindowManager wm = (WindowManager) mActivity.get()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        if ((screenHeight & 1) == 1) {
            screenHeight -= 1;
        }
        return screenHeight;
    }

    /**
     * Returns the ScreenRecord folder under the app's external files dir with a trailing
     * separator, so a file name can be appended directly; returns null when storage is not mounted
     * or the folder cannot be made.
     */
    private static String getSaveDirectory(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootDir = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "ScreenRecord"+ File.separator;

            File file = new File(rootDir);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return null;
                }
            }
            GShareLogUtils.i(TAG, "record video save path: " + rootDir);
            return rootDir;
        } else {
            return null;
        }
    }

    /**
     * Only unbinds; the recording itself is stopped by stopRecord. Clearing mConnection makes a
     * second call do nothing.
     */
    public static void destroyRecordService() {
        if (mActivity != null) {
            Activity activity = mActivity.get();
            if (activity != null) {
                if (mConnection != null) {
                    activity.unbindService(mConnection);
                    mConnection = null;
                }
            }
        }
    }

    /**
     * Status passes through STOPRECORDING and always ends IDLE; the listener is cleared on success
     * but kept on failure.
     */
    public static boolean stopRecord() {
        mStatus = RecordStatus.STOPRECORDING;
        boolean success = mRecordService.stopRecord();
        if (success) {
            if (mListener != null) {
                mListener.onEndRecordSuccess(outFilePath);
                mListener = null;
            }
        } else {
            if (mListener != null) {
                mListener.onEndRecordFailed("录屏结束失败");
            }
        }

        mStatus = RecordStatus.IDLE;

        return success;
    }

    public static String getRecordFilePath() {
        return outFilePath;
    }

    /**
     * Returns the enum ordinal, with 0 when no recording has been started yet.
     */
    public static int getRecordStatus() {
        if (mStatus == null) return 0;
        return mStatus.ordinal();
    }

    /**
     * Handles only AUDIO_REQUEST_CODE; permissions other than RECORD_AUDIO in the result never
     * block the start.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        if (requestCode == AUDIO_REQUEST_CODE) {
            StringBuilder strBuilder = new StringBuilder();
            // Starts false for an empty result array, e.g. a dismissed dialog, so the start fails
            // with an empty prefix.
            boolean audioGranted = grantResults.length > 0;
            // With RECORD_AUDIO and POST_NOTIFICATIONS answered granted and denied, audioGranted
            // stays true and recording proceeds.
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                String permission = permissions[i];
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        audioGranted = false;
                        if (strBuilder.length() > 0) {
                            strBuilder.append("、");
                        }
                        strBuilder.append("录音权限");
                    }
                }
            }

            if (audioGranted) {
                doStart();
            } else {
                if (mListener != null) {
                    mListener.onStartRecordFailed(strBuilder + mActivity.get().getResources().getString(R.string.gl_share_error_request_fail));
                }
            }
        }
    }
}
