/*
 * Starts the library or the reader in a Robolectric sandbox and walks it under the control of
 * system properties, writing a screenshot after each step. start() builds the intent: a library
 * intent for a plain folder, or a reader intent listing the sorted comic files beside the chosen
 * one. show() builds and sets up the activity, and then settle() advances the looper, answers
 * dialogs and follows any reader the activity starts by calling show() again. report() draws the
 * window to a numbered PNG and prints the reader's page and frame or the library's items. The shot
 * counter is shared across all reports, so file numbers keep rising through the run.
 */
package com.android.comictrim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.ComicUtils;
import unnamed.PanelRect;

/**
 * Starts the program under Robolectric, as README.md shows; left out of the normal test run.
 * -Dstart=PATH: a folder opens the library (Home) on it, a comic file (or a folder of pictures)
 * opens the reader with the comics of its folder. -Dsteps=N steps forward N times; -Dreopen=true
 * then closes the comic and opens it again; -Ddialog=ok or cancel answers the dialogs that show
 * (default ok). Each step writes target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class StartRunner {

    /**
     * Number of the next screenshot file; it starts at 0 and rises by one on each report.
     */
    int shot;

    @Test
    public void start() throws Exception {
        // With no start property, the current directory is used.
        File start = new File(System.getProperty("start", ".")).getAbsoluteFile();
        Intent intent;
        // A folder that holds pictures counts as a comic, so only other folders go to Home.
        if (start.isDirectory() && !ComicUtils.isPictureFolder(start)) {
            intent = new Intent().setClassName("com.comic.trim", Home.class.getName()).putExtra("folder", start.getPath());
        } else {
            ArrayList<String> comics = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            File[] files = start.getParentFile().listFiles();
            // Files sort by path name, so the comic list follows name order.
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (ComicUtils.isComicFile(file)) {
                    comics.add(file.getPath());
                    titles.add(file.getName());
                }
            }
            intent = new Intent().setClassName("com.comic.trim", ImmActivity.class.getName())
                    .putExtra("file", start.getPath()).putExtra("title", start.getName())
                    .putExtra("listComics", comics).putExtra("listTitles", titles);
        }
        Activity activity = show(intent);
        // With steps unset, getInteger returns 0 and no step runs; the loop also stops once the
        // current activity is not a reader.
        for (int step = 1; step <= Integer.getInteger("steps", 0) && activity instanceof ImmActivity; step++) {
            ((ImmActivity) activity).forward(null);
            activity = settle(activity);
            report(activity, "step " + step);
        }
        if (activity instanceof ImmActivity && Boolean.getBoolean("reopen")) {
            // back closes the comic and keeps its place; opened again, it starts there
            activity.onBackPressed();
            System.out.println("== closed, opening again");
            // Reuses the intent of the last reader shown, which may be one that settle() followed.
            show(activity.getIntent());
        }
    }

    Activity show(Intent intent) throws Exception {
        // Any component other than Home is built as the reader.
        Class<? extends Activity> type = intent.getComponent().getClassName().equals(Home.class.getName()) ? Home.class : ImmActivity.class;
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Activity settled = settle(activity);
        // When settle() moved on to a started reader, that inner show() already reported it, so
        // only an unchanged activity is reported here.
        if (settled == activity) {
            report(activity, "start");
        }
        return settled;
    }

    // lets loads finish, answers dialogs, and follows an activity the current one starts
    Activity settle(Activity activity) throws Exception {
        // Up to 150 rounds; each advances the main looper's clock by 100 ms so delayed posts run,
        // and sleeps 20 ms of real time so background threads can progress.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
                // -Ddialog=cancel presses the negative button; any other value presses the
                // positive one. A missing or hidden button makes the dialog be dismissed instead.
                Button button = dialog.getButton("cancel".equals(System.getProperty("dialog")) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                } else {
                    dialog.dismiss();
                }
            }
            // Reading the next started activity consumes it; only a reader is followed, and the
            // result of showing it is returned in place of the current activity.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("ImmActivity")) {
                return show(next);
            }
        }
        return activity;
    }

    void report(Activity activity, String what) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and is written as PNG at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + shot++ + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + what + ": " + png);
        if (activity instanceof ImmActivity) {
            ImmActivity reader = (ImmActivity) activity;
            ArrayList<PanelRect> panels = reader.currentPanels == null ? null : reader.currentPanels[reader.currentPage];
            // The frame index is clamped into the panel list, so an out-of-range frame still
            // prints a panel: frame 3 with two panels prints panel 1.
            PanelRect panel = panels == null || panels.isEmpty() ? null : panels.get(Math.max(0, Math.min(reader.currentFrame, panels.size() - 1)));
            // Page and frame are printed counting from 1.
            System.out.println(reader.filePath + ": page " + (reader.currentPage + 1) + "/" + reader.pageCount
                    + ", frame " + (reader.currentFrame + 1) + "/" + (panels == null ? 0 : panels.size()) + ", panel " + panel);
        } else if (activity instanceof Home) {
            // For the library, every adapter item is printed with its type, title, folder,
            // position text and read state.
            for (unnamed.ComicItem item : ((Home) activity).adapter.items) {
                System.out.println(item.itemType + ": " + item.title + " | " + item.folderPath + " | " + item.positionText + " | " + item.readState);
            }
        }
    }
}
