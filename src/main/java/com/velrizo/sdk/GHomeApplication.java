/*
 * Application subclass whose onCreate only runs BaseApplication's own startup.
 */
package com.velrizo.sdk;

import com.velrizo.sdk.common.BaseApplication;

public class GHomeApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
