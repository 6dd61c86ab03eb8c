package unnamed;

/**
 * Stand-in for the ad SDK's wrapper that hands a full-screen callback to the remote ad.
 */
public class RewardCallbackWrapper {

    public final FullScreenCallback callback;

    public RewardCallbackWrapper(FullScreenCallback callback) {
        this.callback = callback;
    }
}
