/*
 * Holds the SDK version string as one public constant.
 */
package com.galmera.gameplus;

/**
 * 版本号
 */
public class Version {
    public static final String VERSION = "5.0.0.30";

}
