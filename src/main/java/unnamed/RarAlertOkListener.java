package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * OK on the alert shown when a CBR is opened: converts it to CBZ.
 */
public class RarAlertOkListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;

    public RarAlertOkListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImmActivity.convertComic(activity, activity, activity.filePath);
    }
}
