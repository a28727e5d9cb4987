/*
 * Checks under Robolectric that AdHelper loads a banner request carrying the
 * "android_studio:ad_template" agent, and that it builds and loads an interstitial with the
 * configured unit id. The second test reads the helper's private interstitialAd field to see which
 * ad the helper currently holds.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    /**
     * Robolectric's application context, used to build each helper and to look up the expected ad
     * unit id.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheBanner() {
        AdView adView = new AdView(context);
        assertTrue(new AdHelper(adView, context).loadBannerAd());
        assertEquals("android_studio:ad_template", adView.getLoadedRequest().getRequestAgent());
    }

    @Test
    public void preparesAFreshInterstitialWhenOneCloses() throws Exception {
        AdHelper helper = new AdHelper(context);
        InterstitialAd ad = helper.getInterstitialAd();
        assertEquals(context.getString(R.string.interstitial_ad_unit_id), ad.getAdUnitId());
        assertEquals("android_studio:ad_template", ad.getLoadedRequest().getRequestAgent());
        AdHelper.InterstitialListener listener = (AdHelper.InterstitialListener) ad.getAdListener();

        // Read by reflection because getInterstitialAd does not return the held ad, as the last
        // assertion shows.
        Field current = AdHelper.class.getDeclaredField("interstitialAd");
        current.setAccessible(true);
        // A failed load, here with error code 0, must keep the same ad; only closing swaps in a
        // new, loaded one.
        listener.onAdFailedToLoad(0);
        assertSame(ad, current.get(helper));
        listener.onAdClosed();
        InterstitialAd fresh = (InterstitialAd) current.get(helper);
        assertNotSame(ad, fresh);
        assertEquals(ad.getAdUnitId(), fresh.getAdUnitId());
        assertEquals("android_studio:ad_template", fresh.getLoadedRequest().getRequestAgent());
        assertNotSame(fresh, helper.getInterstitialAd());
    }
}
