package com.velrizo.sdk;

public class Version {
    /**
     * GHome.getGalmeRaVersion() reports this string.
     */
    public static final String VERSION = "5.0.0.35";
}
