/*
 * Publishes the app's bundled texture images as a Muzei art source. onCreate builds one Artwork
 * per entry in AppSetWallpaper.textures, onLoadRequested adds that list on the first load, and
 * openFile streams the matching asset back. The asset manager and package name captured in
 * onCreate are reused by openFile.
 */
package com.calbetor.muzei;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.alivewallpaperappinfo.AppInfo;
import com.google.android.apps.muzei.api.provider.Artwork;
import com.google.android.apps.muzei.api.provider.MuzeiArtProvider;
import com.ixvaro.alphagradle.AppSetWallpaper;
import com.ixvaro.beach.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperArtProvider extends MuzeiArtProvider {

    /**
     * Fixed when the class is initialized; it sets how many artworks onCreate builds.
     */
    private static final int textureCount = AppSetWallpaper.textures.length;

    private String packageName;
    private List<Artwork> artworks;
    private AssetManager assetManager;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        assetManager = context.getAssets();
        artworks = new ArrayList<>();

        packageName = context.getPackageName();
        // For example, three textures give the URIs texture/a0.jpg through texture/a2.jpg. Each
        // relative URI's path is the asset path that openFile later opens.
        for (int i = 0; i < textureCount; i++) {
            artworks.add(new Artwork.Builder()
                    .persistentUri(Uri.parse("texture/a" + i + ".jpg"))
                    .title(context.getString(R.string.app_name))
                    .byline(AppInfo.getByline())
                    .webUri(Uri.parse(AppInfo.getAppLink(packageName)))
                    .build());
        }
        return super.onCreate();
    }

    @Override
    protected void onLoadRequested(boolean initial) {
        // Later load requests add nothing, so the published set stays as the first call left it.
        if (initial) {
            addArtwork(artworks);
        }
    }

    @Override
    protected InputStream openFile(Artwork artwork) throws IOException {
        String path = artwork.getPersistentUri().getPath();
        InputStream inputStream = null;
        // An artwork with no path yields a null stream instead of an exception.
        if (path != null) {
            inputStream = assetManager.open(path);
            // Texture assets carry a prefix as long as the package name.
            inputStream.skip(packageName.length());
        }
        return inputStream;
    }
}
