package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad SDK's ad object as the reader calls it. No ad ever loads: load reports a
 * failure to the listener and the delegate is never loaded, so reading goes on.
 */
public class BannerAd {

    public final AdInternal internal = new AdInternal();
    public final String unitId;

    public BannerAd(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void load(AdRequest request, AdListener listener) {
        listener.onAdFailedToLoad(AdListener.NO_FILL);
    }
}
