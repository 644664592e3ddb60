// Stand-in for Google Mobile Ads (not served by Maven Central). No ad network is here, so a load
// request is never answered by itself and isLoaded() stays false; only a test's own call answers
// the pending request: markLoadedForTest() fills it, failLoadForTest() fails it. show() then plays
// a loaded ad through to the listener and uses it up.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean requested;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        requested = true;
    }

    public void markLoadedForTest() {
        if (requested) {
            requested = false;
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }
    }

    public void failLoadForTest() {
        if (requested) {
            requested = false;
            listener.onRewardedVideoAdFailedToLoad(3);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Fires every callback at once within this call, even when no ad is loaded, where the real ad
     * shows nothing unless loaded.
     */
    public void show() {
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem());
        listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
    }
}
