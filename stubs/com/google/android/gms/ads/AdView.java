// Stand-in for the ad service's AdView, which is not served here and is not rebuilt: an empty view
// with only the members MainActivity calls. No ad is fetched, so a loaded request stays in flight
// until the view is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest _request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        return _request != null;
    }

    public void loadAd(AdRequest request_) {
        _request = request_;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        _request = null;
    }
}
