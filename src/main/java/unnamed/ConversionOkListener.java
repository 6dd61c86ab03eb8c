package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * OK on the conversion complete dialog: opens the converted comic in place of the CBR.
 */
public class ConversionOkListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;
    public final String path;

    public ConversionOkListener(ImmActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImmActivity.reopenComic(activity, path);
    }
}
