package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * Cancel on the conversion complete dialog: goes on reading the CBR.
 */
public class ConversionCancelListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;

    public ConversionCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.rarAlertShown = false;
        activity.initViews(Boolean.TRUE);
    }
}
