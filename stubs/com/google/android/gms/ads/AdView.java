// Stand-in for the ads SDK's banner view, which no registry here serves. There is no ad server
// here, so every load fails and the listener is told so.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Posted, so that a listener set right after this call hears of the failed load. */
    public void loadAd(AdRequest adRequest) {
        post(() -> {
            if (adListener != null) {
                // 2: a network error, as no ad server can be reached
                adListener.onAdFailedToLoad(2);
            }
        });
    }
}
