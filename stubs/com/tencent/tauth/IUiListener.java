// Stand-in for the QQ open SDK's com.tencent.tauth.IUiListener (the SDK is not served): the
// callbacks of a share, as GShareQQEngine implements them.
package com.tencent.tauth;

public interface IUiListener
{
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
