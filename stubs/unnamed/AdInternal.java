package unnamed;

import android.app.Activity;
import android.os.RemoteException;

/**
 * Stand-in for the ad SDK's internal ad with its remote delegate. Nothing is ever loaded.
 */
public class AdInternal {

    public final Delegate delegate = new Delegate();

    public static class Delegate {

        public boolean isLoaded() throws RemoteException {
            return false;
        }

        public void setCallback(RewardCallbackWrapper callback) throws RemoteException {
        }

        public void show(WeakRef<Activity> activity) throws RemoteException {
            throw new RemoteException("no ad loaded");
        }
    }
}
