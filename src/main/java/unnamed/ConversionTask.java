/*
 * Converts the open comic on a worker thread and reports back on the UI thread. run extracts the
 * pages one by one into tempDir, posting progress after each, then zips them to outputPath. finish
 * then picks the failure, sdcard or complete dialog. A cancel shows up two ways: the interrupt
 * flag stops the loop, and a progress dialog no longer showing tells finish to drop the output and
 * go back to reading.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.android.comictrim.ImmActivity;

import java.io.File;

/**
 * Converts the comic open in the reader: writes each page's own bytes into the temp folder, zips
 * them into outputPath, then shows the sdcard, complete or failure dialog. An interrupt (Cancel on
 * the progress dialog) stops it; the output is then dropped and reading goes on.
 */
public class ConversionTask implements Runnable {
    public final ImmActivity activity;
    public final ProgressDialog progressDialog;
    public final String[] pageFiles;
    public final File tempDir;
    public final String outputPath;
    public final Activity context;
    public final AlertDialog sdcardDialog;
    public final AlertDialog completeDialog;
    public final AlertDialog failureDialog;

    public ConversionTask(ImmActivity activity, ProgressDialog progressDialog, String[] pageFiles, File tempDir,
            String outputPath, Activity context, AlertDialog sdcardDialog, AlertDialog completeDialog,
            AlertDialog failureDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.pageFiles = pageFiles;
        this.tempDir = tempDir;
        this.outputPath = outputPath;
        this.context = context;
        this.sdcardDialog = sdcardDialog;
        this.completeDialog = completeDialog;
        this.failureDialog = failureDialog;
    }

    @Override
    public void run() {
        // zipped is set just before zipping starts, so finish knows an output file may exist even
        // if zipping failed.
        boolean zipped = false;
        boolean success = false;
        try {
            setProgress(0, pageFiles.length);
            // The interrupt flag is checked before each page; pageFiles is filled in place with
            // the extracted paths.
            for (int i = 0; i < pageFiles.length && !Thread.currentThread().isInterrupted(); i++) {
                pageFiles[i] = activity.pageRenderer.extractPage(i, tempDir).getAbsolutePath();
                setProgress(i + 1, pageFiles.length);
            }
            if (!Thread.currentThread().isInterrupted()) {
                zipped = true;
                success = ImmActivity.zipFiles(activity, pageFiles, outputPath);
            }
        } catch (Exception e) {
            ComicUtils.logError("ConversionTask", e);
        }
        tempDir.listFiles(new ComicUtils.TempFileFilter());
        final boolean written = zipped;
        final boolean converted = success;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish(written, converted);
            }
        });
    }

    /**
     * Dialog calls go through runOnUiThread because run works off the UI thread; max is set again
     * on each call.
     */
    public void setProgress(final int progress, final int max) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMax(max);
                progressDialog.setProgress(progress);
            }
        });
    }

    // Runs on the UI thread. A progress dialog no longer showing was cancelled.
    public void finish(boolean zipped, boolean converted) {
        boolean cancelled = !progressDialog.isShowing();
        // The zip is deleted whenever zipping began and the result is not kept, whether cancelled
        // or failed.
        if (zipped && (cancelled || !converted)) {
            new File(outputPath).delete();
        }
        if (cancelled) {
            activity.rarAlertShown = false;
            activity.initViews(Boolean.TRUE);
            return;
        }
        progressDialog.dismiss();
        // No dialog is shown over a destroyed activity.
        if (context.isDestroyed()) {
            return;
        }
        if (!converted) {
            failureDialog.show();
        } else if (activity.copiedToSdcard) {
            sdcardDialog.show();
        } else {
            completeDialog.show();
        }
    }
}
