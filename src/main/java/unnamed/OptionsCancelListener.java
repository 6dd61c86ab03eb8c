package unnamed;

import android.content.DialogInterface;

import com.android.comictrim.ImmActivity;

// Closes the comic options dialog, leaving the options as they were.
public class OptionsCancelListener implements DialogInterface.OnClickListener {
    private final ImmActivity activity;

    public OptionsCancelListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
