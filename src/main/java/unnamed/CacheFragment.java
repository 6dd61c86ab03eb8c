/*
 * Keeps a bitmap cache in a fragment without a view that outlives activity recreation.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;

/**
 * A retained fragment without a view that keeps the page bitmap cache across activity recreation.
 */
public class CacheFragment extends Fragment {

    private static final String TAG = "CacheFragment";

    public LruCache<String, Bitmap> cache;

    /**
     * Finds the fragment by tag or adds one; executePendingTransactions attaches it at once, so a
     * call right after finds it rather than adding another.
     */
    public static CacheFragment findOrCreate(FragmentManager manager) {
        CacheFragment fragment = (CacheFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new CacheFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance, and with it the cache, across recreation.
        setRetainInstance(true);
    }
}
