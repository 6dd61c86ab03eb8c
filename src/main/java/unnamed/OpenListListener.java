package unnamed;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

/**
 * OK on the folder conversion finished dialog: deletes the converted CBRs, as the reader does for
 * one comic.
 */
public class OpenListListener implements DialogInterface.OnClickListener {
    public final ArrayList<String> files;

    public OpenListListener(ArrayList<String> files) {
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (String file : files) {
            new File(file).delete();
        }
        dialog.dismiss();
    }
}
