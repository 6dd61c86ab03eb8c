package unnamed;

import android.content.DialogInterface;

/**
 * Closes the dialog of a failed folder conversion.
 */
public class ErrorDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
