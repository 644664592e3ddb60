package android.app.wallpaper;

/**
 * Placeholder for an SDK 36 class: Robolectric 4.18.1's ShadowWallpaperManager names it in a method
 * signature, so on SDK 35 WallpaperManager fails to load unless a class of this name exists.
 */
public class WallpaperDescription {
}
