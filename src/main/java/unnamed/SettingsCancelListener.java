package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

// Closing the reading settings dialog applies the stored ticks and keeps the reader's full-page mode.
public class SettingsCancelListener implements DialogInterface.OnCancelListener {
    private final ImmActivity activity;

    public SettingsCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        boolean fullPage = activity.fullPageMode;
        activity.loadPreferences();
        activity.fullPageMode = fullPage;
    }
}
