/*
 * Runs as a foreground service that records the screen and microphone into an MP4 file.
 * onStartCommand posts the notification, reads the output path, size and consent data from the
 * intent, prepares a MediaRecorder, mirrors the screen into its surface through a virtual display,
 * and starts it. GRecordEngine binds to reach the instance and calls stopRecord, which stops the
 * recorder, releases display, recorder and projection, and ends the service. isRunning lets
 * stopRecord act once per recording.
 */
package com.velrizo.gshare.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.velrizo.gshare.util.ResourceFinder;

public class RecordService extends Service {
    private final String TAG = RecordService.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String recordFilePath = "";
    private int width;
    private int height;

    private boolean isRunning = false;

    /**
     * Gives a bound client the service instance itself, so calls such as stopRecord run directly
     * on it.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    /**
     * Runs first in onStartCommand, so the service is already in the foreground with notification
     * 117 before the projection is obtained.
     */
    private void createNotificationChannel() {
// 设置点击notification的意图
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent();
        int flag = 0;
        // Above API 30 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set there
        // and 0 is used below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, flag); // 设置PendingIntent
        builder.setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        ResourceFinder.getDrawableId(this, "ic_launcher"))) // 设置通知图标
                .setSmallIcon(ResourceFinder.getDrawableId(this, "ic_launcher")) // 设置通知小图标
                .setContentText("正在录制视频......") // 设置通知内容
                .setWhen(System.currentTimeMillis()); // 设置发送时间

        // Channels exist from API 26; the builder's channel id must match the one created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(this.getPackageName() + "_notiId");
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(this.getPackageName() + "_notiId",
                    "gHomeRecord", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; // 设置为默认的声音
        startForeground(117, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        if (intent != null) {
            recordFilePath = intent.getStringExtra("path");
            // Falls back to 720 by 1080 when the extras are missing.
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1080);
            // The result code defaults to -1 when absent; GRecordEngine always sends RESULT_OK.
            mediaProjection = createMediaProjection(intent.getIntExtra("code", -1), intent.getParcelableExtra("data"));
            mediaRecorder = createMediaRecorder();
            if (mediaRecorder == null) {
                // Preparing failed: nothing records, so stopRecord reports failure.
                release();
                stopForeground(true);
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            virtualDisplay = createVirtualDisplay();
            // A failing start is only printed, and isRunning still becomes true.
            try {
                mediaRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isRunning = true;
        }

        // START_STICKY is returned only when the recorder was prepared or the intent was null.
        return Service.START_STICKY;
    }

    /**
     * Sources are set before the output format, and encoders after it, as MediaRecorder requires
     * this order.
     */
    private MediaRecorder createMediaRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, when both sides exceed 720 and 1080 the size is capped at 720 by 1080,
            // e.g. 1080 by 2400; 720 by 1600 is kept because width is not above 720.
            if (width > 720 && height > 1080) {
                mediaRecorder.setVideoSize(720, 1080);
            } else {
                mediaRecorder.setVideoSize(width, height);
            }
        } else {
            mediaRecorder.setVideoSize(width, height);
        }
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setOutputFile(recordFilePath);

        // From API 30 the bitrate is fixed at 5,242,880 bits per second; below it is width times
        // height times 30 times 0.2, e.g. 720 by 1280 gives 5,529,600.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        } else {
            mediaRecorder.setVideoEncodingBitRate((int) (width * height * 30 * 0.2));
        }

        try {
            // A recorder that fails to prepare is released, and null is returned.
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            return null;
        }
        return mediaRecorder;
    }

    private MediaProjection createMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return mediaProjectionManager.getMediaProjection(resultCode, data);
    }

    /**
     * Needs a prepared recorder for getSurface and GRecordEngine.dpiO set beforehand; the display
     * uses the width and height fields.
     */
    private VirtualDisplay createVirtualDisplay() {
        // From Android 14 (targetSdk 34) capture starts only with a callback registered
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        return mediaProjection.createVirtualDisplay(
                TAG,
                width,
                height,
                GRecordEngine.dpiO,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(),
                null,
                null);
    }

    /**
     * Returns false when no recording is running or the recorder is null; an exception from stop
     * is printed and still counts as success.
     */
    public boolean stopRecord() {
        if (!isRunning) {
            return false;
        }
        isRunning = false;

        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            release();

            stopForeground(true);
            stopSelf();

            return true;
        }
        return false;
    }

    /**
     * The virtual display is released before the recorder whose surface it draws into, and the
     * projection last; on the prepare-failure path only the display and projection parts apply.
     */
    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaProjection.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }
}
