package unnamed;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad SDK's weak reference to the showing activity.
 */
public class WeakRef<T> extends WeakReference<T> {

    public WeakRef(T referent) {
        super(referent);
    }
}
