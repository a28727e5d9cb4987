// Stand-in for the ads SDK's AdListener: no registry here serves that SDK and no ad service can be
// reached, so nothing calls these. a() is kept under the name that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void onAdClosed() {
    }
}
