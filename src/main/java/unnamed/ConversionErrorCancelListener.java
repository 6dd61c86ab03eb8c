package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * Cancel on the dialog of a failed conversion: goes on reading the CBR.
 */
public class ConversionErrorCancelListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;

    public ConversionErrorCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.rarAlertShown = false;
        activity.initViews(Boolean.TRUE);
    }
}
