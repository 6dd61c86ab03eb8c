package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.comictrim.ImmActivity;
import com.android.comictrim.SettingsActivity;

// Opens the settings screen. The reader applies the changes in onActivityResult, request 1.
public class ShowAllPrefsListener implements DialogInterface.OnClickListener {
    private final ImmActivity activity;

    public ShowAllPrefsListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // an unchanged "Show whole pages" keeps the reader's mode (onActivityResult)
        activity.previousFullPage = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefDisableFraming", false);
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 1);
    }
}
