package com.galmera.gameplus.config;

/**
 * Settings of the GamePlus SDK.
 */
public class Config {
    /**
     * Address of the GHome server, from the system property ghome.domain.
     */
    public static final String DOMAIN = System.getProperty("ghome.domain", "http://localhost:18686");
}
