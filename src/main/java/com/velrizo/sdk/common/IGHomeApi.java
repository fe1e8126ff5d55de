package com.velrizo.sdk.common;

import java.util.Map;

/**
 * The GHome API's answer: code 0 is success, any other code a failure with its message.
 */
public interface IGHomeApi {

    interface Callback {
        void callback(int code, String message, Map<String, String> params);
    }
}
