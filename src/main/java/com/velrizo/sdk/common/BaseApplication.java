package com.velrizo.sdk.common;

import android.app.Application;

/**
 * The application class the channel SDK's app extends.
 */
public class BaseApplication extends Application {
}
