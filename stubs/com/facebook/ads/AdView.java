/*
 * Stand-in for the ad SDK's AdView, which no registry here serves; an ad service is not rebuilt.
 * It is an empty view of the banner's height in the banner container: no ad is fetched or shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setMinimumHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.heightDp, getResources().getDisplayMetrics())));
    }

    /**
     * This does nothing here, whereas the SDK's loadAd requests an ad and shows it.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
