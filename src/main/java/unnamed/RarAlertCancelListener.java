package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * Cancel on the alert shown when a CBR is opened: reads it as it is.
 */
public class RarAlertCancelListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;

    public RarAlertCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.rarAlertShown = false;
        activity.initViews(Boolean.TRUE);
    }
}
