/*
 * Builds and loads banner and interstitial ads for one Context. The banner path needs the
 * constructor that takes an AdView. The interstitial path rebuilds the ad on every prepare. Its
 * listener calls prepareInterstitial again when an ad is closed, so a closed interstitial is
 * replaced by a freshly loading one.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
    private AdView adView;
    private Context context;
    private InterstitialAd interstitialAd;

    public AdHelper(Context context) {
        this.context = context;
    }

    public AdHelper(AdView adView, Context context) {
        this.adView = adView;
        this.context = context;
    }

    /**
     * adView is only set by the two-argument constructor, so with the Context-only one this call
     * throws a NullPointerException. It always returns true.
     */
    boolean loadBannerAd() {
        AdRequest MyAdRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(MyAdRequest);
        return true;
    }

    InterstitialAd createInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new InterstitialListener(this));
        return interstitialAd;
    }

    /**
     * Needs createInterstitialAd to have run first, since interstitialAd is assigned only there.
     */
    void loadInterstitialAd() {
        AdRequest MyAdRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        interstitialAd.loadAd(MyAdRequest);
    }

    void prepareInterstitial() {
        createInterstitialAd();
        loadInterstitialAd();
    }

    /**
     * Each call discards the stored interstitial, builds a new one and starts its load, so the
     * returned ad may still be loading.
     */
    public InterstitialAd getInterstitialAd() {
        prepareInterstitial();
        return interstitialAd;
    }

    public static class InterstitialListener extends AdListener {
        AdHelper owner;

        public InterstitialListener(AdHelper self) {
            owner = self;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }

        @Override
        public void a() {
        }

        // Set up and load a fresh interstitial.
        @Override
        public void onAdClosed() {
            owner.prepareInterstitial();
        }
    }
}
