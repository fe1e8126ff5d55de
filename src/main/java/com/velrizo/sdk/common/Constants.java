/*
 * Maps a result code to the message shown for it. Code 1 falls through to default, so it and every
 * unlisted code get the same unknown-error text.
 */
package com.velrizo.sdk.common;

/**
 * Result codes of the GHome API and their messages.
 */
public class Constants {

    public static String getErrorMsg(int code) {
        switch (code) {
            case -100:
                return "用户取消登录";
            case -10869604:
                return "支付失败";
            case -10869608:
                return "登录失败";
            case -10869609:
                return "用户取消支付";
            case -10869613:
                return "不支持的扩展命令";
            case -10869614:
                return "订单已支付，请勿重复购买";
            case 1:
            default:
                return "未知错误";
        }
    }
}
