package unnamed;

import android.content.DialogInterface;

/**
 * Closes the dialog telling the comics were converted to external storage.
 */
public class SdcardInfoListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
