package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.comictrim.ImmActivity;

// Stores each tick of the reading settings dialog under its key. Closing the dialog applies them.
public class SettingsMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final SharedPreferences prefs;
    private final String[] keys;

    public SettingsMultiChoiceListener(ImmActivity activity, SharedPreferences prefs, String[] keys) {
        this.prefs = prefs;
        this.keys = keys;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        prefs.edit().putBoolean(keys[which], isChecked).commit();
    }
}
