package unnamed;

import android.content.DialogInterface;

/**
 * Closes the dialog telling the folder holds no CBR to convert.
 */
public class NoCbrListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
