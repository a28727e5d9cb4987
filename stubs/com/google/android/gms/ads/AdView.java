// Stand-in for the ads SDK's banner view: no registry here serves that SDK and no ad service can be
// reached. It keeps the last request it was asked to load and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }

    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }
}
