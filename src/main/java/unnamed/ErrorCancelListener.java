package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * Cancel on the dialog of a conversion that could not start: goes on reading the CBR.
 */
public class ErrorCancelListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;

    public ErrorCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.rarAlertShown = false;
        activity.initViews(Boolean.TRUE);
    }
}
