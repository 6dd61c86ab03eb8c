package unnamed;

/**
 * Stand-in for the ad SDK's full-screen ad callback.
 */
public interface FullScreenCallback {
}
