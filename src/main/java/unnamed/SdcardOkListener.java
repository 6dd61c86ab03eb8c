package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * OK on the dialog telling the comic was converted to external storage: opens the converted comic.
 */
public class SdcardOkListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;
    public final String path;

    public SdcardOkListener(ImmActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImmActivity.reopenComic(activity, path);
    }
}
