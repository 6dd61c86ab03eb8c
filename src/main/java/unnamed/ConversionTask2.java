package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Converts every CBR of cbrList into the CBZ at the same index of allFiles: each page's own bytes
 * go into the temp folder and are zipped. Then shows the sdcard or finished dialog (the error
 * dialog on a failure) and notifies. An interrupt (Cancel on the progress dialog) stops it at the
 * next page, leaving the comic it was extracting unconverted.
 */
public class ConversionTask2 implements Runnable {
    public final ArrayList<String> cbrList;
    public final Activity context;
    public final ProgressDialog progressBar;
    public final File folder;
    public final ArrayList<String> allFiles;
    public final boolean needsSdcard;
    public final AlertDialog sdcardAlert;
    public final AlertDialog finishedAlert;
    public final AlertDialog errorAlert;

    public ConversionTask2(ArrayList<String> cbrList, Activity context, ProgressDialog progressBar, File folder,
            ArrayList<String> allFiles, boolean needsSdcard, AlertDialog sdcardAlert, AlertDialog finishedAlert,
            AlertDialog errorAlert) {
        this.cbrList = cbrList;
        this.context = context;
        this.progressBar = progressBar;
        this.folder = folder;
        this.allFiles = allFiles;
        this.needsSdcard = needsSdcard;
        this.sdcardAlert = sdcardAlert;
        this.finishedAlert = finishedAlert;
        this.errorAlert = errorAlert;
    }

    @Override
    public void run() {
        boolean success = true;
        setProgress(0);
        for (int i = 0; i < cbrList.size() && success && !Thread.currentThread().isInterrupted(); i++) {
            PageRenderer renderer = null;
            try {
                renderer = new PageRenderer(context, cbrList.get(i), 1000, 1000);
                String[] pages = new String[renderer.getPageCount()];
                for (int p = 0; p < pages.length && !Thread.currentThread().isInterrupted(); p++) {
                    pages[p] = renderer.extractPage(p, folder).getAbsolutePath();
                }
                if (!Thread.currentThread().isInterrupted() && !ComicUtils.zipFiles(pages, allFiles.get(i))) {
                    new File(allFiles.get(i)).delete();
                    success = false;
                }
            } catch (Exception e) {
                ComicUtils.logError("ConversionTask2", e);
                success = false;
            }
            if (renderer != null) {
                renderer.close();
            }
            // page files of the next comic must not meet these
            folder.listFiles(new ComicUtils.TempFileFilter());
            setProgress(i + 1);
        }
        final boolean converted = success;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish(converted);
            }
        });
    }

    public void setProgress(final int progress) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(cbrList.size());
                progressBar.setProgress(progress);
            }
        });
    }

    // Runs on the UI thread. A progress dialog no longer showing was cancelled.
    public void finish(boolean converted) {
        if (!progressBar.isShowing()) {
            return;
        }
        progressBar.dismiss();
        if (!context.isDestroyed()) {
            if (!converted) {
                errorAlert.show();
            } else if (needsSdcard) {
                sdcardAlert.show();
            } else {
                finishedAlert.show();
            }
        }
        ComicUtils.addNotification(context);
    }
}
