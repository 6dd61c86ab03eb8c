package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

/**
 * Cancel on the progress dialog of a conversion: stops the worker thread. The task, once it has
 * stopped, drops its output and goes on reading the CBR.
 */
public class ProgressCancelListener implements DialogInterface.OnClickListener {
    public final ImmActivity activity;
    public final Thread thread;

    public ProgressCancelListener(ImmActivity activity, Thread thread) {
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        thread.interrupt();
    }
}
