package unnamed;

import android.content.DialogInterface;

/**
 * Cancel on the progress dialog of a folder conversion: stops the worker thread.
 */
public class CancelButtonListener implements DialogInterface.OnClickListener {
    public final Thread thread;

    public CancelButtonListener(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        thread.interrupt();
    }
}
