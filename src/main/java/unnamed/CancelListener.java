package unnamed;

import android.content.DialogInterface;

/**
 * Cancel on the folder conversion finished dialog: keeps the original CBRs.
 */
public class CancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
