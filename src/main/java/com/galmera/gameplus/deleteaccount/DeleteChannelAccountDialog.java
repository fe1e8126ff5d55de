/*
 * A dialog that takes the user through unlinking a channel account over several clicks of one
 * confirm button. That button's listener reads and advances statusForView. The first click swaps
 * in a second warning text. The second click calls GamePlus.deleteAcct with the stored userId and
 * channelKey. A later click passes the stored result to the callback set by setmCallback and
 * closes the dialog. The cancel button reports code -1 and closes. userId, channelKey and the
 * callback are read only at click time, so they must be set before the buttons are used.
 */
package com.galmera.gameplus.deleteaccount;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.dialog.BaseDialog;
import com.galmera.gameplus.listener.NoFastClickListener;
import com.galmera.gameplus.log.LogDebugger;
import com.galmera.gameplus.utils.ResourceFinder;
import com.galmera.gameplus.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/*
 * 删除渠道账号 弹窗类
 */
public class DeleteChannelAccountDialog extends BaseDialog {
    private final String TAG = DeleteChannelAccountDialog.class.getSimpleName();
    /**
     * Kept to read strings, and cast to Activity when the unlink request is sent, so the dialog
     * must be built with an Activity.
     */
    private final Context mContext;
    private String channelKey; //渠道唯一标识
    private IGHomeApi.Callback mCallback; // 回调函数
    private String userId; // 用户id
    /**
     * Step of the confirm button. 0 shows the second warning text, 1 sends the unlink request, 4
     * waits for its answer and ignores clicks, 2 reports success, and 3 or any other value reports
     * failure.
     */
    int statusForView = 0; // 0 :显示1，1：显示2，2：显示3
    private TextView tvDialogText;

    // 新建对象
    public DeleteChannelAccountDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;

    }

    //获取渠道key(渠道标识)
    public String getChannelKey() {
        return this.channelKey;
    }

    //设置渠道key(渠道标识)
    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    //设置用户ID
    public void setUserId(String userId) {
        this.userId = userId;
    }


    //设置 渠道删除回调函数
    public void setmCallback(IGHomeApi.Callback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogDebugger.println(TAG + "-->DeleteChannelAccountDialog1-onCreate");
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);
        setContentView(ResourceFinder.getLayoutId(getContext(), "gl_dialog_delete_account"));

        //设置版本，查找视图后恢复
        int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
        getContext().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        tvDialogText = (TextView) findViewById(ResourceFinder.getId(getContext(), "tv_dialog_text"));
        final TextView cancel = (TextView) findViewById(ResourceFinder.getId(getContext(), "tv_dialog_cancel"));
        View ok = findViewById(ResourceFinder.getId(getContext(), "tv_dialog_confirm"));
        getContext().getApplicationInfo().targetSdkVersion = targetSdkVersion;
        ok.setOnClickListener(
                new NoFastClickListener() {
                    // 保存解除关联的返回信息，供下一次点击时回调使用
                    final String[] rebackMessage = {"注销失败"};

                    @Override
                    public void onNoFastClick(View v) {
                        switch (statusForView) {
                            case 0:
                                LogDebugger.println(TAG + "-->DeleteChannelAccountDialog-ok");
                                tvDialogText.setText(ResourceFinder.getString(mContext, "gl_dele_acct_text2"));
                                statusForView = 1;

                                break;
                            case 1:

                                LogDebugger.println(TAG + "-->DeleteChannelAccountDialog1-ok");
                                // Moving to 4 before the request sends further clicks to the empty
                                // case 4 until the answer moves the state to 2 or 3. This stops a
                                // second request from being sent while the first is pending.
                                statusForView = 4;
                                GamePlus.deleteAcct((Activity) mContext, userId, channelKey, new IGHomeApi.Callback() {

                                    @Override
                                    public void callback(int code, String message, Map<String, String> params) {
                                        // Once an answer arrives, cancel is hidden, so the next
                                        // confirm click is the only way the result reaches the
                                        // caller.
                                        cancel.setVisibility(View.GONE);
                                        rebackMessage[0] = message;
                                        // Code 0 from deleteAcct counts as success; every other
                                        // code goes to failure state 3.
                                        if (code == 0) {
                                            LogDebugger.println(TAG + "-->DeleteChannelAccountDialog1-ok1" + message);
                                            tvDialogText.setText("渠道账号已解除关联!");
                                            statusForView = 2;
                                        } else {
                                            LogDebugger.println(TAG + "-->DeleteChannelAccountDialog1-ok2" + message);
                                            tvDialogText.setText("渠道账号解除关联失败,请稍后在测试!");
                                            statusForView = 3;
                                        }
                                    }
                                });
                                LogDebugger.println(TAG + "-->DeleteChannelAccountDialog1-ok");
                                break;
                            case 4:
                                break;
                            case 2:
                                LogDebugger.println(TAG + "-->DeleteChannelAccountDialog2-ok");
                                // Success always reports code 0 with the fixed success text and an
                                // empty map; the request's own message is not passed on.
                                mCallback.callback(0, "注销成功", new HashMap<String, String>());
                                dismiss();
                                break;
                            case 3:
                            default:
                                LogDebugger.println(TAG + "-->DeleteChannelAccountDialog3-ok");
                                // Failure reports -1 with the request's message, or the default
                                // failure text if that message is empty. For example, a message of
                                // "" gives "注销失败".
                                mCallback.callback(-1, !StringUtils.isEmpty(rebackMessage[0]) ? rebackMessage[0] : "注销失败", new HashMap<String, String>());
                                dismiss();
                                break;
                        }

                    }
                });

        // 初始化点击事件监听器
        cancel.setOnClickListener(
                new NoFastClickListener() {
                    @Override
                    public void onNoFastClick(View v) {
                        // Cancel reports -1 with its own text, so the caller can tell a cancel
                        // from a failed request only by the message.
                        mCallback.callback(-1, "取消注销", new HashMap<String, String>());
                        dismiss();
                    }
                });

    }

    @Override
    public void show() {
        LogDebugger.println(TAG + "--> DeleteChannelAccountDialog-show");
        // 显示对话框
        super.show();

    }

    /**
     * The argument is a layout resource name. The views and listeners bound in onCreate belong to
     * the layout being replaced.
     */
    public void replaceShowView(String text) {
        setContentView(ResourceFinder.getLayoutId(mContext, text));
    }

}
