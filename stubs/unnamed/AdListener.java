package unnamed;

/**
 * Stand-in for the ad SDK's load listener: onAdFailedToLoad when no ad loaded, onAdLoaded when one
 * did.
 */
public abstract class AdListener {

    public static final int NO_FILL = 3;

    public abstract void onAdFailedToLoad(int errorCode);

    public abstract void onAdLoaded();
}
