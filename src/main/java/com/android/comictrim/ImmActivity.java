/*
 * Shows a comic one panel at a time. PageRenderer draws each page into an LRU bitmap cache, a
 * PageLoadTask scans the page for panel rectangles off the UI thread, and the chosen rectangle is
 * zoomed to fill the screen while four masking views cover the rest. Navigation (forward,
 * backward, seek bar, volume keys) changes currentPage and currentFrame; when a page has no panel
 * list yet, loadPage starts a task whose onPostExecute calls showImageOrAd, which ends in
 * setCurrentImage. The per-page arrays (framePanels for portrait, splitPanels for landscape
 * slices, currentPanels for whichever is in use, plus angles, flags and tasks) must be sized by
 * resetPages before any page loads. Reading position, scan results and per-comic flags are written
 * by savePref and read back in onCreate, and the class can also repackage the comic as a new
 * archive through a ConversionTask thread.
 */
package com.android.comictrim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.comic.trim.R;
import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AdInternal;
import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.BannerAd;
import unnamed.CacheFragment;
import unnamed.ColorSwatch;
import unnamed.ColorUtils;
import unnamed.ComicInfo;
import unnamed.ComicPage;
import unnamed.ComicPrefs;
import unnamed.ComicUtils;
import unnamed.ConversionCancelListener;
import unnamed.ConversionErrorCancelListener;
import unnamed.ConversionOkListener;
import unnamed.ConversionTask;
import unnamed.ErrorCancelListener;
import unnamed.FullScreenCallback;
import unnamed.HashUtil;
import unnamed.Logger;
import unnamed.OptionsCancelListener;
import unnamed.OptionsOkListener;
import unnamed.PageRenderer;
import unnamed.PanZoomTouchListener;
import unnamed.PanelRect;
import unnamed.PanelSortListener;
import unnamed.PixelGrid;
import unnamed.ProgressCancelListener;
import unnamed.RarAlertCancelListener;
import unnamed.RarAlertOkListener;
import unnamed.RewardCallbackWrapper;
import unnamed.SdcardOkListener;
import unnamed.SensorListener;
import unnamed.SettingsCancelListener;
import unnamed.SettingsMultiChoiceListener;
import unnamed.ShowAllPrefsListener;
import unnamed.SplitPanelSortListener;
import unnamed.ViewState;
import unnamed.WeakRef;
import unnamed.ZoomImageView;

/**
 * Raw arrays of generic lists (ArrayList<PanelRect>[]) are created with plain new
 * ArrayList[count], which needs the unchecked suppression.
 */
@SuppressWarnings("unchecked")
public class ImmActivity extends Activity {
    /**
     * Cleared by hideBarsRunnable; no code in this class sets it to true.
     */
    public boolean animating;
    /**
     * When true, passing the last page of the comic can open the next unread comic in comicPaths
     * (see openNextComic).
     */
    public boolean openNext;
    /**
     * Makes openNextComic warn once before it opens the next comic; it is never reset, so only the
     * first end-of-comic press only warns.
     */
    public boolean lastPageWarned;
    /**
     * When true, every page is shown as one whole-page rectangle built by goFullPage instead of
     * scanned panels; resetPages turns it off.
     */
    public boolean fullPageMode;
    /**
     * Enables a second scan with the other detector when the first pass finds nothing or only a
     * page-sized panel; loadPreferences forces it on whenever mangaMode is above 0.
     */
    public boolean autoRescan;
    /**
     * When a page's detected background comes back as 1, this routes the page to scanInlineFrames
     * instead of the colour-based scanners.
     */
    public boolean searchInlineFrames;
    public boolean useVolumeKeys;
    /**
     * Keys are the page index as text for the plain render and the page index plus "R" for the
     * deskewed copy; entry sizes are counted in kilobytes, so the limit is cacheSize KB.
     */
    public LruCache<String, Bitmap> bitmapCache;
    public boolean animationsDisabled;
    /**
     * Set when navigation arrives on another page; together with firstFull it makes
     * setCurrentImage show the whole page before the first or last panel, and setFullPageBitmap
     * clears it again.
     */
    public boolean newPageEntered;
    public boolean disableFramingDouble;
    /**
     * When true, each newly entered page is first shown whole before its panels are stepped
     * through.
     */
    public boolean firstFull;
    /**
     * When true, opening a rar comic at page 0 shows the conversion question dialog before any
     * views are built.
     */
    public boolean rarConversionEnabled;
    /**
     * Remembers whether the progress spinner was visible so a rebuilt layout in initViews keeps
     * the same state.
     */
    public boolean progressVisible;
    /**
     * Controls per-page colour filters built in loadImage and applied in showRegion;
     * loadPreferences forces it off on small caches.
     */
    public boolean colorFilterEnabled;
    /**
     * When true, the four masking views take the page's detected background colour instead of
     * black.
     */
    public boolean colorPanels;
    /**
     * Compared in onActivityResult with the freshly loaded fullPageMode to decide whether the
     * earlier value is restored.
     */
    public boolean previousFullPage;
    /**
     * Makes the renderer use a quality factor of 1.2 instead of 1.0; a change is stored per comic
     * and drops all cached pages and scans.
     */
    public boolean highQuality;
    /**
     * One ComicPage per page while its scan runs, null otherwise; resetPages and onDestroy set
     * cancelled on live entries so the flood-fill loops stop early.
     */
    public ComicPage[] pageScanners;
    /**
     * When false, loadImageRotated returns unrotated bitmaps even for pages with a stored deskew
     * angle.
     */
    public boolean useRotation;
    /**
     * Last displayed drawable and matrix, kept so a rebuilt pageView can show the old image at
     * half opacity while the next page loads.
     */
    public Drawable savedDrawable;
    public String filePath;
    public Matrix savedMatrix;
    public String comicTitle;
    public ComicPrefs comicPrefs;
    public PageRenderer pageRenderer;
    /**
     * Alpha of the four masking views, from the prefOpacity integer divided by 10, so the default
     * 8 gives 0.8.
     */
    public float panelOpacity;
    /**
     * Runnable that only clears animating; hideBars and toastPageNumber remove it from the
     * handler.
     */
    public Runnable hideBarsRunnable;
    public boolean nightMode;
    public ProgressBar progressBar;
    public ImageView panelTop;
    public boolean restarted;
    public ImageView panelBottom;
    public ImageView panelLeft;
    public BannerAd bannerAd;
    public ImageView panelRight;
    public ImageView previewImage;
    public ConstraintLayout previewFrame;
    // screen size in portrait orientation
    public Point screenSize;
    /**
     * Light sensor, or null when the device has none; without one, night mode uses the fixed
     * nightAlpha instead of sensor readings.
     */
    public Sensor sensor;
    public SensorManager sensorManager;
    /**
     * Per page, the panel list in use now; a null entry means the page is not scanned yet, which
     * forward, backward and setCurrentImage treat as the cue to start loading it.
     */
    public ArrayList<PanelRect>[] currentPanels;
    public SensorEventListener sensorListener;
    /**
     * One sixth of the heap limit in kilobytes; it is both the LruCache limit and the tier that
     * picks scan resolution. A 256 MB heap gives 262144 / 6 = 43690.
     */
    public int cacheSize;
    /**
     * Per page, the panels found by scanning, in reading order, each numbered by its index field;
     * saved by savePref under the "_pages" suffix.
     */
    public ArrayList<PanelRect>[] framePanels;
    /**
     * Per page, framePanels with tall frames cut into screen-high slices for landscape; each slice
     * keeps the index of its frame so rotation can map positions between the two lists.
     */
    public ArrayList<PanelRect>[] splitPanels;
    /**
     * Per page filter built once from the page's colour swatches; null until loadImage computes it
     * with filtering on.
     */
    public ColorMatrixColorFilter[] pageColorFilters;
    // background colour of each page; 1 marks a page shown whole
    public int[] pageFlags;
    /**
     * Deskew angle in degrees found by detectPanelsByGrid; a non-zero entry makes display use the
     * rotated bitmap cached under page + "R".
     */
    public float[] pageAngles;
    public boolean barsShown;
    /**
     * Non-null while a PageLoadTask for that page is queued or running; the task clears its own
     * slot so the page can be loaded again later.
     */
    public PageLoadTask[] loadTasks;
    public ZoomImageView pageView;
    public TextView titleText;
    public FrameLayout frameLayout;
    public TextView pageNumberSeek;
    public FrameLayout nightOverlay;
    public TextView backButton;
    public ImageView lensView;
    public TextView settingsButton;
    /**
     * Number of probe steps across each axis in detectPanelsByFill; set by loadPreferences from
     * cacheSize (20 to 30).
     */
    public int scanSteps;
    public TextView shareButton;
    /**
     * Side limits passed to each ComicPage; maxSide also sets the panelThreshold used around
     * findPanels.
     */
    public int minSide;
    public TextView framesButton;
    public int maxSide;
    public TextView optionsButton;
    /**
     * Base colour tolerance for background matching; every tier in loadPreferences sets 80.
     */
    public int margin;
    public TextView pageNumberRight;
    public int screenWidth;
    public TextView prevButton;
    public int screenHeight;
    public TextView forwardButton;
    /**
     * Page whose load the UI is waiting for; onPostExecute only moves the view when it equals
     * currentPage, and setCurrentImage overwrites it with 1000 once a panel is on screen.
     */
    public int loadingPage;
    public ConstraintLayout barsLayout;
    public Toast toast;
    public SeekBar pageSeekBar;
    public boolean useTapToChange;
    public boolean splitLandscape;
    /**
     * Zero-based page index; saved as the comic's reading position and clamped to 0 in onCreate
     * when out of range.
     */
    public int currentPage;
    public boolean showPageNumber;
    /**
     * Page count reported by the renderer; every per-page array is sized to it.
     */
    public int pageCount;
    /**
     * Main-thread handler, used here only to remove pending hideBarsRunnable callbacks.
     */
    public final Handler handler = new Handler();
    public boolean lensDisabled = true;
    public boolean panningSnapDisabled = false;
    public boolean vertical = false;
    public boolean doublePages = false;
    /**
     * Ratio of bitmap size to the on-screen size of the shown region, computed at the end of
     * movePanels and copied into ViewState for the touch listener.
     */
    public float zoomFactor = 1.0F;
    /**
     * Translation of the current region, derived in showRegion and handed to ViewState as the pan
     * start.
     */
    public PointF panOffset = new PointF(0.0F, 0.0F);
    /**
     * Index into currentPanels[currentPage]; values such as -1 and 1000 mean before the first or
     * after the last panel, and setCurrentImage clamps them into range or turns them into a
     * whole-page view.
     */
    public int currentFrame = -1;
    public int initialOffset = 0;
    public int navBarHeight = 0;
    /**
     * 1 after moving forward, -1 after moving backward; preloadNext loads the neighbour page on
     * that side.
     */
    public int direction = 1;
    /**
     * Alpha of the black night overlay when night mode is on and there is no light sensor.
     */
    public float nightAlpha = 0.75F;
    /**
     * Parallel lists from the launching intent; the entry equal to filePath marks where this comic
     * sits in the reading list.
     */
    public ArrayList<String> comicPaths = new ArrayList<>();
    public ArrayList<String> comicTitles = new ArrayList<>();
    // 0 = regular, 1 = irregular, 2 = 4-Koma
    public int scanMode = 0;
    /**
     * Counts pages where the second-pass fill scan succeeded; -1 stops both the counting and the
     * automatic rescan. Above 6, setCurrentImage switches scanMode to 1 and sets it to -1.
     */
    public int irregularCount = 0;
    /**
     * While the rar dialog is up, onConfigurationChanged and onRestart skip building the reading
     * views.
     */
    public boolean rarAlertShown = false;
    /**
     * Set when convertComic has to place its output under external storage instead of next to the
     * source file.
     */
    public boolean copiedToSdcard = false;
    /**
     * Starts at 120 so the first eligible showImageOrAd call may show an ad; reset to 0 when one
     * is shown.
     */
    public int rewardCounter = 120;
    // 0 = regular, 1 = manga, 2 = 4Koma
    public int mangaMode = 0;

    /**
     * Seeds the shared ViewState with this activity's offset and zoom before installing a new
     * touch listener, so panning starts from the current region; errors are only logged.
     */
    public static void setPanAndZoomListener(ImmActivity activity) {
        try {
            ViewState.startOffset = ViewState.offset = activity.panOffset;
            ViewState.zoomFactor = activity.zoomFactor;
            activity.pageView.setOnTouchListener(new PanZoomTouchListener(activity, activity.frameLayout, activity.pageView));
        } catch (Exception e) {
            ComicUtils.logError("setPanAndZoomListener", e);
        }
    }

    /**
     * Swaps the extension to name the output (a .cbz file gives .zip, any other gives .cbz, so
     * /x/a.cbr becomes /x/a.cbz), checks location, name length and free space, then starts a
     * ConversionTask thread behind a progress dialog. The completion, failure and storage dialogs
     * are built up front and handed to the task, which decides which to show.
     */
    public static void convertComic(ImmActivity activity, Activity context, String path) {
        try {
            String dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            // Takes everything after the last dot, so "book.tar.cbz" yields "cbz".
            String extension = path.substring(path.lastIndexOf(".") + 1);
            // The check is case-insensitive, so ".CBZ" also becomes ".zip".
            String newExtension = extension.toLowerCase().equals("cbz") ? ".zip" : ".cbz";
            String outputPath = path.substring(0, path.length() - extension.length() - 1) + newExtension;
            File outputFile = new File(outputPath);
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
            errorBuilder.setTitle(activity.getString(R.string.conversion_error));
            errorBuilder.setCancelable(false);
            errorBuilder.setNegativeButton(R.string.cancel, new ErrorCancelListener(activity));
            AlertDialog dialog;
            // Only paths outside both external storage and the system root are redirected; a path
            // containing either root as text is written beside the source file.
            if (!outputFile.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())
                    && !outputFile.getAbsolutePath().contains(Environment.getRootDirectory().getAbsolutePath())) {
                // The CTrim folder mirrors the source's parent path, so /data/x/a.cbr becomes
                // <external>/CTrim/data/x/a.cbz.
                File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim"
                        + outputFile.getParent());
                if (!sdcardDir.exists() && !sdcardDir.mkdirs()) {
                    errorBuilder.setMessage(activity.getString(R.string.conversion_error_write));
                    dialog = errorBuilder.create();
                    // Both branches return; the error is shown only while the activity is still
                    // alive.
                    if (!context.isDestroyed()) {
                        dialog.show();
                        return;
                    }
                    return;
                }
                outputPath = sdcardDir.getAbsolutePath() + "/" + outputFile.getName();
                activity.copiedToSdcard = true;
            }
            // Output paths over 255 characters get an error dialog instead of a conversion.
            if (outputPath.length() > 255) {
                errorBuilder.setMessage(activity.getString(R.string.conversion_error_filename_length));
                dialog = errorBuilder.create();
                if (context.isDestroyed()) {
                    return;
                }
            } else {
                // Handed empty to ConversionTask, one slot per page.
                String[] pageFiles = new String[activity.pageCount];
                // The temp folder lives in the app data directory and is deleted and made again
                // before each conversion; File.delete removes a directory only when it is empty.
                File tempDir = new File(dataDir + "/temp");
                tempDir.listFiles(new ComicUtils.TempFileFilter());
                tempDir.delete();
                tempDir.mkdir();
                long freeSpace = tempDir.getFreeSpace();
                long comicSize = new File(activity.filePath).length();
                long outputFreeSpace = new File(new File(outputPath).getParent()).getFreeSpace();
                // Both the temp volume and the output volume need more than twice the comic's size
                // free; a 50 MB comic needs over 100 MB on each.
                long requiredSpace = comicSize * 2L;
                if (freeSpace > requiredSpace && outputFreeSpace > requiredSpace) {
                    try {
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle(activity.getString(R.string.conversion));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        AlertDialog.Builder completeBuilder = new AlertDialog.Builder(context);
                        completeBuilder.setTitle(activity.getString(R.string.conversion_complete));
                        completeBuilder.setCancelable(false);
                        completeBuilder.setMessage(activity.getString(R.string.conversion_complete_message));
                        completeBuilder.setPositiveButton(R.string.ok, new ConversionOkListener(activity, outputPath));
                        completeBuilder.setNegativeButton(R.string.cancel, new ConversionCancelListener(activity));
                        AlertDialog completeDialog = completeBuilder.create();
                        AlertDialog.Builder failureBuilder = new AlertDialog.Builder(context);
                        failureBuilder.setTitle(activity.getString(R.string.conversion_error));
                        failureBuilder.setCancelable(false);
                        failureBuilder.setNegativeButton(R.string.cancel, new ConversionErrorCancelListener(activity));
                        AlertDialog failureDialog = failureBuilder.create();
                        AlertDialog.Builder sdcardBuilder = new AlertDialog.Builder(context);
                        sdcardBuilder.setTitle(activity.getString(R.string.conversion_complete));
                        sdcardBuilder.setCancelable(false);
                        sdcardBuilder.setMessage(activity.getString(R.string.conversion_complete_message_sdcard));
                        sdcardBuilder.setPositiveButton(R.string.ok, new SdcardOkListener(activity, outputPath));
                        AlertDialog sdcardDialog = sdcardBuilder.create();
                        progressDialog.setProgress(0);
                        // The task receives every dialog it may need, so the UI code below only
                        // starts it and shows progress.
                        Thread thread = new Thread(new ConversionTask(activity, progressDialog, pageFiles, tempDir,
                                outputPath, context, sdcardDialog, completeDialog, failureDialog));
                        // The cancel button gets the thread so ProgressCancelListener can act on
                        // the running conversion.
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                new ProgressCancelListener(activity, thread));
                        // The thread starts before the dialog shows; the dialog is not cancelable,
                        // so only its button ends it.
                        thread.start();
                        progressDialog.show();
                        return;
                    } catch (Exception e) {
                        ComicUtils.logError("progress", e);
                        return;
                    }
                }
                // Reached when either volume lacks room for the conversion.
                errorBuilder.setMessage(activity.getString(R.string.conversion_error_free_space));
                dialog = errorBuilder.create();
                if (context.isDestroyed()) {
                    return;
                }
            }
            // Shows the name-length or free-space error; the destroyed-activity cases returned
            // above.
            dialog.show();
        } catch (Throwable throwable) {
            // Any Throwable, checked or not, leaves the method unchanged through rethrowUnchecked.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Restarts the reader on a converted file: the new path replaces the current entry in the
     * reading list, this activity finishes, a new one starts, and only then is the file at the old
     * filePath deleted.
     */
    public static void reopenComic(ImmActivity activity, String path) {
        File file = new File(activity.filePath);
        Intent intent = new Intent(activity, ImmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("file", path);
        intent.putExtra("title", activity.comicTitle);
        intent.putExtra("listTitles", activity.comicTitles);
        // the converted comic takes the original's place in the reading list
        Collections.replaceAll(activity.comicPaths, activity.filePath, path);
        intent.putExtra("listComics", activity.comicPaths);
        activity.finish();
        activity.startActivity(intent);
        // filePath still holds the old path here, since only the intent and list were updated.
        file.delete();
    }

    /**
     * Writes each input as a flat entry named by the text after its last slash, copying in 1 KB
     * chunks, and returns false after logging on the first error.
     */
    public static boolean zipFiles(ImmActivity activity, String[] files, String zipPath) {
        boolean success = true;
        ZipOutputStream zipStream = null;
        BufferedInputStream bufferedStream = null;
        try {
            FileOutputStream fileStream = new FileOutputStream(new File(zipPath));
            zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            byte[] buffer = new byte[1024];
            for (String file : files) {
                FileInputStream inputStream = new FileInputStream(file);
                bufferedStream = new BufferedInputStream(inputStream, 1024);
                // Two inputs with the same file name make putNextEntry throw a duplicate-entry
                // error, so the method returns false.
                zipStream.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
                while (true) {
                    int read = bufferedStream.read(buffer, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    zipStream.write(buffer, 0, read);
                }
                // Each input is closed after its entry; the finally block closes only the most
                // recent stream a second time, which has no effect once closed.
                bufferedStream.close();
            }
            zipStream.close();
        } catch (Exception e) {
            ComicUtils.logError("zip", e);
            success = false;
        } finally {
            // closeQuietly ignores nulls and close errors, so a failure before any stream opened
            // still reaches the return.
            IOUtils.closeQuietly(bufferedStream);
            IOUtils.closeQuietly(zipStream);
        }
        return success;
    }

    /**
     * Decides whether a page is portrait. Only with disableFramingDouble set and a valid, cached,
     * not recycled bitmap does it answer from the bitmap (width < height); every other case,
     * including exceptions, falls back to the comic-wide vertical flag.
     */
    public static boolean checkIfVertical(ImmActivity activity, int page) {
        try {
            // The page range check keeps the cache lookup to real pages; an index of -1 or
            // pageCount skips to the fallback.
            if (activity.disableFramingDouble && page >= 0 && page < activity.pageCount) {
                Bitmap bitmap = activity.getCachedPage(page);
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap.getWidth() < bitmap.getHeight();
                }
            }
        } catch (Exception e) {
            ComicUtils.logMessage("checkIfVertical" + page);
        }
        // With the preference off, the result is always the stored vertical flag.
        return activity.vertical;
    }

    /**
     * Marks as panel every pixel that is neither near black nor near white, passes the grid to
     * ComicPage.findPanels, sorts the result into panels and resets noiseCount to 0. In scan mode
     * 1 it first clears everything connected to the top-left corner, so artwork joined to the page
     * edge does not form a panel; a cancel or an overlong fill drops the grid and leaves panels as
     * it was.
     */
    public static void scanInlineFrames(ImmActivity activity, ComicPage page, int index, ArrayList<PanelRect> panels) {
        double factor;
        int color;
        // Irregular mode (1) widens the tolerance to 1.2 times the margin and borders the page in
        // red; the others use 0.8 and white.
        if (activity.scanMode == 1) {
            factor = 1.2;
            color = Color.RED;
        } else {
            factor = 0.8;
            color = Color.WHITE;
        }
        // A 2-pixel border around the page gives the corner fill a start cell that is not near
        // black or white in mode 1.
        Bitmap bitmap = ComicUtils.addBorder(page.bitmap, color, 2);
        // With margin 80 this gives 96 in mode 1 and 64 otherwise.
        int tolerance = (int) (activity.margin * factor);
        int height = page.height;
        int width = page.width;
        int size = height * width;
        int[] pixels = new int[size];
        int[][] grid = new int[height][width];
        // Black has all channels 0, so each black range is 0 to tolerance, and white (255) gives
        // 255 - tolerance to 255; with tolerance 64 black is 0..64 and white 191..255 per channel.
        if ((page.blackRedMin = Color.red(Color.BLACK) - tolerance) < 0) {
            page.blackRedMin = 0;
        }
        if ((page.blackRedMax = Color.red(Color.BLACK) + tolerance) > 255) {
            page.blackRedMax = 255;
        }
        if ((page.blackGreenMin = Color.green(Color.BLACK) - tolerance) < 0) {
            page.blackGreenMin = 0;
        }
        if ((page.blackGreenMax = Color.green(Color.BLACK) + tolerance) > 255) {
            page.blackGreenMax = 255;
        }
        if ((page.blackBlueMin = Color.blue(Color.BLACK) - tolerance) < 0) {
            page.blackBlueMin = 0;
        }
        if ((page.blackBlueMax = Color.blue(Color.BLACK) + tolerance) > 255) {
            page.blackBlueMax = 255;
        }
        // The white bounds use the same clamping, so a tolerance over 255 still keeps every bound
        // within 0..255.
        if ((page.whiteRedMin = Color.red(Color.WHITE) - tolerance) < 0) {
            page.whiteRedMin = 0;
        }
        if ((page.whiteRedMax = Color.red(Color.WHITE) + tolerance) > 255) {
            page.whiteRedMax = 255;
        }
        if ((page.whiteGreenMin = Color.green(Color.WHITE) - tolerance) < 0) {
            page.whiteGreenMin = 0;
        }
        if ((page.whiteGreenMax = Color.green(Color.WHITE) + tolerance) > 255) {
            page.whiteGreenMax = 255;
        }
        if ((page.whiteBlueMin = Color.blue(Color.WHITE) - tolerance) < 0) {
            page.whiteBlueMin = 0;
        }
        if ((page.whiteBlueMax = Color.blue(Color.WHITE) + tolerance) > 255) {
            page.whiteBlueMax = 255;
        }
        int stride = page.width;
        // Pixels are read row by row into a flat array with stride page.width.
        bitmap.getPixels(pixels, 0, stride, 0, 0, stride, page.height);
        int x = 0;
        int y = 0;
        // x and y track the column and row of the flat index p, wrapping x back to 0 at
        // page.width.
        for (int p = 0; p < size; p++) {
            int pixel = pixels[p];
            // The wrap happens before the pixel is stored, so p = page.width lands on row 1,
            // column 0.
            if (x == page.width) {
                y++;
                x = 0;
            }
            int red = pixel >> 16 & 0xff;
            int green = pixel >> 8 & 0xff;
            int blue = pixel & 0xff;
            boolean isBlack = red >= page.blackRedMin && red <= page.blackRedMax && green >= page.blackGreenMin
                    && green <= page.blackGreenMax && blue >= page.blackBlueMin && blue <= page.blackBlueMax;
            boolean isWhite = red >= page.whiteRedMin && red <= page.whiteRedMax && green >= page.whiteGreenMin
                    && green <= page.whiteGreenMax && blue >= page.whiteBlueMin && blue <= page.whiteBlueMax;
            // A pixel value of 0 (fully transparent) counts as background, like near-black and
            // near-white.
            if (!isBlack && !isWhite && pixel != 0) {
                // panel
                grid[y][x] = 1;
            } else {
                // noise
                grid[y][x] = 0;
                page.noiseCount++;
            }
            x++;
        }
        // The grid is built with the mutable flag set so it can be filled and released.
        PixelGrid pixelGrid = new PixelGrid(grid, 0, 0, page.width, page.height, true);
        // The labelled block lets a cancel inside the nested loops leave the whole fill with one
        // break.
        fill:
        {
            if (activity.scanMode == 1) {
                // clear everything reachable from the top left corner
                Point start = new Point(0, 0);
                int gridWidth = pixelGrid.width;
                int gridHeight = pixelGrid.height;
                int cellCount = gridWidth * gridHeight;
                // The row arrays are flattened into one row-major array so the fill can index
                // cells as y * width + x.
                int[] cells = new int[cellCount];
                int offset = 0;
                for (int[] row : pixelGrid.cells) {
                    System.arraycopy(row, 0, cells, offset, row.length);
                    offset += row.length;
                }
                LinkedList<Point> openPixels = new LinkedList<>();
                openPixels.add(start);
                int iterations = 0;
                while (openPixels.size() > 0) {
                    // Caps work at twice the cell count. On cancel or when the cap is hit, the
                    // grid is dropped and the fill stops, so no panels are searched.
                    if (page.cancelled || iterations > cellCount * 2) {
                        pixelGrid = null;
                        break fill;
                    }
                    Point west = openPixels.poll();
                    iterations++;
                    // A queued cell already cleared by an earlier scanline is skipped.
                    if (cells[west.y * gridWidth + west.x] != 0) {
                        Point east = new Point(west.x + 1, west.y);
                        // Scanline fill: clears panel cells westward from the popped cell, queuing
                        // the panel cells directly above and below, then does the same eastward
                        // starting one cell to the right.
                        while (west.x >= 0 && cells[gridWidth * west.y + west.x] == 1) {
                            cells[gridWidth * west.y + west.x] = 0;
                            if (west.y > 0 && cells[(west.y - 1) * gridWidth + west.x] == 1) {
                                openPixels.add(new Point(west.x, west.y - 1));
                            }
                            if (west.y < gridHeight - 1 && cells[(west.y + 1) * gridWidth + west.x] == 1) {
                                openPixels.add(new Point(west.x, west.y + 1));
                            }
                            west.x--;
                        }
                        // The east walk starts at x + 1 because the popped cell itself was handled
                        // by the west walk.
                        while (east.x < gridWidth && cells[gridWidth * east.y + east.x] == 1) {
                            cells[gridWidth * east.y + east.x] = 0;
                            if (east.y > 0 && cells[(east.y - 1) * gridWidth + east.x] == 1) {
                                openPixels.add(new Point(east.x, east.y - 1));
                            }
                            if (east.y < gridHeight - 1 && cells[(east.y + 1) * gridWidth + east.x] == 1) {
                                openPixels.add(new Point(east.x, east.y + 1));
                            }
                            east.x++;
                        }
                    }
                }
                // The filled array becomes a new grid with the same origin and size, replacing the
                // unfilled one.
                pixelGrid = new PixelGrid(cells, pixelGrid.left, pixelGrid.top, pixelGrid.width, pixelGrid.height,
                        pixelGrid.mutable);
            }
        }
        // The threshold is raised to four times maxSide for this call only; with maxSide 800 it is
        // 3200 during findPanels and 200 afterwards.
        page.panelThreshold = activity.maxSide * 4;
        if (pixelGrid != null) page.findPanels(pixelGrid, panels);
        // The lower value, maxSide / 4, is what the page keeps after this scan.
        page.panelThreshold = activity.maxSide / 4;
        if (pixelGrid != null) pixelGrid.release();
        // Panels are put into reading order for this page before the list is stored.
        activity.sortPanels(panels, index);
        page.noiseCount = 0;
    }

    /**
     * Chooses a detector. On the first pass, scan mode 0 uses detectPanelsByGrid and any other
     * mode detectPanelsByFill. On the rescan, modes other than 1 use detectPanelsByFill and, on
     * success, count the page in irregularCount unless it is -1; mode 1 falls through to
     * detectPanelsByGrid. So modes 0 and 1 always rescan with the other method.
     */
    public static void scanPanels(ImmActivity activity, ComicPage page, int index, int color, double factor,
                                  ArrayList<PanelRect> panels, boolean firstPass) {
        if (firstPass) {
            if (activity.scanMode != 0) {
                activity.detectPanelsByFill(page, index, color, factor, panels);
                return;
            }
        } else if (activity.scanMode != 1) {
            // A fill scan that fails leaves irregularCount unchanged.
            if (activity.detectPanelsByFill(page, index, color, factor, panels)) {
                int count = activity.irregularCount;
                if (count != -1) {
                    activity.irregularCount = count + 1;
                    return;
                }
            }
            return;
        }
        // Reached on the first pass in mode 0 and on the rescan in mode 1.
        activity.detectPanelsByGrid(page, index, color, factor, panels);
    }

    /**
     * Steps one panel back. With no panel list for the page it starts a load if none runs and
     * records loadingPage so the task shows the page. Before the first panel it moves to the
     * previous page with currentFrame 1000 and recurses once; setCurrentImage later clamps 1000 to
     * the last panel, so reading backwards enters a page at its end.
     */
    public final void backward(View view) {
        try {
            if (currentPanels[currentPage] == null) {
                // A page already being loaded keeps its running task instead of getting a second
                // one.
                if (loadTasks[currentPage] == null && currentPage >= 0) {
                    loadPage(currentPage);
                }
                // Progress is shown only the first time the user waits for this page, so repeated
                // presses do not stack saved drawables.
                if (loadingPage != currentPage) {
                    showProgress();
                }
                loadingPage = currentPage;
            } else if (currentFrame > 0) {
                currentFrame--;
                showImageOrAd();
            } else if (currentPage > 0) {
                // At page 0 with currentFrame 0, the else branch below only shows a toast.
                currentPage--;
                newPageEntered = true;
                // A large frame index that setCurrentImage or onPostExecute clamps to the last
                // panel of the previous page.
                currentFrame = 1000;
                direction = -1;
                // The recursion either finds the page unscanned and starts a load, or finds panels
                // and shows the last one.
                backward(view);
            } else {
                showToast(getString(R.string.first_page_reached));
            }
        } catch (Exception e) {
            ComicUtils.logMessage("backward");
            reportError(e);
        }
    }

    /**
     * Called before a new page is rendered. With more than one live entry, compares free plus not
     * yet allocated heap (in KB) with cacheSize: below it the cache drops to a quarter, below
     * twice it to a third, below three times it to half, and otherwise nothing happens.
     */
    public final void trimCache() {
        int putCount = bitmapCache.putCount();
        int evictionCount = bitmapCache.evictionCount();
        // Puts minus evictions approximates the live entry count; one entry alone is never
        // trimmed.
        if (putCount - evictionCount > 1) {
            // Heap not yet claimed by the runtime counts as free, since it can still be allocated.
            long unallocated = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
            long freeKb = (Runtime.getRuntime().freeMemory() + unallocated) / 1024L;
            int size = cacheSize;
            LruCache<String, Bitmap> cache;
            int target;
            // With cacheSize 40000 and 30000 KB free, the cache drops to 10000 KB and a garbage
            // collection is requested.
            if (freeKb < size) {
                cache = bitmapCache;
                target = size / 4;
            } else {
                // With cacheSize 40000 and 100000 KB free, the cache drops to 20000 KB, and the
                // method returns without a garbage collection.
                if (freeKb >= size * 2) {
                    if (freeKb < size * 3) {
                        bitmapCache.trimToSize(size / 2);
                    }
                    return;
                }
                cache = bitmapCache;
                target = size / 3;
            }
            cache.trimToSize(target);
            // Reached only from the quarter and third tiers.
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Flood-fills the background from the top-left corner of a bordered copy and treats everything
     * not filled as ink. A lattice of probes starts border traces on ink not already boxed by an
     * earlier border; each trace's bounding box, scaled by page.scale, becomes a panel if large
     * enough. Overlapping boxes are merged until the count settles, then sorted. Returns true with
     * noiseCount 0, or false with noiseCount -1 when the fill stops early or the background share
     * is implausible.
     */
    public final boolean detectPanelsByFill(ComicPage page, int index, int color, double factor, ArrayList<PanelRect> panels) {
        Bitmap bitmap = ComicUtils.addBorder(page.bitmap, color, 2);
        // A white background gets a tolerance 4.5 times wider.
        double ratio = color == Color.WHITE ? 4.5 * factor : factor;
        Point start = new Point(0, 0);
        // margin / 3 is integer division first: with margin 80 it is 26, giving 26 for a dark
        // background and about 117 for white with factor 1.0.
        int tolerance = (int) (margin / 3 * ratio);
        PixelGrid grid = null;
        // A background colour equal to the marker value cannot be told apart from filled cells, so
        // the method fails at once.
        if (color != 10000) {
            // flood fill the background with the marker value 10000
            page.setColorRange(color, tolerance);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel of the bordered bitmap; the fill works on this copy, not the
            // bitmap.
            int size = width * height;
            int[] pixels = new int[size];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            LinkedList<Point> openPixels = new LinkedList<>();
            openPixels.add(start);
            int iterations = 0;
            while (true) {
                if (openPixels.size() <= 0) {
                    // A grid is made only when the queue drains; cancelling or passing the budget
                    // of twice the pixel count leaves grid null.
                    grid = new PixelGrid(pixels, 0, 0, width, height, true);
                    break;
                }
                // The budget of size * 2 pops bounds the work on pages whose fill keeps re-queuing
                // cells.
                if (page.cancelled || iterations > size * 2) {
                    break;
                }
                Point west = openPixels.poll();
                iterations++;
                // Cells already set to the marker are skipped when popped again.
                if (pixels[west.y * width + west.x] != 10000) {
                    Point east = new Point(west.x + 1, west.y);
                    // Scanline fill: each run walks west, then east from x + 1, setting matching
                    // pixels to the marker and queuing matching pixels above and below.
                    while (west.x >= 0 && page.matchesColor(pixels[west.y * width + west.x])) {
                        pixels[width * west.y + west.x] = 10000;
                        if (west.y > 0 && page.matchesColor(pixels[(west.y - 1) * width + west.x])) {
                            openPixels.add(new Point(west.x, west.y - 1));
                        }
                        if (west.y < height - 1 && page.matchesColor(pixels[(west.y + 1) * width + west.x])) {
                            openPixels.add(new Point(west.x, west.y + 1));
                        }
                        west.x--;
                    }
                    // Cells set to the marker no longer match the background, so the west walk's
                    // cells are not revisited here.
                    while (east.x < width && page.matchesColor(pixels[east.y * width + east.x])) {
                        pixels[width * east.y + east.x] = 10000;
                        if (east.y > 0 && page.matchesColor(pixels[(east.y - 1) * width + east.x])) {
                            openPixels.add(new Point(east.x, east.y - 1));
                        }
                        if (east.y < height - 1 && page.matchesColor(pixels[(east.y + 1) * width + east.x])) {
                            openPixels.add(new Point(east.x, east.y + 1));
                        }
                        east.x++;
                    }
                }
            }
        } else {
            grid = null;
        }
        // Both a skipped fill and an interrupted one end here as a failed scan.
        if (grid == null) {
            page.noiseCount = -1;
            return false;
        }
        int gridWidth = grid.width;
        int gridHeight = grid.height;
        // Rebuilt as a two-state map: 0 for filled background, Color.BLACK for everything else;
        // the count of background cells goes into noiseCount.
        int[][] cells = new int[gridHeight][gridWidth];
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                if (grid.cells[row][col] == 10000) {
                    page.noiseCount++;
                    cells[row][col] = 0;
                } else {
                    cells[row][col] = Color.BLACK;
                }
            }
        }
        // Border pixel lists of every trace so far, used to skip probes that are already enclosed.
        ArrayList<ArrayList<Point>> panelsPixelsLists = new ArrayList<>();
        int perimeter = bitmap.getHeight() + bitmap.getWidth();
        int area = bitmap.getHeight() * bitmap.getWidth();
        int noise = page.noiseCount;
        // Background must cover at least five times the width-plus-height and leave at least twice
        // that much ink: for 800 x 1200 that is 10000 to 940000 of 960000 cells.
        int minNoise = perimeter * 5;
        // check size plausibility
        if (noise >= minNoise && noise <= area - minNoise * 2) {
            int steps = scanSteps;
            // With scanSteps 20 and a grid 800 wide, probes sit every 40 cells; a grid narrower
            // than scanSteps gives a step of 0 and the loop would not advance.
            int stepX = gridWidth / steps;
            int stepY = gridHeight / steps;
            Point probe = new Point(0, 0);
            // Probes start one step in, so row 0 and column 0 are never probed.
            for (int y = stepY; y < gridHeight; y += stepY) {
                for (int x = stepX; x < gridWidth; x += stepX) {
                    probe.x = x;
                    probe.y = y;
                    // Only ink cells start traces; background, red border and blue noise cells are
                    // skipped.
                    if (cells[y][x] == Color.BLACK) {
                        boolean under = false;
                        boolean above = false;
                        boolean left = false;
                        boolean right = false;
                        // A probe counts as enclosed only if some earlier border has a point
                        // straight below, above, left and right of it, in any mix of borders.
                        for (ArrayList<Point> border : panelsPixelsLists) {
                            for (Point point : border) {
                                if (point.x == probe.x && point.y > probe.y) {
                                    under = true;
                                }
                                if (point.x == probe.x && point.y < probe.y) {
                                    above = true;
                                }
                                if (point.y == probe.y && point.x > probe.x) {
                                    right = true;
                                }
                                if (point.y == probe.y && point.x < probe.x) {
                                    left = true;
                                }
                            }
                        }
                        // skip points already enclosed by a found panel
                        if (!(under & above & left & right)) {
                            // A fresh Point per trace, since seed becomes the first queue entry
                            // and its x is changed below.
                            Point seed = new Point(x, y);
                            int seedX = seed.x;
                            int seedY = seed.y;
                            // Walks left from the probe to the first cell that is not ink,
                            // stopping at column 1, so the trace starts on the left edge of the
                            // shape.
                            for (; seedX > 1 && cells[seedY][seedX] == Color.BLACK; seedX--) {}
                            seed.x = seedX;
                            LinkedList<Point> openPixels = new LinkedList<>();
                            openPixels.add(seed);
                            // The bounding box starts at the seed and grows as border cells are
                            // found.
                            Point topLeft = new Point(seedX, seedY);
                            Point bottomRight = new Point(seedX, seedY);
                            // Border cells of this trace, later used for the enclosure test of
                            // other probes.
                            ArrayList<Point> borderPixels = new ArrayList<>();
                            int iterations = 0;
                            while (true) {
                                // An empty queue means the trace is complete and its box is
                                // judged.
                                if (openPixels.size() <= 0) {
                                    // Box width and height are scaled back by page.scale; the box
                                    // becomes a panel when that area exceeds page.width *
                                    // page.height / 70, for example 10000 on a 700 x 1000 page.
                                    int scale = page.scale;
                                    // A box too small to keep still has its border stored below,
                                    // so probes inside it are skipped later.
                                    if ((bottomRight.y - topLeft.y) * ((bottomRight.x - topLeft.x) * scale) * scale
                                            > page.width * page.height / 70) {
                                        panels.add(new PanelRect(topLeft.x * scale, topLeft.y * scale,
                                                bottomRight.x * scale, bottomRight.y * scale));
                                    }
                                    break;
                                }
                                // Cancel or more than twice the cell count in pops ends the trace
                                // without adding a box.
                                if (page.cancelled || iterations > cells.length * cells[0].length * 2) {
                                    break;
                                }
                                Point current = openPixels.poll();
                                iterations++;
                                int cy = current.y;
                                int cx = current.x;
                                // Cells already marked red are border cells from this or an
                                // earlier trace and are not processed twice.
                                if (cells[cy][cx] != Color.RED) {
                                    int up = cy - 1;
                                    int down = cy + 1;
                                    int leftX = cx - 1;
                                    int rightX = cx + 1;
                                    // A cell counts as border when any of its eight neighbours is
                                    // background (0).
                                    boolean goodPixel = up >= 0 && cells[up][cx] == 0
                                            || down < cells.length && cells[down][cx] == 0
                                            || leftX >= 0 && cells[cy][leftX] == 0
                                            || rightX < cells[0].length && cells[cy][rightX] == 0
                                            || up >= 0 && leftX >= 0 && cells[up][leftX] == 0
                                            || up >= 0 && rightX < cells[0].length && cells[up][rightX] == 0
                                            || down < cells.length && rightX < cells[0].length && cells[down][rightX] == 0
                                            || down < cells.length && leftX >= 0 && cells[down][leftX] == 0;
                                    // Border cells are marked red and their eight ink neighbours
                                    // queued; ink with no background neighbour is marked blue and
                                    // not followed, so a trace follows the outline, not the
                                    // interior.
                                    if (goodPixel) {
                                        borderPixels.add(current);
                                        if (topLeft.x > current.x) {
                                            topLeft.x = current.x;
                                        }
                                        if (topLeft.y > current.y) {
                                            topLeft.y = current.y;
                                        }
                                        if (bottomRight.x < current.x) {
                                            bottomRight.x = current.x;
                                        }
                                        if (bottomRight.y < current.y) {
                                            bottomRight.y = current.y;
                                        }
                                        // set current as border pixel
                                        cells[current.y][current.x] = Color.RED;
                                        // Neighbours are queued only while still Color.BLACK,
                                        // which keeps red and blue cells out of the queue.
                                        if (current.y - 1 >= 0 && cells[current.y - 1][current.x] == Color.BLACK) {
                                            openPixels.add(new Point(current.x, current.y - 1));
                                        }
                                        if (current.y + 1 < cells.length && cells[current.y + 1][current.x] == Color.BLACK) {
                                            openPixels.add(new Point(current.x, current.y + 1));
                                        }
                                        if (current.x - 1 >= 0 && cells[current.y][current.x - 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x - 1, current.y));
                                        }
                                        if (current.x + 1 < cells[0].length && cells[current.y][current.x + 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x + 1, current.y));
                                        }
                                        // diagonals
                                        if (current.y - 1 >= 0 && current.x - 1 >= 0
                                                && cells[current.y - 1][current.x - 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x - 1, current.y - 1));
                                        }
                                        if (current.y + 1 < cells.length && current.x - 1 >= 0
                                                && cells[current.y + 1][current.x - 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x - 1, current.y + 1));
                                        }
                                        if (current.y - 1 >= 0 && current.x + 1 < cells[0].length
                                                && cells[current.y - 1][current.x + 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x + 1, current.y - 1));
                                        }
                                        if (current.y + 1 < cells.length && current.x + 1 < cells[0].length
                                                && cells[current.y + 1][current.x + 1] == Color.BLACK) {
                                            openPixels.add(new Point(current.x + 1, current.y + 1));
                                        }
                                    } else {
                                        // noise
                                        cells[current.y][current.x] = Color.BLUE;
                                    }
                                }
                            }
                            // Every trace's border is kept, whether or not its box became a panel.
                            panelsPixelsLists.add(borderPixels);
                        }
                    }
                }
            }
            // merge nested and overlapping panels until nothing changes
            int previous = panels != null ? panels.size() : 0;
            // current starts at -1 so the first merge pass always runs.
            int current = -1;
            int size;
            // Stops when two passes in a row leave the same count; lists with fewer than two
            // panels give size 0 and end after two rounds.
            for (; previous != current; previous = current, current = size) {
                if (panels != null && panels.size() > 1) {
                    // The loops walk a snapshot, so removing from panels does not disturb the
                    // iteration.
                    ArrayList<PanelRect> tempPanels = new ArrayList<>(panels);
                    for (PanelRect outer : tempPanels) {
                        for (PanelRect inner : tempPanels) {
                            if (!outer.equals(inner)) {
                                int halfWidth = (inner.bottomRight.x - inner.topLeft.x) / 2;
                                int halfHeight = (inner.bottomRight.y - inner.topLeft.y) / 2;
                                // A box lying fully inside another is dropped.
                                if (outer.topLeft.x <= inner.topLeft.x && outer.bottomRight.x >= inner.bottomRight.x
                                        && outer.topLeft.y <= inner.topLeft.y && outer.bottomRight.y >= inner.bottomRight.y) {
                                    panels.remove(inner);
                                    continue;
                                }
                                // When outer covers inner's centre point, both are replaced by
                                // their union: boxes (0,0,100,100) and (50,50,150,150) become
                                // (0,0,150,150).
                                if (outer.topLeft.x <= inner.topLeft.x + halfWidth
                                        && outer.bottomRight.x >= inner.bottomRight.x - halfWidth
                                        && outer.topLeft.y <= inner.topLeft.y + halfHeight
                                        && outer.bottomRight.y >= inner.bottomRight.y - halfHeight) {
                                    int sizeBefore = panels.size();
                                    panels.remove(outer);
                                    panels.remove(inner);
                                    // The union is added only if a removal happened, since an
                                    // earlier pair in this pass may already have taken one of them
                                    // out of panels.
                                    if (sizeBefore != panels.size()) {
                                        panels.add(new PanelRect(Math.min(outer.topLeft.x, inner.topLeft.x),
                                                Math.min(outer.topLeft.y, inner.topLeft.y),
                                                Math.max(outer.bottomRight.x, inner.bottomRight.x),
                                                Math.max(outer.bottomRight.y, inner.bottomRight.y)));
                                    }
                                }
                            }
                        }
                    }
                    tempPanels.clear();
                    tempPanels.addAll(panels);
                    // remove duplicates
                    for (PanelRect outer : tempPanels) {
                        // Identical boxes are thinned: the first copy met in the snapshot is kept
                        // and later copies are removed.
                        boolean first = true;
                        for (PanelRect inner : tempPanels) {
                            if (outer.topLeft.x == inner.topLeft.x && outer.topLeft.y == inner.topLeft.y
                                    && outer.bottomRight.x == inner.bottomRight.x
                                    && outer.bottomRight.y == inner.bottomRight.y) {
                                if (!first) {
                                    panels.remove(inner);
                                    continue;
                                }
                                first = false;
                            }
                        }
                    }
                    // The count after this pass is compared with the previous one in the loop
                    // header.
                    size = panels.size();
                } else {
                    // Nothing to merge, so the count is set to a value that ends the loop next
                    // round.
                    size = 0;
                }
            }
            // Reading order is applied only after merging, since merging appends unions at the
            // end.
            sortPanels(panels, index);
            page.noiseCount = 0;
            return true;
        }
        page.noiseCount = -1;
        return false;
    }

    /**
     * Estimates page skew from where the artwork starts at the top, rotates the page when that
     * estimate is small, then marks each pixel that differs from the background colour and passes
     * the grid to ComicPage.findPanels. The result is reported through noiseCount: 0 when panels
     * were searched, -1 when the background share was implausible.
     */
    public final void detectPanelsByGrid(ComicPage page, int index, int color, double factor, ArrayList<PanelRect> panels) {
        if (color == Color.WHITE) {
            // A white background gets 1.5 times the tolerance, for example 80 * 1.5 = 120.
            factor *= 1.5;
        }
        Bitmap bitmap = page.bitmap;
        page.setColorRange(color, (int) (margin * factor));
        // The ten sample columns are the odd multiples of width / 20: for width 800 they are 40,
        // 120, 200 and so on up to 760.
        int step = page.width / 20;
        // A zero entry means no artwork found yet in that column; the search starts at row 1, so 0
        // never means a real row.
        int[] firstRows = new int[10];
        int row = 0;
        // find the first non background row on ten columns
        while (row < page.height - 1) {
            row++;
            // getPixel reads from the unrotated bitmap, so the rows reflect the page as rendered.
            if (firstRows[0] == 0 && !page.matchesColor(bitmap.getPixel(step, row))) {
                firstRows[0] = row;
            }
            if (firstRows[1] == 0 && !page.matchesColor(bitmap.getPixel(step * 2 + step, row))) {
                firstRows[1] = row;
            }
            if (firstRows[2] == 0 && !page.matchesColor(bitmap.getPixel(step * 4 + step, row))) {
                firstRows[2] = row;
            }
            if (firstRows[3] == 0 && !page.matchesColor(bitmap.getPixel(step * 6 + step, row))) {
                firstRows[3] = row;
            }
            if (firstRows[4] == 0 && !page.matchesColor(bitmap.getPixel(step * 8 + step, row))) {
                firstRows[4] = row;
            }
            if (firstRows[5] == 0 && !page.matchesColor(bitmap.getPixel(step * 10 + step, row))) {
                firstRows[5] = row;
            }
            if (firstRows[6] == 0 && !page.matchesColor(bitmap.getPixel(step * 12 + step, row))) {
                firstRows[6] = row;
            }
            if (firstRows[7] == 0 && !page.matchesColor(bitmap.getPixel(step * 14 + step, row))) {
                firstRows[7] = row;
            }
            if (firstRows[8] == 0 && !page.matchesColor(bitmap.getPixel(step * 16 + step, row))) {
                firstRows[8] = row;
            }
            if (firstRows[9] == 0 && !page.matchesColor(bitmap.getPixel(step * 18 + step, row))) {
                firstRows[9] = row;
            }
            // The search ends early once all ten columns have a first artwork row.
            boolean complete = true;
            for (int i = 0; i < 10; i++) {
                if (firstRows[i] == 0) {
                    complete = false;
                }
            }
            if (complete) {
                break;
            }
        }
        // Angles between neighbouring sample columns, in degrees.
        float[] angles = new float[9];
        // Neighbouring columns are 2 * step apart: rows 100 and 104 with step 40 give atan(-4 /
        // 80), about -2.86 degrees.
        for (int i = 1; i < 9; i++) {
            int prev = i - 1;
            // A column that never left background keeps 0 and makes a steep outlier, which the
            // trimming below tends to drop.
            angles[prev] = (float) Math.toDegrees(Math.atan((double) (firstRows[prev] - firstRows[i]) / (step * 2)));
        }
        // Sorting puts close values next to each other for the agreement check.
        Arrays.sort(angles);
        // Each angle is appended once, and a second time when within 0.01 degrees of its
        // predecessor, so angles the page agrees on weigh more in the mean.
        ArrayList<Float> values = new ArrayList<>();
        values.add(angles[0]);
        for (int i = 1; i < 9; i++) {
            // close values are counted twice
            if (angles[i] >= (double) angles[i - 1] - 0.01 && angles[i] <= angles[i - 1] + 0.01) {
                values.add(angles[i]);
            }
            values.add(angles[i]);
        }
        float angle;
        // At least 13 weighted values are needed, which takes four or more close pairs; otherwise
        // no rotation is tried.
        if (9 <= values.size() - 4) {
            int size = values.size();
            float[] sorted = new float[size];
            for (int i = 0; i < values.size(); i++) {
                sorted[i] = values.get(i);
            }
            // A mean this close to zero counts as a straight page.
            if (!(Math.abs(page.mean(sorted)) < 0.001)) {
                // drop the values farthest from the mean
                int limit = size - 6;
                // Five trims: each one drops whichever end of the sorted array is farther from the
                // current mean.
                for (int last = size - 1; last > limit; last--) {
                    float mean = page.mean(sorted);
                    // With values -0.5, 0.1, 0.1, 0.2 the mean is about -0.03; -0.5 is farther, so
                    // the low end goes.
                    if (mean - sorted[0] > sorted[last] - mean) {
                        sorted = Arrays.copyOfRange(sorted, 1, last + 1);
                    } else {
                        sorted = Arrays.copyOfRange(sorted, 0, last);
                    }
                }
                // The mean of the kept values is the estimated skew.
                angle = page.mean(sorted);
            } else {
                angle = 0.0F;
            }
        } else {
            angle = 0.0F;
        }
        // Only small angles, up to 1.5 degrees either way, are corrected; the angle is stored so
        // display uses the rotated copy.
        if (angle != 0.0F && Math.abs(angle) <= 1.5) {
            pageAngles[index] = angle;
            page.bitmap = ComicPage.rotate(page.bitmap, angle);
        }
        // Same tolerance as the angle search, now applied to the rotated bitmap.
        int tolerance = (int) (margin * factor);
        int height = page.height;
        int width = page.width;
        int size = height * width;
        int[] pixels = new int[size];
        int[][] grid = new int[height][width];
        // Reset before classification so matchesColor uses the tolerance computed just above.
        page.setColorRange(color, tolerance);
        Bitmap rotated = page.bitmap;
        int stride = page.width;
        // Pixels come from the rotated bitmap, so the panels found match the stored page angle.
        rotated.getPixels(pixels, 0, stride, 0, 0, stride, page.height);
        int x = 0;
        int y = 0;
        for (int p = 0; p < size; p++) {
            int pixel = pixels[p];
            if (x == page.width) {
                y++;
                x = 0;
            }
            // Transparent pixels (0), such as corners uncovered by rotation, count as background.
            if (!page.matchesColor(pixel) && pixel != 0) {
                // panel
                grid[y][x] = 1;
            } else {
                // noise
                grid[y][x] = 0;
                page.noiseCount++;
            }
            x++;
        }
        PixelGrid pixelGrid = new PixelGrid(grid, 0, 0, page.width, page.height, true);
        // Same plausibility window as in detectPanelsByFill: at least 5 * (width + height)
        // background pixels and at least twice that many others.
        int perimeter = page.bitmap.getHeight() + page.bitmap.getWidth();
        int area = page.bitmap.getHeight() * page.bitmap.getWidth();
        int noise = page.noiseCount;
        int minNoise = perimeter * 5;
        int result;
        // Outside this window the grid is not searched and the panels list stays as passed in.
        if (noise >= minNoise && noise <= area - minNoise * 2) {
            page.findPanels(pixelGrid, panels);
            pixelGrid.release();
            sortPanels(panels, index);
            result = 0;
        } else {
            result = -1;
        }
        // The scanner reads noiseCount afterwards: -1 marks a failed scan, which keeps
        // doInBackground from a rescan.
        page.noiseCount = result;
    }

    /**
     * Reads the default preferences into fields and ViewState, then derives memory-based settings
     * from cacheSize. It runs in onCreate before views exist and again in onActivityResult. When
     * this comic's stored quality flag differs from the current one, every cached bitmap and scan
     * is dropped so pages are rendered and scanned again at the new quality.
     */
    public final void loadPreferences() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Home.sendStatistics decides in reportError whether errors are reported or only printed.
        Home.sendStatistics = defaultPrefs.getBoolean("prefSendStatistics", true);
        boolean keepScreenOn = defaultPrefs.getBoolean("prefKeepScreenOn", false);
        Window window = getWindow();
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        showPageNumber = defaultPrefs.getBoolean("prefShowPageNumber", true);
        openNext = defaultPrefs.getBoolean("prefOpenNext", true);
        // This only raises mangaMode to 1; any other value comes from the comic's saved info in
        // onCreate.
        if (defaultPrefs.getBoolean("prefMangaOn", false)) {
            mangaMode = 1;
        }
        // Already scanned lists are sorted again, so their order follows the doublePages choice
        // made inside sortPanels.
        if (framePanels != null) {
            int page = 0;
            for (ArrayList<PanelRect> list : framePanels) {
                sortPanels(list, page);
                page++;
            }
        }
        if (splitPanels != null) {
            int page = 0;
            for (ArrayList<PanelRect> list : splitPanels) {
                sortPanels(list, page);
                page++;
            }
        }
        fullPageMode = defaultPrefs.getBoolean("prefDisableFraming", false);
        disableFramingDouble = defaultPrefs.getBoolean("prefDisableFramingDoublePages", false);
        animationsDisabled = defaultPrefs.getBoolean("pref_disable_animation", false);
        // Any mangaMode above 0 turns the automatic rescan on regardless of the preference.
        autoRescan = mangaMode > 0 || defaultPrefs.getBoolean("prefAutoReScan", false);
        searchInlineFrames = defaultPrefs.getBoolean("prefSearchInlineFrames", false);
        useVolumeKeys = defaultPrefs.getBoolean("prefUseVolume", false);
        useTapToChange = defaultPrefs.getBoolean("prefUseTapToChange", false);
        // ViewState keeps both forms of the lens flag, set just below.
        lensDisabled = !defaultPrefs.getBoolean("prefLens", true);
        panningSnapDisabled = !defaultPrefs.getBoolean("prefLongPressPanningSnape", true);
        rarConversionEnabled = defaultPrefs.getBoolean("prefRarConversionEnabled", true);
        SharedPreferences introPrefs = getApplicationContext().getSharedPreferences("intro_2", 0);
        introPrefs.edit();
        boolean filterImage = defaultPrefs.getBoolean("prefFilterImage", true);
        introPrefs.getBoolean("premiumUpgrade", false);
        // Equal to filterImage; the lines reading introPrefs have no effect on it.
        colorFilterEnabled = Boolean.valueOf(true) & filterImage;
        ViewState.lensEnabled = !lensDisabled;
        ViewState.lensDisabled = lensDisabled;
        ViewState.panningSnapDisabled = panningSnapDisabled;
        ViewState.fullPageMode = fullPageMode;
        colorPanels = defaultPrefs.getBoolean("prefColorPanels", false);
        // prefOpacity is an integer in tenths, so 8 gives an alpha of 0.8.
        panelOpacity = defaultPrefs.getInt("prefOpacity", 8) / 10.0F;
        firstFull = defaultPrefs.getBoolean("prefFirstFull", false);
        splitLandscape = defaultPrefs.getBoolean("splitLandscape", true);
        nightMode = defaultPrefs.getBoolean("prefNightMode", false);
        // A null overlay means views are not built yet; initViews applies the same rule when it
        // creates it.
        if (nightOverlay != null && !nightMode) {
            nightOverlay.setAlpha(0.0F);
        }
        // With a light sensor present the fixed alpha is not applied here.
        if (nightOverlay != null && nightMode && sensor == null) {
            nightOverlay.setAlpha(nightAlpha);
        }
        highQuality = defaultPrefs.getBoolean("prefHighQuality", false);
        useRotation = true;
        // Caches under 24000 KB switch off filtering, rotation and high quality; a 128 MB heap
        // gives 131072 / 6 = 21845 KB and lands here.
        if (cacheSize < 24000) {
            colorFilterEnabled = false;
            useRotation = false;
            highQuality = false;
        }
        // Per-comic keys are built from the sanitized file path plus a suffix such as "_isHigh".
        comicPrefs = new ComicPrefs(getApplicationContext(), "settings_comics");
        String key = ComicUtils.sanitizeFileName(filePath);
        // Compared against the value forced above, so the small-cache override also counts as a
        // change.
        boolean storedHigh = comicPrefs.prefs.getBoolean(key + "_isHigh", false);
        if (storedHigh != highQuality) {
            comicPrefs.editor.putBoolean(key + "_isHigh", highQuality);
            comicPrefs.editor.commit();
            // quality changed: drop cached bitmaps and scans
            bitmapCache.trimToSize(-1);
            // resetPages also cancels running tasks and turns fullPageMode off after it was read
            // above.
            resetPages();
        }
        // Null during the first call from onCreate only if the renderer failed; otherwise the
        // quality level is pushed to the matching renderer quality.
        PageRenderer renderer = pageRenderer;
        if (renderer != null) {
            // Only the quality factor that matches the renderer mode gets the level: 1.2 in high
            // quality, 1.0 otherwise.
            float level = highQuality ? 1.2F : 1.0F;
            switch (renderer.mode) {
                case 1:
                    renderer.rarQuality.factor = level;
                    break;
                case 2:
                    renderer.pdfQuality.factor = level;
                    break;
                case 3:
                    renderer.folderQuality.factor = level;
                    break;
                default:
                    renderer.zipQuality.factor = level;
                    break;
            }
        }
        // Scan resolution grows with the cache: 43690 KB lands in the second tier with sides 625
        // and 1000 and 22 probe steps.
        int size = cacheSize;
        int steps;
        // The boundaries are strict: exactly 40000 KB already uses the second tier.
        if (size < 40000) {
            minSide = 500;
            maxSide = 800;
            this.margin = 80;
            steps = 20;
        } else if (size < 60000) {
            minSide = 625;
            maxSide = 1000;
            this.margin = 80;
            steps = 22;
        } else if (size < 80000) {
            minSide = 750;
            maxSide = 1200;
            this.margin = 80;
            steps = 25;
        } else {
            minSide = 1000;
            maxSide = 1600;
            this.margin = 80;
            steps = 30;
        }
        // Read by detectPanelsByFill to space its probe lattice.
        scanSteps = steps;
        // These log lines record the settings in effect for later error reports.
        ComicUtils.logMessage("keep screen on: " + keepScreenOn);
        ComicUtils.logMessage("number show: " + showPageNumber);
        ComicUtils.logMessage("open next: " + openNext);
        ComicUtils.logMessage("full page: " + fullPageMode);
        ComicUtils.logMessage("full page double: " + disableFramingDouble);
        ComicUtils.logMessage("first full: " + firstFull);
        ComicUtils.logMessage("split in landscape: " + splitLandscape);
        ComicUtils.logMessage("scan accuracy: " + cacheSize);
        ComicUtils.logMessage("night mode: " + nightMode);
        ComicUtils.logMessage("search inline frames: " + searchInlineFrames);
        ComicUtils.logMessage("use volume: " + useVolumeKeys);
        ComicUtils.logMessage("use tap to change: " + useTapToChange);
        ComicUtils.logMessage("high quality images: " + highQuality);
    }

    /**
     * Replaces the page's panel list with one rectangle covering the whole page, sized from the
     * cached bitmap or, when that is absent, from the renderer's page size. In landscape with
     * splitLandscape, the rectangle is cut into screen-high slices instead, and
     * ViewState.fullPageMode goes back off so the slices are navigated like panels.
     */
    public final void goFullPage(int page) {
        // Set before the page check, so even an out-of-range page updates this flag.
        ViewState.showingFullPage = firstFull & newPageEntered;
        if (page >= 0) {
            try {
                if (page < pageCount) {
                    ViewState.fullPageMode = true;
                    // A fresh list, so the page's scanned framePanels and splitPanels stay as they
                    // were.
                    currentPanels[page] = new ArrayList<>(pageCount);
                    Bitmap bitmap = getCachedPage(page);
                    ArrayList<PanelRect> list;
                    PanelRect rect;
                    // A recycled bitmap cannot be measured, so the renderer size is used instead.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        list = currentPanels[page];
                        rect = new PanelRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    } else {
                        Point size = pageRenderer.getPageSize(page, getApplicationContext());
                        list = currentPanels[page];
                        rect = new PanelRect(0, 0, size.x, size.y);
                    }
                    list.add(rect);
                    // Splitting replaces the single rectangle, which is why get(0) is read out and
                    // passed in first.
                    if (splitLandscape && screenWidth > screenHeight) {
                        ViewState.fullPageMode = false;
                        splitFullPageInLandscape(currentPanels[page].get(0), page);
                    }
                }
            } catch (Exception e) {
                ComicUtils.logMessage("goFullPage");
                reportError(e);
            }
        }
    }

    /**
     * Builds the reading screen: finds the layout views, wires buttons and the seek bar, and
     * stacks page view, four masking panels, bars, progress bar, lens and night overlay in
     * frameLayout in that order. It runs again on rotation, restart, mode and settings changes;
     * reload true loads the current page from scratch, false only shows it again. The first
     * display is posted to pageView so it runs after the new views are attached.
     */
    public final void initViews(final Boolean reload) {
        frameLayout = findViewById(R.id.frame_lay);
        titleText = findViewById(R.id.titleText);
        pageNumberSeek = findViewById(R.id.numberTextSeekLeft);
        previewImage = findViewById(R.id.preview);
        previewFrame = findViewById(R.id.preview_frame);
        backButton = findViewById(R.id.textView_back);
        settingsButton = findViewById(R.id.textView_setting);
        shareButton = findViewById(R.id.textView_share);
        framesButton = findViewById(R.id.textView_frames);
        optionsButton = findViewById(R.id.textView_options);
        prevButton = findViewById(R.id.textView_prev);
        forwardButton = findViewById(R.id.textView_forw);
        barsLayout = findViewById(R.id.bars_lay);
        (pageNumberRight = findViewById(R.id.numberTextSeekRigth)).setText(Integer.toString(pageCount));
        (pageSeekBar = findViewById(R.id.seekBar)).setMax(pageCount - 1);
        // The seek bar is zero-based while its label shows page numbers from 1.
        pageSeekBar.setProgress(currentPage);
        int landscapeMode = 0;
        // A one-element array lets the anonymous listeners share and change the seek position.
        final int[] seekPosition = new int[1];
        seekPosition[0] = currentPage;
        // Tapping the preview jumps to the previewed page from its first panel.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImmActivity activity = ImmActivity.this;
                // currentFrame -1 becomes 0 once onPostExecute increments it.
                activity.currentPage = activity.pageSeekBar.getProgress();
                activity.currentFrame = -1;
                int page = activity.loadingPage = activity.currentPage;
                activity.newPageEntered = true;
                activity.loadPage(page);
                ImmActivity.this.showProgress();
                ImmActivity.this.hideBars(true);
                ImmActivity.this.hideSystemUI(true);
                ViewState.tapPending = false;
            }
        });
        // The arrow buttons only move the seek bar; its change listener then updates label and
        // preview.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (seekPosition[0] > 0) {
                    seekPosition[0]--;
                    ImmActivity.this.pageSeekBar.setProgress(seekPosition[0]);
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (seekPosition[0] < ImmActivity.this.pageCount - 1) {
                    seekPosition[0]++;
                    ImmActivity.this.pageSeekBar.setProgress(seekPosition[0]);
                }
            }
        });
        // Previews are shown only with more than 40000 KB of cache; with less, releasing the thumb
        // changes page directly.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    ImmActivity.this.pageNumberSeek.setText(Integer.toString(progress + 1));
                    // seekPosition follows drags only in preview mode, so the arrow buttons keep
                    // their own position otherwise.
                    if (ImmActivity.this.cacheSize > 40000) {
                        ImmActivity.this.previewImage.setImageBitmap(ImmActivity.this.loadImage(progress));
                        seekPosition[0] = seekBar.getProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // The preview starts on the current page and then follows the drag.
                    if (ImmActivity.this.cacheSize > 40000) {
                        ImmActivity.this.previewImage.setImageBitmap(ImmActivity.this.loadImage(ImmActivity.this.currentPage));
                        ImmActivity.this.previewFrame.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    ComicUtils.reportException(e);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // without previews the page is changed when the seek ends
                    if (ImmActivity.this.cacheSize < 40000) {
                        // Releasing on the page already shown only hides the bars.
                        if (seekBar.getProgress() != ImmActivity.this.currentPage) {
                            ImmActivity.this.currentPage = seekBar.getProgress();
                            ImmActivity.this.currentFrame = -1;
                            ImmActivity.this.loadingPage = ImmActivity.this.currentPage;
                            ImmActivity.this.newPageEntered = true;
                            ImmActivity.this.loadPage(ImmActivity.this.currentPage);
                            ImmActivity.this.showProgress();
                        }
                        ImmActivity.this.hideBars(true);
                        ImmActivity.this.hideSystemUI(true);
                        ViewState.tapPending = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Full-screen parameters shared by pageView and the night overlay.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        (nightOverlay = new FrameLayout(this)).setBackgroundColor(Color.BLACK);
        // loadPreferences runs before the overlay exists: without a light sensor night mode starts dark
        nightOverlay.setAlpha(nightMode && sensor == null ? nightAlpha : 0.0F);
        int padding = ComicUtils.dpToPx(10);
        (lensView = new ImageView(this)).setScaleType(ImageView.ScaleType.MATRIX);
        lensView.setBackgroundResource(R.drawable.cartoon);
        lensView.setPadding(padding, padding, padding, padding);
        lensView.setCropToPadding(true);
        // Portrait gives the lens the full width and 40 % of the height at the top; landscape
        // gives 40 % of the width at the left.
        FrameLayout.LayoutParams lensParams = screenWidth < screenHeight
                ? new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.4), Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                : new FrameLayout.LayoutParams((int) (screenWidth * 0.4), screenHeight, Gravity.START | Gravity.CENTER_VERTICAL);
        ZoomImageView zoomView = new ZoomImageView(this);
        pageView = zoomView;
        zoomView.animated = false;
        zoomView.setScaleType(ImageView.ScaleType.MATRIX);
        // The previous image stays visible at half opacity until the next page is shown.
        if (savedDrawable != null) {
            pageView.setImageMatrix(savedMatrix);
            pageView.setImageDrawable(savedDrawable);
            pageView.setAlpha(0.5F);
        }
        panelTop = findViewById(R.id.panel_top);
        panelBottom = findViewById(R.id.panel_bot);
        panelLeft = findViewById(R.id.panel_left);
        panelRight = findViewById(R.id.panel_right);
        progressBar = new ProgressBar(this);
        // A layout rebuilt while loading keeps the spinner visible.
        if (!progressVisible) {
            progressBar.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frameLayout.refreshDrawableState();
        // remove old views when the layout is rebuilt
        if (frameLayout.getChildCount() > 0) {
            frameLayout.removeAllViews();
        }
        // Added first, so every other view draws on top of the page.
        frameLayout.addView(pageView, params);
        frameLayout.addView(panelTop);
        frameLayout.addView(panelBottom);
        frameLayout.addView(panelLeft);
        frameLayout.addView(panelRight);
        frameLayout.addView(barsLayout);
        // The spinner sits above the page and masking panels but below lens and night overlay,
        // which are added last.
        frameLayout.addView(progressBar, progressBarParams);
        titleText.setText(comicTitle);
        // The frames button shows the mode it switches to: "enable" while full-page mode is on.
        if (fullPageMode) {
            framesButton.setText(R.string.enableFrames);
            framesButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.frame), null, null);
        } else {
            framesButton.setText(R.string.disableFrames);
            framesButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.full_page), null, null);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImmActivity.this.onBackPressed();
            }
        });
        // Offers three reading switches in a multi-choice dialog; SettingsMultiChoiceListener
        // receives the preference keys in the same order as the labels.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImmActivity.this.hideBars(true);
                ViewState.tapPending = false;
                ImmActivity activity = ImmActivity.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String[] labels = {activity.getString(R.string.pref_keep_screen_on),
                        activity.getString(R.string.pref_show_page_number),
                        activity.getString(R.string.pref_night_mode_panels)};
                boolean[] checked = {defaultPrefs.getBoolean("prefKeepScreenOn", false),
                        defaultPrefs.getBoolean("prefShowPageNumber", true),
                        defaultPrefs.getBoolean("prefNightMode", false)};
                String[] keys = {"prefKeepScreenOn", "prefShowPageNumber", "prefNightMode"};
                // Labels, checked states and keys are index-aligned arrays.
                builder.setMultiChoiceItems(labels, checked, new SettingsMultiChoiceListener(activity, defaultPrefs, keys));
                builder.setTitle(R.string.pref_reading_setting);
                builder.setNeutralButton(R.string.show_all_prefs, new ShowAllPrefsListener(activity));
                builder.setOnCancelListener(new SettingsCancelListener(activity));
                AlertDialog dialog = builder.create();
                if (!activity.isDestroyed()) {
                    dialog.show();
                }
            }
        });
        // The radio groups are checked by child index, so scanMode and mangaMode must stay within
        // the number of radio buttons in each group.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImmActivity.this.hideBars(true);
                ViewState.tapPending = false;
                ImmActivity activity = ImmActivity.this;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.comic_options_dialog, null);
                    builder.setTitle("Opzioni del fumetto");
                    builder.setView(dialogView);
                    RadioGroup modeGroup = dialogView.findViewById(R.id.radioGroup1);
                    RadioGroup mangaGroup = dialogView.findViewById(R.id.radioGroup2);
                    CheckBox doublePagesBox = dialogView.findViewById(R.id.checkBox1);
                    // Old values go to OptionsOkListener so it can compare them with the new
                    // choices.
                    int oldScanMode = activity.scanMode;
                    int oldMangaMode = activity.mangaMode;
                    boolean oldDoublePages = activity.doublePages;
                    ((RadioButton) modeGroup.getChildAt(activity.scanMode)).setChecked(true);
                    ((RadioButton) mangaGroup.getChildAt(activity.mangaMode)).setChecked(true);
                    doublePagesBox.setChecked(activity.doublePages);
                    builder.setPositiveButton(R.string.ok, new OptionsOkListener(activity, modeGroup, mangaGroup,
                            doublePagesBox, oldScanMode, oldMangaMode, oldDoublePages));
                    builder.setNegativeButton(R.string.cancel, new OptionsCancelListener(activity));
                    builder.show();
                } catch (Exception e) {
                    ComicUtils.logError("showComicOptions", e);
                }
            }
        });
        // Shares the current page bitmap together with the comic's saved info.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ImmActivity.this.requestStoragePermission();
                    ComicUtils.shareBitmap(ImmActivity.this, ImmActivity.this.comicPrefs.getComicInfo(ImmActivity.this.filePath),
                            ImmActivity.this.loadImage(ImmActivity.this.currentPage));
                } catch (Exception e) {
                    ImmActivity.this.showToast(e.toString());
                }
            }
        });
        // Toggles between scanned frames and whole-page view, starting again at the current page.
        framesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImmActivity activity = ImmActivity.this;
                activity.currentFrame = -1;
                int page = activity.loadingPage = activity.currentPage;
                // Leaving full-page mode rebuilds the views with a reload so the page is shown
                // through its panels.
                if (activity.fullPageMode) {
                    // keep the current image while the layout is rebuilt
                    activity.savedDrawable = activity.pageView.getDrawable();
                    activity.savedMatrix = activity.pageView.getImageMatrix();
                    ViewState.fullPageMode = false;
                    // initViews only posts its load, so the fullPageMode flip on the next line
                    // takes effect before loadPage runs.
                    activity.initViews(Boolean.TRUE);
                    activity.fullPageMode ^= true;
                    activity.framesButton.setText(R.string.disableFrames);
                    activity.framesButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            activity.getDrawable(R.drawable.full_page), null, null);
                } else {
                    // Cleared so the firstFull whole-page step is skipped when switching to
                    // full-page mode.
                    activity.newPageEntered = false;
                    // Builds the whole-page rectangle before fullPageMode flips, since goFullPage
                    // does not read the flag.
                    activity.goFullPage(page);
                    activity.fullPageMode ^= true;
                    ViewState.fullPageMode = true;
                    activity.showImageOrAd();
                    activity.framesButton.setText(R.string.enableFrames);
                    activity.framesButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            activity.getDrawable(R.drawable.frame), null, null);
                }
                ImmActivity.this.hideBars(true);
                ComicUtils.logMessage("full page: " + ImmActivity.this.fullPageMode);
            }
        });
        // Compares the usable display with the real display size to see which side the navigation
        // bar takes.
        Context applicationContext = getApplicationContext();
        Display defaultDisplay = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        defaultDisplay.getSize(displaySize);
        Point realSize = ComicUtils.getRealDisplaySize(applicationContext);
        // A narrower usable width means the bar sits at the side, a shorter height means it sits
        // at the bottom.
        if (displaySize.x < realSize.x) {
            landscapeMode = 1;
        } else if (displaySize.y < realSize.y) {
            landscapeMode = -1;
        }
        if (landscapeMode == 1 ? navBarHeight == 0 : navBarHeight == 0) {
            ComicUtils.dpToPx(50);
        }
        // Bars start hidden on every rebuild.
        hideBars(true);
        // Runs after the views are attached, so the page is shown with the new layout in place.
        pageView.post(new Runnable() {
            @Override
            public void run() {
                if (reload) {
                    ImmActivity.this.showProgress();
                    ImmActivity activity = ImmActivity.this;
                    activity.loadPage(activity.currentPage);
                } else {
                    ImmActivity.this.showImageOrAd();
                }
                ImmActivity.setPanAndZoomListener(ImmActivity.this);
                ViewState.tapPending = false;
                ImmActivity.this.setPanelsColor();
                ImmActivity activity = ImmActivity.this;
                // The masking panels start parked off screen on all four sides.
                activity.panelTop.setY(-activity.screenHeight);
                activity.panelBottom.setY(activity.screenHeight);
                activity.panelLeft.setX(-activity.screenWidth);
                activity.panelRight.setX(activity.screenWidth);
            }
        });
        // A new runnable each rebuild; removeCallbacks elsewhere only cancels this latest
        // instance.
        hideBarsRunnable = new Runnable() {
            @Override
            public void run() {
                ImmActivity.this.animating = false;
            }
        };
        // A new listener is bound to the new views, while the old one is unregistered just below.
        SensorListener listener = new SensorListener(this);
        // the listener of the views being replaced stops with them
        sensorManager.unregisterListener(sensorListener, sensor);
        // Stored so onPause and onResume manage the current listener.
        sensorListener = listener;
        Sensor lightSensor = sensor;
        if (lightSensor != null) {
            sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Lens and night overlay are added last so they draw over everything else.
        frameLayout.addView(lensView, lensParams);
        lensView.setVisibility(View.GONE);
        frameLayout.addView(nightOverlay, params);
    }

    /**
     * Called when forward passes the last page. With openNext off it only reports the end.
     * Otherwise, when a next comic exists, the first call warns and the next call saves progress
     * and restarts the activity on that comic; when none exists it says so.
     */
    public final void openNextComic() {
        // An absent filePath gives index -1, so the search starts at the first comic in the list.
        int next = findNextToRead(comicPaths.indexOf(filePath));
        int message;
        // The lastPageWarned flag is not involved when openNext is off.
        if (!openNext) {
            message = R.string.last_page_reached;
        } else if (!lastPageWarned & next != -1) {
            lastPageWarned = true;
            message = R.string.last_page_reached_2;
        } else {
            if (next != -1) {
                showToast(getString(R.string.opening_next_comic));
                // Saves before filePath changes, so this comic's position is stored under its own
                // path.
                savePref();
                filePath = comicPaths.get(next);
                comicTitle = comicTitles.get(next);
                Intent intent = new Intent(this, ImmActivity.class);
                // The new activity receives the same reading list, so the chain can continue to
                // later comics.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("file", filePath);
                intent.putExtra("title", comicTitle);
                intent.putExtra("listTitles", comicTitles);
                intent.putExtra("listComics", comicPaths);
                // finish comes before startActivity, so this activity's onDestroy also saves its
                // state.
                finish();
                startActivity(intent);
                return;
            }
            message = R.string.no_other_comics_to_read;
        }
        showToast(getString(message));
    }

    /**
     * Returns the page bitmap from the cache, or renders it and caches it under the page index. A
     * failed render becomes the bundled attention image, which is cached too. Colour filters are
     * built on first load when filtering is on. It runs on the UI thread and in PageLoadTask's
     * background thread, and an exception returns an uncached attention image.
     */
    public final Bitmap loadImage(int page) {
        try {
            String key = String.valueOf(page);
            Bitmap bitmap = getCachedBitmap(key);
            if (bitmap == null) {
                // Trimming happens only before a render, when a new bitmap is about to be added.
                trimCache();
                bitmap = pageRenderer.renderPage(page, getApplicationContext());
                // The placeholder is cached like a page, so later requests for this page do not
                // render again.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attention);
                }
                // Another thread may have cached the page during the render; the first stored
                // bitmap is kept.
                if (bitmapCache.get(key) == null) {
                    bitmapCache.put(key, bitmap);
                }
            }
            // Runs on every load while the reader is on page 0; savePageOne returns early once the
            // thumbnail file exists.
            if (currentPage == 0) {
                savePageOne();
            }
            // Built from the loaded bitmap once per page; a failure leaves the entry null so a
            // later load tries again.
            if (colorFilterEnabled && pageColorFilters[page] == null) {
                try {
                    ColorSwatch[] swatches = ColorUtils.extractSwatches(bitmap);
                    pageColorFilters[page] = ColorUtils.buildFilter(swatches);
                } catch (Exception e) {
                    ComicUtils.logError("pageColorMatrixFilter", e);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // The fallback is not cached, so the next call tries the real page again.
            return BitmapFactory.decodeResource(getResources(), R.drawable.attention);
        }
    }

    /**
     * Returns the deskewed bitmap under page + "R", making it from the plain bitmap on first use.
     * The plain entry is then removed so the cache holds only one of the two. With rotation
     * disabled the unrotated bitmap is returned and nothing is cached under the rotated key.
     */
    public final Bitmap loadImageRotated(int page, float angle) {
        try {
            // For page 7 the key is "7R", next to "7" for the plain render.
            String rotatedKey = page + "R";
            Bitmap bitmap = getCachedBitmap(rotatedKey);
            if (bitmap == null) {
                String key = String.valueOf(page);
                bitmap = getCachedBitmap(key);
                // A recycled bitmap cannot be rotated, so the page is loaded again.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = loadImage(page);
                }
                // Rotation happens at display time with the angle found by detectPanelsByGrid.
                if (useRotation) {
                    if (bitmap != null) {
                        bitmap = ComicPage.rotate(bitmap, angle);
                        // After this, getCachedPage returns null for the page, which
                        // setCurrentImage covers by checking the rotated key first.
                        removeFromCache(key);
                        if (bitmapCache.get(rotatedKey) == null) {
                            bitmapCache.put(rotatedKey, bitmap);
                        }
                    }
                } else if (bitmap != null) {
                    return bitmap;
                }
            }
            return bitmap;
        } catch (Exception e) {
            ComicUtils.logError("loadImmRotated", e);
            return BitmapFactory.decodeResource(getResources(), R.drawable.attention);
        }
    }

    /**
     * Discards all per-page scan state: arrays sized to pageCount, queued tasks cancelled, running
     * scans flagged to stop. It must run after pageCount is known and before any loadPage, since
     * loadTasks is indexed by page.
     */
    public final void resetPages() {
        int count = this.pageCount;
        // Every list becomes null, which navigation reads as not scanned yet.
        currentPanels = new ArrayList[count];
        framePanels = new ArrayList[count];
        splitPanels = new ArrayList[count];
        pageFlags = new int[count];
        pageAngles = new float[count];
        pageColorFilters = new ColorMatrixColorFilter[count];
        // Tasks are cancelled before the array is replaced, so they can still be reached.
        PageLoadTask[] tasks = this.loadTasks;
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                PageLoadTask task = tasks[i];
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        // Scanners are flagged rather than removed, since their loops run on another thread and
        // check the flag.
        ComicPage[] scanners = pageScanners;
        if (scanners != null) {
            for (ComicPage scanner : scanners) {
                if (scanner != null) {
                    // stops running scans
                    scanner.cancelled = true;
                }
            }
        }
        // Full-page mode is switched off on every reset.
        fullPageMode = false;
        // A fresh array, so doInBackground from a cancelled task writes its slot into the old one.
        this.loadTasks = new PageLoadTask[count];
        pageScanners = new ComicPage[count];
        // The UI will be waiting for the current page, as after a fresh start.
        loadingPage = currentPage;
    }

    /**
     * The lookup also refreshes the entry's place in the LRU order before the removal.
     */
    public final void removeFromCache(String key) {
        if (bitmapCache.get(key) != null) {
            bitmapCache.remove(key);
        }
    }

    /**
     * Persists reading state under the sanitized path: a status from the position (first page
     * to-read, last page read, otherwise current), the type and mode labels that onCreate turns
     * back into mangaMode and scanMode, both panel arrays through encodePages, and the vertical
     * and doublePages flags. Errors are only logged.
     */
    public final void savePref() {
        try {
            // A one-page comic is on page 0, so it is saved as to-read.
            String status = currentPage == 0 ? getApplicationContext().getString(R.string.txtToRead)
                    : currentPage == pageCount - 1 ? getApplicationContext().getString(R.string.txtRead)
                    : getApplicationContext().getString(R.string.txtCurrent);
            // "Manga" and "4Koma" are the exact strings onCreate switches on; mode 0 stores an
            // empty label.
            String mangaLabel = mangaMode == 1 ? "Manga" : "";
            String typeLabel = mangaMode == 2 ? "4Koma" : mangaLabel;
            String irregularLabel = scanMode == 1 ? getString(R.string.irregular_mode) : "";
            String modeLabel = scanMode == 2 ? getString(R.string.four_quad_mode) : irregularLabel;
            // framePanels and splitPanels are stored under separate suffixes and loaded by
            // matching methods.
            comicPrefs.putPages(filePath, encodePages(framePanels), "_pages");
            comicPrefs.putPages(filePath, encodePages(splitPanels), "_pages_split");
            comicPrefs.saveComicInfo(filePath, currentPage, pageCount, currentFrame, status, typeLabel, modeLabel);
            String key = ComicUtils.sanitizeFileName(filePath);
            // onCreate reloads stored panel lists only when the saved info carries 21.
            comicPrefs.editor.putInt(key + "_clean", 21);
            comicPrefs.editor.commit();
            // Each value is committed separately; a failure midway leaves the earlier ones
            // written.
            comicPrefs.editor.putBoolean(key + "_isVertical", vertical);
            comicPrefs.editor.commit();
            comicPrefs.editor.putBoolean(key + "_doublePages", doublePages);
            comicPrefs.editor.commit();
        } catch (Exception e) {
            ComicUtils.logError("savePref", e);
        }
    }

    /**
     * Zooms pageView so the region, widened by padding on each side, fills the screen centred, via
     * Matrix.setRectToRect with CENTER. The translation derived from it goes to panOffset and
     * ViewState as the start for panning. The move is animated over 350 ms, or 10 ms with
     * animations off.
     */
    public final void showRegion(Bitmap bitmap, int left, int top, int right, int bottom, int padding) {
        // ViewState receives the zoom that movePanels computed for this region.
        ViewState.zoomFactor = this.zoomFactor;
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix relativeMatrix = new Matrix();
        // For a region (0,0,400,300) with padding 0 on a 1080 x 1920 screen, the scale is min(2.7,
        // 6.4) = 2.7 and the region is 810 high, centred 555 down.
        RectF sourceRect = new RectF(left - padding, top - padding, right + padding, bottom + padding);
        float targetWidth = screenWidth;
        float targetHeight = screenHeight;
        // CENTER keeps the aspect ratio and centres along the axis with room to spare.
        relativeMatrix.setRectToRect(sourceRect, new RectF(0.0F, 0.0F, targetWidth, targetHeight), Matrix.ScaleToFit.CENTER);
        // Scale at which the whole bitmap would fit the screen, used to find the letterbox around
        // it.
        float min = Math.min(screenWidth / bitmapWidth, screenHeight / bitmapHeight);
        float deltaOffsetX = (screenWidth - bitmapWidth * min) * 0.5F;
        float zoom = this.zoomFactor;
        // The vertical letterbox is multiplied by zoom here, the horizontal one at the subtraction
        // below, so both end scaled once.
        float deltaOffsetY = (screenHeight - bitmapHeight * min) * 0.5F * zoom;
        float[] values = new float[9];
        relativeMatrix.getValues(values);
        // values[2] and values[5] are the matrix translations along x and y.
        float translateX = values[2] - deltaOffsetX * zoom;
        float translateY = values[5] - deltaOffsetY;
        PointF matrixTranslate = new PointF(translateX, translateY);
        // The same PointF is shared as current and start offset in ViewState.
        panOffset = matrixTranslate;
        ViewState.matrix = relativeMatrix;
        ViewState.offset = matrixTranslate;
        ViewState.startOffset = matrixTranslate;
        // Animations off still animate over 10 ms rather than jumping.
        if (animationsDisabled) {
            pageView.setAnimDuration(10);
        } else {
            pageView.setAnimDuration(350);
        }
        pageView.animated = true;
        pageView.setAnimatedMatrix(relativeMatrix);
        // A page without a built filter keeps whatever filter the view already had.
        if (colorFilterEnabled) {
            ColorMatrixColorFilter[] filters = this.pageColorFilters;
            int page = this.currentPage;
            if (filters[page] != null) {
                pageView.setColorFilter(filters[page]);
            }
        }
        // The bitmap is set after the animated matrix and filter, so it appears already in place.
        pageView.setImageBitmap(bitmap);
    }

    /**
     * Central display step. It chooses the panel array in use (landscape slices, portrait frames,
     * fixed quarters in scan mode 2, or one whole-page rectangle in full-page mode), clamps
     * currentFrame and shows that rectangle with masks around it. When the page has no panels or
     * no cached bitmap yet it shows progress and starts loading; PageLoadTask.onPostExecute then
     * calls back after incrementing currentFrame, which is why currentFrame is reset to -1 there.
     */
    public final void setCurrentImage() {
        try {
            // Each call picks the array again, so rotation or a mode change takes effect on the
            // next display.
            if (!fullPageMode) {
                if (scanMode < 2) {
                    // Landscape uses slices only when splitLandscape is on; otherwise frames are
                    // shown as found.
                    if (this.splitLandscape && screenWidth > screenHeight) {
                        // clone copies only the array, so the lists are shared: a whole-page
                        // rectangle added below also lands in framePanels or splitPanels.
                        currentPanels = splitPanels.clone();
                    } else {
                        currentPanels = framePanels.clone();
                    }
                } else {
                    // Scan mode 2 builds fixed quarters for this page instead of using scan
                    // results.
                    goFourQuad(currentPage);
                }
            } else {
                goFullPage(currentPage);
            }
            Bitmap bitmap;
            // A page with an angle prefers its rotated bitmap and falls back to the plain one.
            if (pageAngles[currentPage] == 0.0F || (bitmap = getCachedBitmap(currentPage + "R")) == null) {
                bitmap = getCachedPage(currentPage);
            }
            ArrayList<PanelRect> panels = currentPanels[currentPage];
            int panelSize = 0;
            // Both the panel list and a cached bitmap are needed to show a panel; otherwise the
            // page is loaded.
            if (panels != null && bitmap != null) {
                // A portrait page with a single frame skips the whole-page preview, since the
                // frame already shows it.
                if (screenWidth < screenHeight && framePanels[currentPage] != null && framePanels[currentPage].size() == 1) {
                    newPageEntered = false;
                }
                // Past the last panel, as after backward sets 1000: with firstFull on a new page
                // the whole page is shown first, otherwise the last panel.
                if (currentFrame >= currentPanels[currentPage].size()) {
                    // In full-page mode the whole-page step is taken only in landscape, where the
                    // page is cut into slices.
                    if (firstFull && newPageEntered && (!fullPageMode || fullPageMode && screenWidth > screenHeight)) {
                        currentFrame = 1000;
                        setFullPageBitmap(currentPage);
                        return;
                    }
                    // The frame index is kept at 1000 while the whole page shows, so the next
                    // display clamps again.
                    currentFrame = currentPanels[currentPage].size() - 1;
                    if (!firstFull) {
                        toastPageNumber();
                    }
                }
                // Before or on the first panel: with firstFull on a new page, the whole page is
                // shown first and currentFrame stays -1 so forward then moves to panel 0.
                if (currentFrame <= 0) {
                    if (firstFull && newPageEntered && (!fullPageMode || fullPageMode && screenWidth > screenHeight)) {
                        currentFrame = -1;
                        setFullPageBitmap(currentPage);
                        return;
                    }
                    // Also turns currentFrame -1 into 0 for pages shown without firstFull.
                    currentFrame = 0;
                    if (!firstFull) {
                        toastPageNumber();
                    }
                }
                // A panel is now being shown rather than the whole page.
                ViewState.showingFullPage = false;
                // An index no page has in normal comics, so a late task completion for currentPage
                // does not display again.
                loadingPage = 1000;
                Bitmap image;
                // The same angle test as above chooses between plain and rotated bitmaps.
                if (pageAngles[currentPage] == 0.0F) {
                    image = loadImage(currentPage);
                } else {
                    image = loadImageRotated(currentPage, pageAngles[currentPage]);
                }
                // An empty scan result becomes one rectangle covering the bitmap.
                if (image != null && currentPanels[currentPage].size() == 0) {
                    PanelRect fullRect = new PanelRect(0, 0, image.getWidth(), image.getHeight());
                    currentPanels[currentPage].add(fullRect);
                }
                ComicUtils.logMessage("setCurrentImage: Page " + (currentPage + 1) + " loaded");
                int left = currentPanels[currentPage].get(currentFrame).topLeft.x;
                int top = currentPanels[currentPage].get(currentFrame).topLeft.y;
                int right = currentPanels[currentPage].get(currentFrame).bottomRight.x;
                int bottom = currentPanels[currentPage].get(currentFrame).bottomRight.y;
                // Padding grows with how much the panel is shrunk or enlarged: with dpToPx(1) = 3
                // and a panel twice the screen width, the padding is 6.
                int minMargin = ComicUtils.dpToPx(1);
                // Both ratios compare panel size with screen size; the larger one decides the
                // padding.
                float logicalScreenRatioX = (float) (right - left) / screenWidth;
                float logicalScreenRatioY = (float) (bottom - top) / screenHeight;
                // Pages flagged 1 are shown whole, without padding, and keep their current panel
                // colours.
                if (pageFlags[currentPage] != 1) {
                    if (logicalScreenRatioX > logicalScreenRatioY) {
                        panelSize = Math.round(minMargin * logicalScreenRatioX);
                    } else {
                        panelSize = Math.round(minMargin * logicalScreenRatioY);
                    }
                    // The padding is never below one dp in pixels.
                    if (panelSize < minMargin) {
                        panelSize = minMargin;
                    }
                    setPanelsColor();
                }
                // Masks move before the zoom starts, so both animate together.
                if (image != null) {
                    movePanels(image, left, top, right, bottom, panelSize);
                    showRegion(image, left, top, right, bottom, panelSize);
                } else {
                    setCurrentImage();
                }
                // Preloading starts only once the page is on screen.
                preloadNext();
                hideProgress();
                hideSystemUI(true);
                // irregularCount is set to -1 after the switch, so this offer appears at most once
                // per session.
                if (irregularCount != -1 && irregularCount > 6) {
                    // many pages needed the irregular scan: offer to switch mode
                    Snackbar snackbar = Snackbar.make(frameLayout,
                            getApplicationContext().getString(R.string.auto_irregular), Snackbar.LENGTH_INDEFINITE);
                    // The snackbar closes after seven seconds; its action restores regular mode.
                    snackbar.setDuration(7000);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImmActivity activity = ImmActivity.this;
                            // The undo also disables the automatic count and rescan from then on.
                            activity.scanMode = 0;
                            activity.irregularCount = -1;
                        }
                    });
                    snackbar.show();
                    // Only pages scanned after this point use the irregular method.
                    scanMode = 1;
                    irregularCount = -1;
                }
            } else {
                // The page is not ready; progress shows until the task finishes.
                showProgress();
                if (loadTasks[currentPage] == null) {
                    loadPage(currentPage);
                }
                // After onRestart the frame is stepped back one so the increment in onPostExecute
                // lands on the same panel.
                if (restarted) {
                    currentFrame--;
                    restarted = false;
                } else if (currentFrame != 999) {
                    currentFrame = -1;
                }
                // onPostExecute shows the page only while this still equals currentPage.
                loadingPage = currentPage;
            }
        } catch (Exception e) {
            ComicUtils.logMessage("setCurrentImage");
            reportError(e);
        }
    }

    /**
     * Every 120 steps a loaded reward ad is shown over the page, and the count starts again.
     */
    public final void showImageOrAd() {
        // Ads are skipped entirely for premium users.
        ComicPrefs introPrefs = new ComicPrefs(getApplicationContext(), "intro_2");
        // Whole days since the Unix epoch.
        int today = (int) (new Date().getTime() / 1000L / 86400L);
        if (!introPrefs.isPremium()) {
            introPrefs.prefs.getInt("premiumAd", 0);
            if (Integer.valueOf(1).intValue() < today) {
                // The counter grows by one for each display step that shows no ad.
                if (rewardCounter >= 120) {
                    AdInternal internal = bannerAd.internal;
                    boolean loaded;
                    // A remote failure counts as not loaded, so the page is shown without an ad.
                    try {
                        loaded = internal.delegate.isLoaded();
                    } catch (RemoteException e) {
                        Logger.warn("#007 Could not call remote method.", e);
                        loaded = false;
                    }
                    if (loaded) {
                        // The count starts again only when an ad is actually shown.
                        rewardCounter = 0;
                        // The page is displayed first so it is behind the ad when it closes.
                        setCurrentImage();
                        String text = getString(R.string.reward_ad);
                        try {
                            if (toast != null) {
                                toast.cancel();
                            }
                            (toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)).setGravity(Gravity.BOTTOM, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                            ComicUtils.logMessage("createToast");
                            reportError(e);
                        }
                        // The callback's methods are left at their defaults.
                        FullScreenCallback callback = new FullScreenCallback() {};
                        AdInternal internal1 = bannerAd.internal;
                        try {
                            internal1.delegate.setCallback(new RewardCallbackWrapper(callback));
                            // Passes a weak reference so the ad does not keep the activity alive.
                            internal1.delegate.show(new WeakRef<>(this));
                            return;
                        } catch (RemoteException e) {
                            Logger.warn("#007 Could not call remote method.", e);
                            return;
                        }
                    }
                }
                // Premium users and the case without a loaded ad both end in a plain display
                // below.
                rewardCounter++;
            }
        }
        // Shown on every path that does not return after showing an ad.
        setCurrentImage();
    }

    /**
     * Shows the whole page at zoom 1 with the masks parked off screen; setCurrentImage uses it for
     * the firstFull preview before or after the panels. It clears newPageEntered so the next step
     * goes to the panels.
     */
    public final void setFullPageBitmap(int page) {
        try {
            Bitmap bitmap = loadImage(page);
            hideProgress();
            // Zoom 1 is set before showRegion copies it into ViewState.
            zoomFactor = 1.0F;
            ViewState.showingFullPage = true;
            showRegion(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0);
            // Masks are moved off screen since the whole page needs no framing.
            hidePanels();
            toastPageNumber();
            // Cleared so the next forward or backward moves to a panel instead of the whole page
            // again.
            newPageEntered = false;
            hideProgress();
            hideSystemUI(true);
            preloadNext();
        } catch (Exception e) {
            ComicUtils.logError("setFullPageBitmap", e);
        }
    }

    /**
     * Order matters: theme before setContentView, cacheSize before the cache and loadPreferences,
     * pageCount from the renderer before resetPages sizes the arrays, stored panel lists after
     * that, and loadPreferences last since it sorts them. Any failure reading the intent or
     * opening the comic finishes the activity. A rar file opened at page 0 with conversion enabled
     * shows a dialog instead of building views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme switch is read from the same preference file as the premium flag.
        SharedPreferences sharedPrefs = getSharedPreferences("intro_2", Context.MODE_PRIVATE);
        sharedPrefs.edit();
        boolean darkTheme = sharedPrefs.getBoolean("theme", false);
        // The theme must be set before setContentView inflates the layout.
        if (darkTheme) {
            this.setTheme(R.style.AppThemeDark_NoActionBarImmDark);
        } else {
            this.setTheme(R.style.AppTheme_NoActionBarImm);
        }
        setContentView(R.layout.activity_imm);
        // A 256 MB heap limit gives 262144 / 6 = 43690 KB.
        cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 6;
        // the bitmap cache survives activity recreation in a retained fragment
        CacheFragment cacheFragment = CacheFragment.findOrCreate(getFragmentManager());
        // A cache found in the fragment is reused, so pages rendered before a recreation stay
        // available.
        if ((bitmapCache = cacheFragment.cache) == null) {
            cacheFragment.cache = bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                public int sizeOf(String key, Bitmap value) {
                    // Entry sizes in KB to match the cacheSize limit.
                    return value.getByteCount() / 1024;
                }

                // Removed bitmaps are not recycled here, since a page view may still show them.
                @Override
                public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {}
            };
        }
        // The real display size includes system bars, so screenWidth and screenHeight cover the
        // whole panel.
        Point size = ComicUtils.getRealDisplaySize(this);
        // screenSize keeps the shorter side in x, whatever the orientation at start.
        screenSize = (screenWidth = size.x) > (screenHeight = size.y) ? new Point(size.y, size.x) : new Point(size.x, size.y);
        try {
            Resources resources = getApplicationContext().getResources();
            // The navigation bar height is read only when the platform reports that it shows one.
            if (resources.getBoolean(resources.getIdentifier("config_showNavigationBar", "bool", "android"))) {
                int identifier = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (identifier > 0) {
                    navBarHeight = resources.getDimensionPixelSize(identifier);
                }
            }
        } catch (Exception e) {
            ComicUtils.logError("getNavigationBarSize", e);
        }
        // A missing extra or unreadable comic leads to the toast and finish in the catch below.
        try {
            Bundle extras = getIntent().getExtras();
            filePath = extras.getString("file");
            comicTitle = extras.getString("title");
            comicPaths = extras.getStringArrayList("listComics");
            comicTitles = extras.getStringArrayList("listTitles");
            // The saved info holds page, frame, status and mode labels written by savePref.
            ComicInfo info = (comicPrefs = new ComicPrefs(getApplicationContext(), "settings_comics")).getComicInfo(filePath);
            currentPage = info.page;
            // Labels written by savePref are turned back into mangaMode; unknown labels give 0.
            switch (info.manga) {
                case "Manga":
                    mangaMode = 1;
                    break;
                case "4Koma":
                    mangaMode = 2;
                    break;
                default:
                    mangaMode = 0;
                    break;
            }
            // The mode labels are localized strings, so a language change makes them fall back to
            // regular mode.
            if (info.regular.equals(getString(R.string.irregular_mode))) {
                scanMode = 1;
            } else if (info.regular.equals(getString(R.string.four_quad_mode))) {
                scanMode = 2;
            } else {
                scanMode = 0;
            }
            // Per-comic flags use the same sanitized key as savePref.
            String key = ComicUtils.sanitizeFileName(filePath);
            vertical = comicPrefs.prefs.getBoolean(key + "_isVertical", false);
            doublePages = comicPrefs.prefs.getBoolean(key + "_doublePages", false);
            // The UI starts waiting for the saved page.
            loadingPage = currentPage;
            // One less than the saved frame, because onPostExecute increments it when the page is
            // ready.
            currentFrame = info.frame - 1;
            // Without a sensor service, sensor stays null and night mode uses the fixed alpha.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
            // render size snapped to a power of ten of the screen size
            int normSize = (int) Math.pow(10.0, (int) Math.log10(screenWidth + screenHeight));
            // Render size snaps to multiples of the power of ten: 1080 + 1920 gives 1000, since
            // (3000 + 500) / 3 = 1166 rounds to 1000; 1440 + 2560 gives (4000 + 500) / 3 = 1500,
            // which rounds to 2000.
            int renderSize = Math.max(normSize,
                    Math.round((float) ((screenWidth + screenHeight + normSize / 2) / 3) / normSize) * normSize);
            // The renderer both renders the pages and sets the page count for every array.
            pageCount = (pageRenderer = new PageRenderer(getApplicationContext(), filePath, renderSize, renderSize)).getPageCount();
            // Must run after pageCount is known and before stored pages are loaded into the
            // arrays.
            resetPages();
            // Stored panel lists are used only when their marker matches; otherwise every page is
            // scanned again.
            if (info.cleanVersion == 21) {
                loadFramePages(comicPrefs.prefs.getStringSet(key + "_pages", null));
                loadSplitPages(comicPrefs.prefs.getStringSet(key + "_pages_split", null));
            }
            // Runs after stored pages are loaded so it can sort them for the current doublePages
            // setting.
            loadPreferences();
            // A saved page beyond the comic's length, for example after the file changed, restarts
            // at page 0.
            if (currentPage >= pageCount || currentPage < 0) {
                currentPage = 0;
            }
        } catch (Exception e) {
            // The activity closes on any error above, with a toast telling the user.
            ComicUtils.logError("ImmActivity: onCreate", e);
            showToast(getString(R.string.opening_error));
            finish();
            return;
        }
        ComicUtils.logMessage("file: " + filePath);
        ComicUtils.logMessage("page: " + (currentPage + 1) + "/" + pageCount + " - frame: " + currentFrame);
        ComicUtils.logMessage("manga mode: " + mangaMode);
        ComicUtils.logMessage("regular mode: " + scanMode);
        ComicUtils.logMessage("cache size: " + cacheSize);
        // The question is only asked when starting at page 0; the dialog's listeners take over
        // from there.
        if (rarConversionEnabled && currentPage == 0 && ComicUtils.isRarArchive(new File(filePath))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.rar_alert_title);
            builder.setMessage(R.string.rar_alert_message);
            builder.setCancelable(false);
            rarAlertShown = true;
            builder.setPositiveButton(R.string.ok, new RarAlertOkListener(this));
            builder.setNegativeButton(android.R.string.cancel, new RarAlertCancelListener(this));
            AlertDialog dialog = builder.create();
            if (!isDestroyed()) {
                dialog.show();
            }
        } else {
            // Views are built with reload, which starts loading the current page.
            initViews(Boolean.TRUE);
        }
        // Remembers this comic as the last one opened.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("last", Context.MODE_PRIVATE).edit();
        editor.putString("last", filePath);
        editor.commit();
        // Ad setup failures are logged and reading continues.
        try {
            bannerAd = new BannerAd(this, getString(R.string.banner_ad_unit_id));
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {}

                @Override
                public void onAdLoaded() {}
            };
            bannerAd.load(new AdRequest.Builder().build(), adListener);
            bannerAd = createAd();
        } catch (Exception e) {
            ComicUtils.logError("onCreate: ADMOB", e);
        }
    }

    /**
     * Saves state, closes the renderer, cancels tasks and scans, and empties the cache; pageView
     * and currentPanels go to null first.
     */
    @Override
    public void onDestroy() {
        // Saving comes first, while the panel arrays still hold the scans.
        savePref();
        ComicUtils.logMessage("closing: " + filePath);
        // A task finishing after this sees null fields, which doInBackground's
        // NullPointerException handler covers.
        pageView = null;
        currentPanels = null;
        try {
            if (pageRenderer != null) {
                pageRenderer.close();
            }
        } catch (Exception e) {
            ComicUtils.logError("onDestroy", e);
        }
        // Queued tasks are cancelled so they do not render into a closing activity.
        PageLoadTask[] tasks = this.loadTasks;
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                PageLoadTask task = tasks[i];
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        ComicPage[] scanners = pageScanners;
        if (scanners != null) {
            for (int i = 0; i < scanners.length; i++) {
                ComicPage scanner = scanners[i];
                if (scanner != null) {
                    // stops running scans
                    scanner.cancelled = true;
                }
            }
        }
        // doInBackground checks for this null before clearing its own slot.
        this.loadTasks = null;
        try {
            // trimToSize(-1) evicts every entry, even though the cache object stays in the
            // retained fragment.
            bitmapCache.trimToSize(-1);
        } catch (Exception e) {
            ComicUtils.logError("onDestroy", e);
        }
        super.onDestroy();
        // Requests a collection after dropping the bitmaps.
        Runtime.getRuntime().gc();
    }

    /**
     * Shows or hides the top and bottom bars together with the system UI; the preview always
     * closes, and hiding also brings the seek bar back to the current page.
     */
    public final void hideBars(boolean hide) {
        hideSystemUI(hide);
        if (hide) {
            barsShown = false;
            barsLayout.setVisibility(View.GONE);
        } else {
            barsShown = true;
            barsLayout.setVisibility(View.VISIBLE);
        }
        // The preview never stays open when the bars change.
        previewFrame.setVisibility(View.GONE);
        // After a preview drag the seek bar returns to the current page when the bars hide.
        if (hide) {
            handler.removeCallbacks(hideBarsRunnable);
            pageNumberSeek.setText(Integer.toString(currentPage + 1));
            pageSeekBar.setProgress(currentPage);
        }
        // ViewState mirrors the flag for the touch listener.
        ViewState.barsShown = barsShown;
    }

    /**
     * Sorts a page's panels in place into reading order; lists with fewer than two entries are
     * left as they are.
     */
    public final void sortPanels(ArrayList<PanelRect> panels, int page) {
        if (panels != null && panels.size() > 1) {
            // Double pages compare against a zero-width rectangle at the horizontal middle of the
            // page.
            if (doublePages) {
                try {
                    Point size = pageRenderer.getPageSize(page, getApplicationContext());
                    // For a page 2000 wide the middle line is at x = 1000 from top to bottom.
                    PanelRect middle = new PanelRect(size.x / 2, 0, size.x / 2, size.y);
                    if (panels.size() > 1) {
                        Collections.sort(panels, new SplitPanelSortListener(this, middle));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (panels.size() > 1) {
                Collections.sort(panels, new PanelSortListener(this));
            }
        }
    }

    // true when the only panel found is about as large as the page
    public final boolean coversWholePage(ArrayList<PanelRect> panels, int color, Point pageSize) {
        // Only single-panel results can cover the whole page.
        if (panels.size() == 1) {
            // A white background allows 400 pixels of slack on each side; any other colour value,
            // including the 1 passed by doInBackground, allows 4.
            int factor = color == Color.WHITE ? 100 : 1;
            int panelWidth = panels.get(0).bottomRight.x - panels.get(0).topLeft.x;
            int panelHeight = panels.get(0).bottomRight.y - panels.get(0).topLeft.y;
            int diffX = Math.abs(panelWidth - pageSize.x);
            int diffY = Math.abs(panelHeight - pageSize.y);
            // A 1000 x 1400 page with one panel of 998 x 1397 covers it with the limit 4; with 990
            // x 1397 it does not.
            int limit = factor * 4;
            if (diffX > limit || diffY > limit) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Parks the four masking views just off screen on their own sides, animated.
     */
    public final void hidePanels() {
        panelTop.animate().x(0.0F).y(-screenHeight);
        panelBottom.animate().x(0.0F).y(screenHeight);
        panelLeft.animate().x(-screenWidth).y(0.0F);
        panelRight.animate().x(screenWidth).y(0.0F);
    }

    /**
     * Creates a banner ad object for the app's unit id and starts loading it; the listener ignores
     * both outcomes.
     */
    public BannerAd createAd() {
        BannerAd ad = new BannerAd(this, getString(R.string.banner_ad_unit_id));
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdLoaded() {}
        };
        ad.load(new AdRequest.Builder().build(), adListener);
        return ad;
    }

    /**
     * Cancels the previous toast so messages replace one another instead of queuing.
     */
    public final void showToast(String text) {
        try {
            // toast is shared with showImageOrAd, which uses the same cancel-then-show pattern.
            if (toast != null) {
                toast.cancel();
            }
            (toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)).setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        } catch (Exception e) {
            ComicUtils.logMessage("createToast");
            reportError(e);
        }
    }

    /**
     * Searches forward from index + 1 for the first comic whose saved state is to-read or current,
     * and returns its index, or -1 when none follows.
     */
    public final int findNextToRead(int index) {
        // An index at or past the last entry ends the search with -1.
        if (index < comicPaths.size() - 1) {
            int next = index + 1;
            String status;
            try {
                // comicPrefs is replaced with a new instance on each step of the search.
                status = (comicPrefs = new ComicPrefs(getApplicationContext(), "settings_comics"))
                        .getComicInfo(comicPaths.get(next)).state;
            } catch (Exception e) {
                ComicUtils.logMessage("findNextToRead");
                reportError(e);
                // A failed lookup counts as no state, so that comic is skipped.
                status = "";
            }
            boolean toRead = status.equals(getString(R.string.txtToRead));
            // With states read, current, to-read after index 0, the search returns 2.
            if (status.equals(getString(R.string.txtCurrent)) | toRead) {
                return next;
            }
            // Recursion goes one level per skipped comic, so depth grows with the number of
            // finished comics after this one.
            return findNextToRead(next);
        }
        // Also returned for an empty list.
        return -1;
    }

    /**
     * Steps one panel forward. With no panel list for the page it starts a load and waits; past
     * the last panel it moves to the next page with currentFrame -1 and recurses once; past the
     * last page it hands over to openNextComic.
     */
    public final void forward(View view) {
        try {
            if (currentPanels[currentPage] == null) {
                // A page already being loaded keeps its running task.
                if (loadTasks[currentPage] == null && currentPage < pageCount) {
                    loadPage(currentPage);
                }
                if (loadingPage != currentPage) {
                    showProgress();
                }
                loadingPage = currentPage;
            } else if (currentFrame < currentPanels[currentPage].size() - 1) {
                // Display goes through showImageOrAd so every step counts toward the ad counter.
                currentFrame++;
                showImageOrAd();
            } else if (currentPage < pageCount - 1) {
                // The next page is entered from before its first panel.
                currentPage++;
                // If the next page is scanned, the recursive call raises -1 to 0 and shows its
                // first panel; otherwise onPostExecute does the same increment.
                currentFrame = -1;
                newPageEntered = true;
                direction = 1;
                // The recursion ends on the next page, since its frame index is now below its
                // panel count or its list is null.
                forward(view);
            } else {
                // Reached on the last panel of the last page.
                openNextComic();
            }
        } catch (Exception e) {
            ComicUtils.logMessage("forward");
            reportError(e);
        }
    }

    /**
     * Plain page bitmaps are cached under the page index as text.
     */
    public final Bitmap getCachedPage(int page) {
        return getCachedBitmap(String.valueOf(page));
    }

    /**
     * The lookup also moves the entry to the front of the LRU order.
     */
    public final Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    /**
     * Rebuilds framePanels, pageAngles and pageFlags from saved strings, each carrying its own
     * page index, so the unordered set loads correctly. "3;0.0;-1;10;20;300;400;0" gives page 3
     * angle 0, flag -1 (Color.WHITE) and one panel.
     */
    public final void loadFramePages(Set<String> pages) {
        if (pages != null) {
            for (String tempPage : pages) {
                try {
                    // page;angle;flag;then five values per panel
                    String[] pageData = tempPage.split(";");
                    ArrayList<PanelRect> tmpRects = new ArrayList<>();
                    // Each panel uses five fields: four coordinates and a level value.
                    for (int i = 3; i < pageData.length; i += 5) {
                        int ax = Integer.parseInt(pageData[i]);
                        int ay = Integer.parseInt(pageData[i + 1]);
                        int bx = Integer.parseInt(pageData[i + 2]);
                        int by = Integer.parseInt(pageData[i + 3]);
                        int level = Integer.parseInt(pageData[i + 4]);
                        tmpRects.add(new PanelRect(ax, ay, bx, by, level));
                    }
                    // The page index comes from the string, so an index beyond pageCount throws
                    // and is handled below.
                    framePanels[Integer.parseInt(pageData[0])] = tmpRects;
                    pageAngles[Integer.parseInt(pageData[0])] = Float.parseFloat(pageData[1]);
                    pageFlags[Integer.parseInt(pageData[0])] = Integer.parseInt(pageData[2]);
                } catch (Exception e) {
                    // One bad entry resets all three arrays, discarding entries already read,
                    // while later entries in the set still load.
                    e.printStackTrace();
                    // Reset arrays are sized to pageCount as in resetPages.
                    int count = this.pageCount;
                    framePanels = new ArrayList[count];
                    pageAngles = new float[count];
                    pageFlags = new int[count];
                }
            }
        }
    }

    /**
     * Same format as loadFramePages, but only the panel list is used; angle and flag fields are
     * read by loadFramePages alone.
     */
    public final void loadSplitPages(Set<String> pages) {
        if (pages != null) {
            for (String tempPage : pages) {
                try {
                    String[] pageData = tempPage.split(";");
                    ArrayList<PanelRect> tmpRects = new ArrayList<>();
                    for (int i = 3; i < pageData.length; i += 5) {
                        int ax = Integer.parseInt(pageData[i]);
                        int ay = Integer.parseInt(pageData[i + 1]);
                        int bx = Integer.parseInt(pageData[i + 2]);
                        int by = Integer.parseInt(pageData[i + 3]);
                        int level = Integer.parseInt(pageData[i + 4]);
                        tmpRects.add(new PanelRect(ax, ay, bx, by, level));
                    }
                    // Split lists carry the frame index of each slice, so they are loaded and not
                    // rebuilt.
                    splitPanels[Integer.parseInt(pageData[0])] = tmpRects;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A bad entry resets every split list, as with frames.
                    splitPanels = new ArrayList[pageCount];
                }
            }
        }
    }

    /**
     * Builds fixed panels for scan mode 2: four overlapping quarters, each running a tenth of the
     * page past the middle, or eight with doublePages, four per half. A 1000 x 1400 page gives
     * (0,0,600,840), (400,0,1000,840), (0,560,600,1400) and (400,560,1000,1400). In landscape with
     * splitLandscape the quarters are replaced by slices of the whole page.
     */
    public final void goFourQuad(int page) {
        try {
            // Pages out of range leave the arrays untouched.
            if (page >= 0 && page < pageCount) {
                // The list replaces whatever the page had, on each call.
                currentPanels[page] = new ArrayList<>(pageCount);
                Bitmap bitmap = getCachedPage(page);
                int marginX;
                int marginY;
                int halfX;
                int halfY;
                int width;
                int height;
                // The cached bitmap gives the size when available, so rotated or rescaled renders
                // match the panels.
                if (bitmap != null && !bitmap.isRecycled()) {
                    marginX = bitmap.getWidth() / 10;
                    marginY = bitmap.getHeight() / 10;
                    halfX = bitmap.getWidth() / 2;
                    halfY = bitmap.getHeight() / 2;
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                } else {
                    // When the page is not cached, the renderer's size is used.
                    Point size = pageRenderer.getPageSize(page, getApplicationContext());
                    marginX = size.x / 10;
                    marginY = size.y / 10;
                    halfX = size.x / 2;
                    halfY = size.y / 2;
                    width = size.x;
                    height = size.y;
                }
                // Single pages: two quarters across and two down, overlapping by a tenth of each
                // side around the middle.
                if (!doublePages) {
                    int right = halfX + marginX;
                    int bottom = halfY + marginY;
                    currentPanels[page].add(new PanelRect(0, 0, right, bottom));
                    int left = halfX - marginX;
                    currentPanels[page].add(new PanelRect(left, 0, width, bottom));
                    int top = halfY - marginY;
                    currentPanels[page].add(new PanelRect(0, top, right, height));
                    currentPanels[page].add(new PanelRect(left, top, width, height));
                } else {
                    // Double pages: each half is split like a single page, with margins halved to
                    // match the narrower half.
                    ArrayList<PanelRect> list = currentPanels[page];
                    int bottom = halfY + marginY;
                    list.add(new PanelRect(0, 0, halfX / 2 + marginX / 2, bottom));
                    currentPanels[page].add(new PanelRect(halfX / 2 - marginX / 2, 0, width / 2, bottom));
                    int top = halfY - marginY;
                    currentPanels[page].add(new PanelRect(0, top, halfX / 2 + marginX / 2, height));
                    currentPanels[page].add(new PanelRect(halfX / 2 - marginX / 2, top, width / 2, height));
                    // The right half's quarters start at halfX, the page's middle.
                    currentPanels[page].add(new PanelRect(halfX, 0, halfX / 2 + halfX + marginX / 2, bottom));
                    currentPanels[page].add(new PanelRect(halfX / 2 + halfX - marginX / 2, 0, width, bottom));
                    currentPanels[page].add(new PanelRect(halfX, top, halfX / 2 + halfX + marginX / 2, height));
                    currentPanels[page].add(new PanelRect(halfX + halfX / 2 - marginX / 2, top, width, height));
                }
                // Built before sorting so the whole-page slices in landscape use the full size.
                PanelRect fullRect = new PanelRect(0, 0, width, height);
                // Sorting sets the reading order for single or double pages.
                sortPanels(currentPanels[page], page);
                // splitFullPageInLandscape clears the list first, so in landscape only the slices
                // remain.
                if (splitLandscape && screenWidth > screenHeight) {
                    splitFullPageInLandscape(fullRect, page);
                }
            }
        } catch (Exception e) {
            ComicUtils.logMessage("goFourQuad");
            reportError(e);
        }
    }

    /**
     * Undoes showProgress: the spinner hides, the page view becomes opaque and enabled, and the
     * saved placeholder is dropped.
     */
    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        if (pageView != null) {
            pageView.setAlpha(1.0F);
            pageView.setEnabled(true);
        }
        progressVisible = false;
        // Dropped so a later initViews does not show an old image as a placeholder.
        savedDrawable = null;
    }

    /**
     * Sets immersive flags on pageView; errors, such as a null view during teardown, are only
     * logged.
     */
    public final void hideSystemUI(boolean hide) {
        try {
            int flags;
            if (hide) {
                // Hiding removes status and navigation bars while the layout keeps its full-screen
                // size.
                flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                // Showing keeps the same stable full-screen layout and only lets the bars return.
                flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            // System UI flags act through the page view, which stays attached while reading.
            pageView.setSystemUiVisibility(flags);
        } catch (Exception e) {
            ComicUtils.logError("hideShowSystemUI", e);
        }
    }

    /**
     * Asks for write access to external storage; the result arrives in a callback not handled in
     * this class.
     */
    public boolean requestStoragePermission() {
        // Runtime permission on API 23 and up. Returns false while the request is pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            return false;
        }
        return true;
    }

    /**
     * Starts loading the neighbour page in the reading direction when no task runs for it. In
     * frame mode an unscanned neighbour loads at once, while a scanned one loads only from the
     * last (or first) panel, which refreshes its bitmap in the cache.
     */
    public final void preloadNext() {
        // Forward reading preloads the next page.
        if (direction == 1) {
            int page = this.currentPage;
            // The last page has no next page to load.
            if (page < pageCount - 1 && loadTasks[page + direction] == null) {
                // In frame mode the neighbour's scan state decides the timing.
                if (!fullPageMode) {
                    ArrayList<PanelRect>[] panels = this.currentPanels;
                    // wait for the last frame when the next page is already scanned
                    if (panels[direction + page] == null || currentFrame == panels[page].size() - 1) {
                        loadPage(this.currentPage + direction);
                    }
                } else {
                    // In full-page mode the next page always loads, since there is no panel step
                    // to wait for.
                    loadPage(this.currentPage + direction);
                }
            }
        }
        // Backward reading preloads the previous page once on panel 0, or at once if it is
        // unscanned or in full-page mode.
        if (direction == -1) {
            int page = this.currentPage;
            // Page 0 has no previous page.
            if (page > 0 && loadTasks[page + direction] == null
                    && (fullPageMode || this.currentPanels[page + direction] == null || currentFrame == 0)) {
                loadPage(this.currentPage + direction);
            }
        }
    }

    /**
     * Starts a PageLoadTask for the page; the slot is replaced even if a task is already there.
     */
    public final void loadPage(int page) {
        try {
            // The slot is filled before execute, so the same page is not loaded twice while the
            // task waits.
            loadTasks[page] = new PageLoadTask();
            // AsyncTask.execute queues the task on the shared serial background executor, so pages
            // scan one after another.
            loadTasks[page].execute(page);
        } catch (Exception e) {
            // A failed start is logged and the slot stays filled.
            ComicUtils.logMessage("loadPage");
        }
    }

    /**
     * Reports exceptions with page and frame context when statistics are on, and only prints them
     * otherwise.
     */
    public final void reportError(Exception e) {
        if (Home.sendStatistics) {
            ComicUtils.logMessage("page: " + currentPage + "/" + pageCount + " - frame: " + currentFrame);
            ComicUtils.reportException(e);
        } else {
            e.printStackTrace();
        }
    }

    // saves a thumbnail of the first page for the library
    public final void savePageOne() {
        // The thumbnail is written only once per comic.
        try {
            String dataDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
            // The file name comes from a hash of the comic path, sanitized for the file system.
            String name = ComicUtils.sanitizeFileName(HashUtil.hash(filePath));
            File file = new File(dataDir + "/" + name + ".jpg");
            // An existing file is kept, so a page-0 thumbnail is written once.
            if (!file.exists()) {
                // Scales page 0 to 300 x 450 regardless of its aspect ratio.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(getCachedPage(0), 300, 450, false);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                // Stored as WEBP at quality 75 despite the .jpg name.
                scaledBitmap.compress(Bitmap.CompressFormat.WEBP, 75, out);
                out.close();
            }
        } catch (Exception e) {
            // page 0 may have left the cache; the thumbnail is written on a later load
            ComicUtils.logError("savePageOne", e);
        }
    }

    /**
     * Shows a page as one whole-page rectangle after its load failed, so reading can continue.
     */
    public final void fallbackToFullPage() {
        try {
            // goFullPage builds the rectangle, or slices in landscape, in currentPanels.
            goFullPage(currentPage);
            // kept as the page's frames, so setCurrentImage shows it whole instead of scanning it again
            framePanels[currentPage] = splitPanels[currentPage] = currentPanels[currentPage];
            // Displayed through showImageOrAd like any other page.
            showImageOrAd();
        } catch (Exception e) {
            ComicUtils.logError("setFullPageBitmap", e);
        }
    }

    /**
     * Serialises each scanned page as "page;angle;flag" followed by each panel's text form;
     * unscanned pages are skipped. The result is a set, so order is lost, which the loaders handle
     * since each entry carries its page. Errors return null.
     */
    public final Set<String> encodePages(ArrayList<PanelRect>[] pages) {
        try {
            ArrayList<String> entries = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                if (pages[i] != null) {
                    // The angle and flag are written for splitPanels too, though loadSplitPages
                    // ignores them.
                    String prefix = String.valueOf(i) + ";" + pageAngles[i];
                    String entry = prefix + ";" + pageFlags[i];
                    // Each PanelRect adds its own toString text, which the loaders read back as
                    // five fields.
                    for (PanelRect rect : pages[i]) {
                        entry = entry + ";" + rect.toString();
                    }
                    entries.add(entry);
                }
            }
            // A set also merges identical entries, which cannot happen here since each carries its
            // page index.
            return new HashSet<>(entries);
        } catch (Exception e) {
            // Returning null leaves the caller to store no pages for this array.
            ComicUtils.reportException(e);
            return null;
        }
    }

    // moves the side panels to frame the shown region
    public final void movePanels(Bitmap bitmap, int left, int top, int right, int bottom, int padding) {
        // Padding widens the region on every side, so both width and height grow by twice the
        // padding.
        int doublePadding = padding * 2;
        float width = screenWidth;
        float logicalWidth = right - left + doublePadding;
        float height = screenHeight;
        float logicalHeight = bottom - top + doublePadding;
        // Same fit scale as showRegion: a 400 x 300 region on 1080 x 1920 gives 2.7.
        float rectRatio = Math.min(width / logicalWidth, height / logicalHeight);
        float scaledWidth = logicalWidth * rectRatio;
        // The scaled region is 1080 wide, so the side offset is 0 and the right panel starts at x
        // = 1080.
        final int offsetX = (int) (scaledWidth - screenWidth) / 2;
        final int rightX = -offsetX + (int) scaledWidth;
        float scaledHeight = logicalHeight * rectRatio;
        // Scaled height 810 gives offsetY (810 - 1920) / 2 = -555 and a bottom edge at 555 + 810 =
        // 1365.
        final int offsetY = (int) (scaledHeight - screenHeight) / 2;
        final int bottomY = -offsetY + (int) scaledHeight;
        // Panels become visible before they move into place.
        panelTop.setVisibility(View.VISIBLE);
        panelBottom.setVisibility(View.VISIBLE);
        panelLeft.setVisibility(View.VISIBLE);
        panelRight.setVisibility(View.VISIBLE);
        // Without animations the panels are placed directly; the top panel ends at y = -(1920 -
        // 555) = -1365.
        if (animationsDisabled) {
            panelTop.setX(0.0F);
            panelTop.setY(-(screenHeight + offsetY));
            panelBottom.setX(0.0F);
            panelBottom.setY(bottomY);
            panelLeft.setX(-(screenWidth + offsetX));
            panelLeft.setY(0.0F);
            panelRight.setX(rightX);
            panelRight.setY(0.0F);
        } else {
            // Final values are captured for the delayed runnable.
            Runnable animation = new Runnable() {
                @Override
                public void run() {
                    ImmActivity.this.panelTop.animate().x(0.0F).y(-(ImmActivity.this.screenHeight + offsetY));
                    ImmActivity.this.panelBottom.animate().x(0.0F).y(bottomY);
                    ImmActivity.this.panelLeft.animate().x(-(ImmActivity.this.screenWidth + offsetX)).y(0.0F);
                    ImmActivity.this.panelRight.animate().x(rightX).y(0.0F);
                }
            };
            // The 50 ms delay starts the mask animation just after showRegion starts its zoom.
            new Handler(Looper.getMainLooper()).postDelayed(animation, 50L);
        }
        // Zoom is the larger ratio of bitmap size to the shown area: an 800 x 1200 bitmap with
        // ratio 2.7 gives max(800 / 400, 1200 / 711), about 2.0.
        zoomFactor = Math.max(bitmap.getWidth() / (screenWidth / rectRatio), bitmap.getHeight() / (screenHeight / rectRatio));
    }

    /**
     * Colours the four masking views with the page's detected background when colorPanels is on
     * and the page is not flagged 1, otherwise black, then sets their opacity.
     */
    public final void setPanelsColor() {
        try {
            if (panelTop != null && panelBottom != null && panelLeft != null && panelRight != null) {
                // Flag 1 means the page is shown whole, which is not a colour, so those pages fall
                // back to black.
                if (colorPanels && pageFlags != null && pageFlags[currentPage] != 1) {
                    panelTop.setBackgroundColor(pageFlags[currentPage]);
                    panelBottom.setBackgroundColor(pageFlags[currentPage]);
                    panelLeft.setBackgroundColor(pageFlags[currentPage]);
                    panelRight.setBackgroundColor(pageFlags[currentPage]);
                } else {
                    panelTop.setBackgroundColor(Color.BLACK);
                    panelBottom.setBackgroundColor(Color.BLACK);
                    panelLeft.setBackgroundColor(Color.BLACK);
                    panelRight.setBackgroundColor(Color.BLACK);
                }
                // Opacity applies whatever the colour.
                panelTop.setAlpha(panelOpacity);
                panelBottom.setAlpha(panelOpacity);
                panelLeft.setAlpha(panelOpacity);
                panelRight.setAlpha(panelOpacity);
            }
        } catch (Exception e) {
            ComicUtils.logError("setPanelsColor", e);
        }
    }

    /**
     * For request code 1, reloads preferences and, when quality, inline search or double-page
     * framing changed, drops every scan and rebuilds the views with a reload while the old image
     * stays as a placeholder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes only reach the superclass.
        if (requestCode == 1) {
            try {
                // Kept to compare with the freshly loaded values.
                boolean oldFullPage = fullPageMode;
                boolean oldInline = searchInlineFrames;
                boolean oldFramingDouble = disableFramingDouble;
                boolean oldHigh = highQuality;
                // loadPreferences may itself reset pages when the quality flag changed.
                loadPreferences();
                // When previousFullPage equals the loaded value, the mode chosen with the frames
                // button is kept.
                if (previousFullPage == fullPageMode) {
                    fullPageMode = oldFullPage;
                }
                // Any of these changes alters scanning or rendering, so old results are dropped.
                if (oldHigh != highQuality || oldInline != searchInlineFrames || oldFramingDouble != disableFramingDouble) {
                    // The current image stays visible until the rescanned page is shown.
                    savedDrawable = pageView.getDrawable();
                    savedMatrix = pageView.getImageMatrix();
                    resetPages();
                    initViews(Boolean.TRUE);
                }
            } catch (Exception e) {
                ComicUtils.logError("onActivityResult", e);
            }
        }
    }

    /**
     * Back first closes an open preview; otherwise it saves and closes the reader.
     */
    @Override
    public void onBackPressed() {
        // A visible preview closes without leaving the reader.
        if (previewFrame != null && previewFrame.getVisibility() == View.VISIBLE) {
            previewFrame.setVisibility(View.GONE);
        } else {
            // State is saved again here after the superclass handles back.
            super.onBackPressed();
            savePref();
            finish();
        }
    }

    /**
     * Handles rotation without recreation: screen size swaps between the portrait values in
     * screenSize, the layout is inflated again, currentFrame is mapped between frames and slices,
     * and the views are rebuilt without a reload.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Portrait takes the short side as width.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // screenSize was stored with the shorter side in x, so it can be used in either
                // orientation.
                screenWidth = screenSize.x;
                screenHeight = screenSize.y;
                // While the rar dialog is open, no reading layout is built.
                if (!rarAlertShown) {
                    // Inflated again so initViews finds fresh views.
                    setContentView(R.layout.activity_imm);
                    try {
                        // map the split frame back to its original frame
                        if (!fullPageMode && splitLandscape && splitPanels[currentPage] != null
                                && splitPanels[currentPage].size() >= currentFrame - 1 && currentFrame > 0) {
                            // Each slice carries its frame's index, so the slice in view maps back
                            // to the frame it came from.
                            currentFrame = splitPanels[currentPage].get(currentFrame).index;
                        }
                    } catch (Exception e) {
                        ComicUtils.logError("onConfigurationChanged", e);
                    }
                }
            }
            // Landscape takes the long side as width.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Swapping screenSize gives landscape width and height.
                screenWidth = screenSize.y;
                screenHeight = screenSize.x;
                if (!rarAlertShown) {
                    setContentView(R.layout.activity_imm);
                    try {
                        // find the first split frame of the current frame
                        if (!fullPageMode && splitLandscape && splitPanels[currentPage] != null) {
                            // Counts slices until the first one belonging to the current frame.
                            int position = 0;
                            for (PanelRect rect : splitPanels[currentPage]) {
                                // A frame not present in the list leaves currentFrame unchanged.
                                if (currentFrame != rect.index) {
                                    position++;
                                    continue;
                                }
                                currentFrame = position;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        ComicUtils.logError("onConfigurationChanged", e);
                    }
                }
            }
            // Views are rebuilt only when the reading layout was inflated above.
            if (!rarAlertShown) {
                initViews(Boolean.FALSE);
            }
        } catch (Exception e) {
            ComicUtils.logError("onConfigurationChanged", e);
        }
    }

    /**
     * With volume keys enabled, volume down goes back and volume up goes forward; other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The non-short-circuit & still evaluates both sides; the result is the same as with &&.
        if (useVolumeKeys & keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            backward(pageView);
        } else {
            // Any other key, or volume keys with the preference off, keeps its normal action.
            if (!(useVolumeKeys & keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return super.onKeyDown(keyCode, event);
            }
            forward(pageView);
        }
        // A page turn by key clears a pending tap and hides the bars.
        ViewState.tapPending = false;
        hideBars(true);
        return true;
    }

    /**
     * The light sensor listener stops while the activity is in the background.
     */
    @Override
    public void onPause() {
        sensorManager.unregisterListener(sensorListener, sensor);
        super.onPause();
    }

    /**
     * Returning to the reader inflates the layout again and marks the restart for setCurrentImage.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        setContentView(R.layout.activity_imm);
        // setCurrentImage uses this to undo the frame increment that follows the reload.
        restarted = true;
        if (!rarAlertShown) {
            initViews(Boolean.FALSE);
        }
    }

    /**
     * Registers the current listener again when a light sensor exists.
     */
    @Override
    public void onResume() {
        Sensor lightSensor = sensor;
        if (lightSensor != null) {
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * State is saved whenever the activity stops, not only on back.
     */
    @Override
    public void onStop() {
        super.onStop();
        savePref();
    }

    /**
     * Shrinks the bitmap cache in steps by system memory pressure; errors are only logged.
     */
    @Override
    public void onTrimMemory(int level) {
        try {
            super.onTrimMemory(level);
            // TRIM_MEMORY_MODERATE (60) and up trims to 1/6 of the max size. BACKGROUND (40) trims
            // to 1/4. UI_HIDDEN (20) and the running levels trim to 1/2.
            if (level >= TRIM_MEMORY_MODERATE) {
                bitmapCache.trimToSize(bitmapCache.maxSize() / 6);
            } else if (level > TRIM_MEMORY_UI_HIDDEN) {
                bitmapCache.trimToSize(bitmapCache.maxSize() / 4);
            } else {
                bitmapCache.trimToSize(bitmapCache.maxSize() / 2);
            }
        } catch (Exception e) {
            ComicUtils.logError("onTrimMemory", e);
        }
    }

    /**
     * Dims and disables the page view while a page loads and remembers its image, so a layout
     * rebuilt during the load can show it again.
     */
    public final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        if (pageView != null) {
            pageView.setAlpha(0.5F);
            pageView.setEnabled(false);
            // keep the current image while the page loads
            savedDrawable = pageView.getDrawable();
            savedMatrix = pageView.getImageMatrix();
        }
        // initViews reads this flag to keep the spinner visible across rebuilds.
        progressVisible = true;
    }

    /**
     * Shows "page/count" as a toast when page numbers are on.
     */
    public final void toastPageNumber() {
        if (showPageNumber) {
            showToast(currentPage + 1 + "/" + pageCount);
            // A pending hide-bars callback is removed when the number is shown.
            handler.removeCallbacks(hideBarsRunnable);
        }
    }

    // splits a tall full page into screen-high slices
    public final void splitFullPageInLandscape(PanelRect rect, int page) {
        // Cuts a whole-page rectangle into screen-high slices for landscape. With screenSize 1080
        // x 1920 and a page 1000 x 1400: slice height 562.5, three slices, step 418.75, so the
        // slices start at 0, 418 and 837, the last ending at 1400. Pages no taller than 1.4 slices
        // stay one rectangle; double pages get slices for each half.
        try {
            // The ratio maps page width to the landscape screen width; double pages use half the
            // width, so the ratio doubles.
            float logicalScreenRatio = !doublePages ? (float) screenSize.y / rect.width
                    : (float) screenSize.y / rect.width * 2.0F;
            // Slice height in page units for one landscape screen.
            float sliceHeight = screenSize.x / logicalScreenRatio;
            // The page's list is emptied first. Callers pass a rect they hold themselves, so
            // emptying the list does not lose it.
            currentPanels[page].clear();
            // Short pages are left whole, so a page just over one screen high is not cut.
            if (rect.height > 1.4F * sliceHeight) {
                // Rounds up the slice count; a fractional part under 0.15 adds one more slice, so
                // the overlap stays generous.
                int estSplits = (int) Math.ceil(rect.height / sliceHeight);
                // 2.9 slices give 3; 2.95 gives 4.
                if (estSplits - rect.height / sliceHeight < 0.15F) {
                    estSplits++;
                }
                // The step spreads the leftover evenly as overlap, so the first slice starts at
                // the top and the last ends at the bottom.
                float step = sliceHeight - (estSplits * sliceHeight - rect.height) / (estSplits - 1);
                boolean doubled = doublePages;
                // i is shared: in the double-page case the first loop uses j, so i starts again at
                // 0 for the right half.
                int i = 0;
                if (!doubled) {
                    for (; i < estSplits; i++) {
                        ArrayList<PanelRect> list = currentPanels[page];
                        float offset = i * step;
                        list.add(new PanelRect(rect.topLeft.x, (int) (rect.topLeft.y + offset), rect.bottomRight.x,
                                (int) (rect.topLeft.y + offset + sliceHeight), rect.index));
                    }
                } else {
                    // Left-half slices, ending at the middle of the page.
                    for (int j = 0; j < estSplits; j++) {
                        ArrayList<PanelRect> list = currentPanels[page];
                        float offset = j * step;
                        list.add(new PanelRect(rect.topLeft.x, (int) (rect.topLeft.y + offset), rect.bottomRight.x / 2,
                                (int) (rect.topLeft.y + offset + sliceHeight), rect.index));
                    }
                    // Right-half slices, from the middle to the right edge.
                    for (; i < estSplits; i++) {
                        ArrayList<PanelRect> list = currentPanels[page];
                        float offset = i * step;
                        list.add(new PanelRect(rect.bottomRight.x / 2, (int) (rect.topLeft.y + offset), rect.bottomRight.x,
                                (int) (rect.topLeft.y + offset + sliceHeight), rect.index));
                    }
                }
                // Sorting orders the slices by half and top to bottom.
                sortPanels(currentPanels[page], page);
            } else {
                // A copy is added, since rect may be the list's own entry read before clear.
                currentPanels[page].add(new PanelRect(rect));
            }
        } catch (Exception e) {
            ComicUtils.logError("splitInLandscapeFullPage", e);
        }
    }

    /**
     * The generic cast lets a checked Throwable leave a method that declares none: T is inferred
     * as an unchecked type at the call site, so nothing is checked at runtime and the same object
     * is thrown.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Loads one page off the UI thread and, when needed, scans it for panels. doInBackground
     * writes results into the activity's arrays at that page only and clears its loadTasks slot;
     * onPostExecute decides on the UI thread whether to show the page.
     */
    public class PageLoadTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Each task receives its page through execute rather than the constructor.
         */
        public PageLoadTask() {}

        // splits frames taller than the landscape screen into slices
        public final void splitInLandscape(PanelRect pageRect, int page) {
            // Builds splitPanels for a page from its frames: frames taller than 1.4 slices and
            // larger than 1/2.5 of the page are cut into screen-high slices, the rest copied.
            // Slices keep their frame's index so rotation can map between the two lists.
            try {
                // The page's list is rebuilt from scratch on each call.
                ImmActivity.this.splitPanels[page] = new ArrayList<>();
                for (PanelRect rect : ImmActivity.this.framePanels[page]) {
                    // Slice height is computed per frame, from that frame's width.
                    float logicalScreenRatio = (float) ImmActivity.this.screenSize.y / rect.width;
                    float sliceHeight = ImmActivity.this.screenSize.x / logicalScreenRatio;
                    float area = rect.height * rect.width;
                    // A 1000 x 1400 page gives a minimum of 560000, so only frames over about 40 %
                    // of the page are cut.
                    float minArea = pageRect.width * pageRect.height / 2.5F;
                    // Both conditions are needed: tall but small frames stay whole.
                    if (rect.height > 1.4F * sliceHeight && area > minArea) {
                        int estSplits = (int) Math.ceil(rect.height / sliceHeight);
                        if (estSplits - rect.height / sliceHeight < 0.15F) {
                            estSplits++;
                        }
                        // Same overlap rule as splitFullPageInLandscape.
                        float step = sliceHeight - (estSplits * sliceHeight - rect.height) / (estSplits - 1);
                        for (int i = 0; i < estSplits; i++) {
                            ArrayList<PanelRect> list = ImmActivity.this.splitPanels[page];
                            float offset = i * step;
                            list.add(new PanelRect(rect.topLeft.x, (int) (rect.topLeft.y + offset), rect.bottomRight.x,
                                    (int) (rect.topLeft.y + offset + sliceHeight), rect.index));
                        }
                        // A cut frame is not also added whole.
                        continue;
                    }
                    // Copies, so later changes to split entries leave framePanels alone.
                    ImmActivity.this.splitPanels[page].add(new PanelRect(rect));
                }
            } catch (Exception e) {
                ComicUtils.logError("splitInLandscape", e);
            }
        }

        /**
         * Scans a page when frames are on, the page is not yet scanned and the scan mode is below
         * 2; otherwise it only loads the bitmap. Returns TRUE on success; any exception returns
         * FALSE, and a null pointer also clears the task's slot so the page can be loaded again.
         */
        @Override
        public Boolean doInBackground(Integer... params) {
            // Every field read here can change on the UI thread while this runs.
            try {
                // Scan mode 2 uses fixed quarters, and full-page mode one rectangle, so neither is
                // scanned.
                if (!ImmActivity.this.fullPageMode && ImmActivity.this.framePanels[params[0]] == null
                        && ImmActivity.this.scanMode < 2) {
                    // The scanner is stored so resetPages and onDestroy can flag it as cancelled.
                    ImmActivity.this.pageScanners[params[0]] = new ComicPage(ImmActivity.this.loadImage(params[0]),
                            ImmActivity.this.minSide, ImmActivity.this.maxSide);
                    if (ImmActivity.this.searchInlineFrames) {
                        // With inline search on, the scanner gets scanType 2 before any scan.
                        ImmActivity.this.pageScanners[params[0]].scanType = 2;
                    }
                    // Collects this page's panels before they are published to the arrays.
                    ArrayList<PanelRect> list = new ArrayList<>();
                    boolean isVertical;
                    // In a vertical comic, pages that are not portrait are kept whole and not
                    // scanned.
                    if (ImmActivity.this.vertical) {
                        isVertical = ImmActivity.checkIfVertical(ImmActivity.this, params[0]);
                        if (!isVertical) {
                            // horizontal page in a vertical comic: show it whole
                            ImmActivity.this.pageFlags[params[0]] = 1;
                            // A whole-page rectangle is the page's only panel.
                            list.add(0, ImmActivity.this.pageScanners[params[0]].fullRect());
                        }
                    } else {
                        // Comics not marked vertical scan every page.
                        isVertical = true;
                    }
                    if (isVertical) {
                        // The comic-wide flag turns true the first time a checked page is portrait
                        // and then stays true.
                        if (!ImmActivity.this.vertical) {
                            ImmActivity.this.vertical = ImmActivity.checkIfVertical(ImmActivity.this, params[0]);
                        }
                        // The detected background colour is stored as the page flag; 1 is the
                        // special whole-page value.
                        ImmActivity.this.pageFlags[params[0]] =
                                ImmActivity.this.pageScanners[params[0]].detectBackground();
                        // The colour is captured before 1 is replaced by white, so the rescan
                        // check below still sees 1.
                        int color = ImmActivity.this.pageFlags[params[0]];
                        // Boosted pages scan with 1.2 times the tolerance.
                        double factor = ImmActivity.this.pageScanners[params[0]].boosted ? 1.2 : 1.0;
                        // Without inline search, a result of 1 is turned into Color.WHITE, so the
                        // page is scanned as white-background.
                        if (!ImmActivity.this.searchInlineFrames
                                && ImmActivity.this.pageFlags[params[0]] == 1) {
                            // The stored flag becomes white, so the masking views and scanners
                            // treat the page as white-background.
                            ImmActivity.this.pageFlags[params[0]] = Color.WHITE;
                        }
                        // Only pages whose detection returned 1 use the inline frame scan.
                        if (ImmActivity.this.searchInlineFrames
                                && ImmActivity.this.pageFlags[params[0]] == 1) {
                            ImmActivity.scanInlineFrames(ImmActivity.this,
                                    ImmActivity.this.pageScanners[params[0]], params[0], list);
                        } else {
                            // First pass; scanPanels chooses the method from scanMode.
                            ImmActivity.scanPanels(ImmActivity.this, ImmActivity.this.pageScanners[params[0]],
                                    params[0], ImmActivity.this.pageFlags[params[0]], factor, list, true);
                            // rescan with the other method when the first pass found nothing useful
                            if (ImmActivity.this.autoRescan && ImmActivity.this.irregularCount != -1
                                    && (list.isEmpty() && !ImmActivity.this.pageScanners[params[0]].skipRescan
                                    && ImmActivity.this.pageScanners[params[0]].noiseCount != -1
                                    || ImmActivity.this.coversWholePage(list, color,
                                    ImmActivity.this.pageScanners[params[0]].size))) {
                                // The rescan starts from an empty list, discarding the single
                                // page-sized panel.
                                list = new ArrayList<>();
                                // Second pass with the other method for scan modes 0 and 1.
                                ImmActivity.scanPanels(ImmActivity.this, ImmActivity.this.pageScanners[params[0]],
                                        params[0], ImmActivity.this.pageFlags[params[0]], factor, list, false);
                            }
                        }
                        // Limit 4 here: no panels, or one panel within 4 pixels of the page size,
                        // means the page is shown whole.
                        if (list.isEmpty() || ImmActivity.this.coversWholePage(list, 1,
                                ImmActivity.this.pageScanners[params[0]].size)) {
                            // Flag 1 marks the page as shown whole and makes setPanelsColor use
                            // black.
                            ImmActivity.this.pageFlags[params[0]] = 1;
                            list = new ArrayList<>();
                            list.add(0, ImmActivity.this.pageScanners[params[0]].fullRect());
                        }
                    }
                    // Index numbers follow the sorted reading order; slices keep these numbers.
                    int index = 0;
                    for (PanelRect rect : list) {
                        rect.index = index;
                        index++;
                    }
                    // Publishing framePanels marks the page as scanned for preloading and the
                    // stored lists.
                    ImmActivity.this.framePanels[params[0]] = list;
                    // Slices are always prepared, so a later rotation needs no rescan.
                    splitInLandscape(ImmActivity.this.pageScanners[params[0]].fullRect(), params[0]);
                    // Only this page's entry in currentPanels is set.
                    if (ImmActivity.this.splitLandscape
                            && ImmActivity.this.screenWidth > ImmActivity.this.screenHeight) {
                        // Sets only this page's entry; the UI thread owns the rest of the array.
                        ImmActivity.this.currentPanels[params[0]] = ImmActivity.this.splitPanels[params[0]];
                    } else {
                        // Portrait, or slicing turned off, uses the frames as they are.
                        ImmActivity.this.currentPanels[params[0]] = ImmActivity.this.framePanels[params[0]];
                    }
                    // The scanner's bitmaps are released and its slot cleared once results are
                    // published.
                    ImmActivity.this.pageScanners[params[0]].recycle();
                    ImmActivity.this.pageScanners[params[0]] = null;
                    // Clearing the slot lets preloadNext or navigation load this page again.
                    ImmActivity.this.loadTasks[params[0]] = null;
                } else {
                    // Unscanned paths still warm the cache and update the vertical flag.
                    ImmActivity.this.loadImage(params[0]);
                    // The vertical flag can still turn true from a page loaded without scanning.
                    if (!ImmActivity.this.vertical) {
                        ImmActivity.this.vertical = ImmActivity.checkIfVertical(ImmActivity.this, params[0]);
                    }
                    // Full-page mode builds the page's one rectangle here, off the UI thread.
                    if (ImmActivity.this.fullPageMode) {
                        ImmActivity.this.goFullPage(params[0]);
                    }
                    // The slot is cleared on this path too.
                    ImmActivity.this.loadTasks[params[0]] = null;
                }
                // TRUE tells onPostExecute the page is ready to show.
                return Boolean.TRUE;
            } catch (NullPointerException e) {
                // the task reports failure, and the page can be loaded again
                ComicUtils.logError("doInBackground", e);
                // The array may already be null after onDestroy.
                PageLoadTask[] tasks = ImmActivity.this.loadTasks;
                if (tasks != null) tasks[params[0]] = null;
            } catch (Exception e) {
                // Other failures are reported, and the slot stays filled.
                ComicUtils.logMessage("doInBackground");
                ImmActivity.this.reportError(e);
            }
            // FALSE makes onPostExecute show an error and fall back to a whole-page view.
            return Boolean.FALSE;
        }

        /**
         * Runs on the UI thread. On success it shows the page only if the user is still waiting
         * for currentPage, raising currentFrame by one (so -1 becomes 0) and going through
         * showImageOrAd. On failure it shows a toast and, if the user is waiting, a whole-page
         * view.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // Compares loadingPage with currentPage, not with this task's own page, so a preload
            // finishing while the user waits can also trigger a display.
            ImmActivity activity = ImmActivity.this;
            // Unboxed directly; doInBackground returns only TRUE or FALSE.
            if (result) {
                // Frame mode needs the page's frames to be published before showing.
                if (activity.loadingPage == activity.currentPage && !activity.fullPageMode
                        && activity.framePanels[activity.currentPage] != null) {
                    // The increment turns -1 into 0, 999 into 1000, and undoes the decrement made
                    // after a restart.
                    activity.currentFrame++;
                    activity.newPageEntered = true;
                    activity.showImageOrAd();
                } else if (activity.loadingPage == activity.currentPage && (activity.fullPageMode || activity.scanMode == 2)) {
                    // Full-page and quarter modes need no scan results, so they show as soon as
                    // the bitmap is ready.
                    activity.currentFrame++;
                    activity.showImageOrAd();
                }
            } else {
                // The error toast appears even when the user no longer waits for this page.
                activity.showToast(activity.getString(R.string.page_error));
                // Only a page the user is waiting for is replaced by the whole-page view.
                if (activity.loadingPage == activity.currentPage) {
                    activity.fallbackToFullPage();
                }
            }
        }

        /**
         * Cancelled tasks do nothing on the UI thread; their slot is replaced by resetPages or
         * cleared by onDestroy.
         */
        @Override
        public void onCancelled() {}

        @Override
        public void onPreExecute() {}

        @Override
        public void onProgressUpdate(Void... values) {}
    }
}
