/*
 * Stand-in for Google Mobile Ads (an ad service that cannot be had here): a banner view that
 * the layout holds. No ad is ever served, so it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
