package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

// Closing the reading settings dialog applies the stored ticks.
public class SettingsCancelListener implements DialogInterface.OnCancelListener {
    private final ImmActivity activity;

    public SettingsCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.loadPreferences();
    }
}
