/*
 * Stand-in for the ad SDK's AdSize, which no registry here serves; an ad service is not rebuilt.
 * Only the banner size that the history dialog asks for.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    /**
     * The SDK's AdSize also carries a width; this stub keeps only the height.
     */
    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
