package com.alivewallpaperappinfo;

import android.graphics.drawable.Drawable;

/**
 * One entry of the other-apps list, filled by libGDX Json from the list's "app" array; market and
 * drawable are set by AppShowManager. The statics describe this app.
 */
public class AppInfo {
    public String pkg;
    public String url;
    public String[] country;
    public String market;
    public Drawable drawable;

    /**
     * Folder on external storage that saved textures go to.
     */
    public static String getSaveFolder() {
        return "BeachWallpapers";
    }

    public static String getByline() {
        return "Bundled beach textures";
    }

    /**
     * Play Store details page for a package; the name is appended as it stands, so it must be a
     * bare package name.
     */
    public static String getAppLink(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }
}
