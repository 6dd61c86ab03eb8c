package unnamed;

/**
 * Stand-in for the ad SDK's load listener: a(errorCode) when no ad loaded, b() when one did.
 */
public abstract class AdListener {

    public static final int NO_FILL = 3;

    public abstract void a(int errorCode);

    public abstract void b();
}
