// Stand-in for Google Mobile Ads (not served by Maven Central): the reward handed to onRewarded.
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount here, unlike the real RewardItem.
 */
public class RewardItem {
}
