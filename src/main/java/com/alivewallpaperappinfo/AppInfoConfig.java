package com.alivewallpaperappinfo;

/**
 * Where the other-apps list lives. The system property "appinfo.json.url" overrides the default,
 * the list stand-in served on this machine (see README).
 */
public class AppInfoConfig {
    /**
     * Read on each call, so a property set later applies to the next call.
     */
    public static String getJsonUrl() {
        return System.getProperty("appinfo.json.url", "http://localhost:8000/list/apps.json");
    }
}
