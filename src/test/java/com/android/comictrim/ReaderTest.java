/*
 * Robolectric tests drive the comic reader, ImmActivity, through opening, stepping between frames
 * and pages, the frames button, stored frame scans and opening errors. Most tests build a small
 * comic in the temporary folder and may write frame scans into the "settings_comics" preferences
 * before the reader reads them. They then open the reader through open() and assert on its public
 * fields, toasts and saved preferences. Between steps they call settle(), so that page loads on
 * the AsyncTask serial executor and their main-looper posts have finished before any assertion
 * runs. The controller field holds the last opened activity, and tests tear it down before opening
 * another one.
 */
package com.android.comictrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.comic.trim.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.ComicPrefs;
import unnamed.ComicUtils;
import unnamed.HashUtil;
import unnamed.PanelRect;
import unnamed.TestComics;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * JUnit deletes this folder after each test, so every comic path is new in each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); tests pause, stop and destroy it before opening the same comic again, and the
     * reopen test relies on that teardown.
     */
    ActivityController<ImmActivity> controller;

    /**
     * Builds a CBZ whose entries are named 0.png, 1.png and so on, each a white 200 x 300 PNG, and
     * returns its path.
     */
    String cbz(String name, int pages) throws Exception {
        String[] names = new String[pages];
        byte[][] data = new byte[pages][];
        for (int i = 0; i < pages; i++) {
            names[i] = i + ".png";
            data[i] = TestComics.png(200, 300, Color.WHITE);
        }
        return TestComics.zip(temp.newFile(name), names, data).getPath();
    }

    // stored scans: two frames, top and bottom half, on each page
    void storeTwoFrames(String path, int pages) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < pages; i++) {
            // The leading field is the page index, so each page gets its own entry in the set.
            set.add(i + ";0.0;-1;0;0;200;150;0;0;150;200;300;1");
        }
        ComicPrefs prefs = new ComicPrefs(app, "settings_comics");
        prefs.putPages(path, set, "_pages");
        // commit() writes synchronously, so the reader opened right after this call sees the
        // stored scans.
        prefs.editor.putInt(ComicUtils.sanitizeFileName(path) + "_clean", 21).commit();
    }

    /**
     * With no list given, the comic's own path is the only entry, and the same list serves as the
     * titles.
     */
    ImmActivity open(String path, String... list) throws Exception {
        ArrayList<String> comics = new ArrayList<>(Arrays.asList(list.length > 0 ? list : new String[]{path}));
        Intent intent = new Intent(app, ImmActivity.class).putExtra("file", path).putExtra("title", "T")
                .putStringArrayListExtra("listComics", comics).putStringArrayListExtra("listTitles", comics);
        // setup() runs create, start and resume on the activity before settle() waits for its
        // loads.
        controller = Robolectric.buildActivity(ImmActivity.class, intent).setup();
        return settle(controller.get());
    }

    // lets page loads run and their results post, until no load is pending and nothing is left to post
    static ImmActivity settle(ImmActivity activity) throws Exception {
        // Up to 50 rounds; each round idles the main looper and then queues a no-op on the serial
        // executor and waits for it, so every task queued before it has run. The loop stops once
        // the looper is idle and loadTasks is null or has only null slots. For example, with
        // pageCount 2 and loadTasks [null, task], one null is counted, not two, so another round
        // runs. After 50 rounds the activity is returned without that check passing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle() && (activity.loadTasks == null
                    || Collections.frequency(Arrays.asList(activity.loadTasks), null) == activity.pageCount)) {
                break;
            }
        }
        return activity;
    }

    /**
     * The same checks run on four kinds of comic: CBZ, CBR, PDF and a folder of pictures, each
     * with two 400 x 600 pages. High quality is on and RAR conversion is off, so the CBR is read
     * as it stands.
     */
    @Test
    public void opensEachKindAtPageOneInHighQualityAndSavesTheCover() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefHighQuality", true)
                .putBoolean("prefRarConversionEnabled", false).commit();
        String[] names = {"1.png", "2.png"};
        byte[] page = TestComics.png(400, 600, Color.WHITE);
        File[] comics = {TestComics.zip(temp.newFile("a.cbz"), names, page, page), TestComics.rar(temp.newFile("b.cbr"), names, page, page),
                TestComics.pdf(temp.newFile("c.pdf"), 2, 400, 600), TestComics.folder(temp.newFolder("d"), names, page, page)};
        for (File comic : comics) {
            ImmActivity activity = open(comic.getPath());
            assertEquals(0, activity.currentPage);
            assertEquals(2, activity.pageCount);
            Bitmap shown = ((BitmapDrawable) activity.pageView.getDrawable()).getBitmap();
            // 1.2 times the render size of the 320 x 470 screen, 300
            assertEquals(360, shown.getHeight());
            String data = app.getApplicationInfo().dataDir;
            // The cover is written to the app's data directory as the sanitized hash of the comic
            // path plus ".jpg".
            assertTrue(new File(data, ComicUtils.sanitizeFileName(HashUtil.hash(comic.getPath())) + ".jpg").exists());
            // Torn down before the next kind is opened.
            controller.pause().stop().destroy();
        }
    }

    /**
     * With two stored frames a page, forward goes from page 0 frame 0 to frame 1, then over the
     * boundary to page 1 frame 0. Backward from there returns to the last frame of page 0. Two
     * more backward steps pass frame 0 and then hit the start, which shows the first-page toast.
     */
    @Test
    public void stepsForwardOverAPageBoundaryAndBack() throws Exception {
        String path = cbz("a.cbz", 2);
        storeTwoFrames(path, 2);
        ImmActivity activity = open(path);
        activity.forward(null);
        assertEquals(1, activity.currentFrame);
        settle(activity).forward(null);
        settle(activity);
        assertEquals(1, activity.currentPage);
        assertEquals(0, activity.currentFrame);
        settle(activity).backward(null);
        assertEquals(0, activity.currentPage);
        assertEquals(1, activity.currentFrame);
        settle(activity).backward(null);
        settle(activity).backward(null);
        assertEquals(app.getString(R.string.first_page_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopensAtTheSavedPageAndFrameWithStoredScansOrIn4Koma() throws Exception {
        // The empty mode reads with the stored scans; the other runs in 4-Koma mode, which is
        // passed in the last argument of saveComicInfo.
        for (String mode : new String[]{"", app.getString(R.string.four_quad_mode)}) {
            String path = cbz("c" + mode + ".cbz", 3);
            storeTwoFrames(path, 3);
            new ComicPrefs(app, "settings_comics").saveComicInfo(path, 0, 3, 0, "", "", mode);
            ImmActivity activity = open(path);
            // two frames a page, or the four quarters of 4-Koma
            int frames = activity.currentPanels[0].size();
            // frames + 1 forward steps land on page 1, frame 1. With two frames, three steps give
            // frame 1, then page 1 frame 0, then page 1 frame 1. With four quarters, five steps
            // give the same end.
            for (int i = 0; i <= frames; i++) {
                settle(activity).forward(null);
            }
            settle(activity);
            assertEquals(1, activity.currentPage);
            assertEquals(1, activity.currentFrame);
            controller.pause().stop().destroy();
            activity = open(path);
            assertEquals(1, activity.currentPage);
            assertEquals(1, activity.currentFrame);
            assertEquals(frames, activity.currentPanels[1].size());
            // After reading, the saved state is txtCurrent.
            assertEquals(app.getString(R.string.txtCurrent), new ComicPrefs(app, "settings_comics").getComicInfo(path).state);
        }
    }

    /**
     * Comic b is already marked read, so it is skipped. At a's last page a toast warns first, and
     * the next forward finishes the reader, starts it on c and saves a as read.
     */
    @Test
    public void theLastFrameWarnsThenOpensTheNextComicNotRead() throws Exception {
        String a = cbz("a.cbz", 2), b = cbz("b.cbz", 1), c = cbz("c.cbz", 1);
        new ComicPrefs(app, "settings_comics").saveComicInfo(b, 0, 1, 0, app.getString(R.string.txtRead), "", "");
        ImmActivity activity = open(a, a, b, c);
        // No frames are stored here, so each forward moves by whatever the reader found on the
        // page until the warning flag is set.
        while (!activity.lastPageWarned) {
            settle(activity).forward(null);
        }
        assertEquals(1, activity.currentPage);
        assertEquals("Last page: go forward again to open the next comic", ShadowToast.getTextOfLatestToast());
        activity.forward(null);
        assertTrue(activity.isFinishing());
        assertEquals(c, shadowOf(activity).getNextStartedActivity().getStringExtra("file"));
        assertEquals(app.getString(R.string.txtRead), new ComicPrefs(app, "settings_comics").getComicInfo(a).state);
    }

    @Test
    public void framesButtonShowsTheWholePageAndBack() throws Exception {
        String path = cbz("a.cbz", 2);
        storeTwoFrames(path, 2);
        ImmActivity activity = open(path);
        activity.framesButton.performClick();
        settle(activity);
        assertTrue(activity.fullPageMode);
        assertEquals(Collections.singletonList(new PanelRect(0, 0, 200, 300)), activity.currentPanels[0]);
        activity.framesButton.performClick();
        settle(activity);
        assertEquals(2, activity.currentPanels[0].size());
        assertEquals(0, activity.currentFrame);
    }

    @Test
    public void storedScansRoundTripAndABadEntryResetsThem() throws Exception {
        ImmActivity activity = open(cbz("a.cbz", 2));
        activity.framePanels[1] = new ArrayList<>(Arrays.asList(new PanelRect(1, 2, 3, 4, 0), new PanelRect(5, 6, 7, 8, 1)));
        activity.pageAngles[1] = 0.5F;
        Set<String> stored = activity.encodePages(activity.framePanels);
        // Clearing first shows that loadFramePages alone restores both the panels and the angle.
        activity.resetPages();
        activity.loadFramePages(stored);
        assertEquals(stored, activity.encodePages(activity.framePanels));
        assertEquals(0.5F, activity.pageAngles[1], 0);
        // An entry for page 1 that cannot be read leaves that page with null panels and angle 0,
        // even though its second field is 0.5.
        activity.loadFramePages(Collections.singleton("1;0.5;x"));
        assertNull(activity.framePanels[1]);
        assertEquals(0, activity.pageAngles[1], 0);
    }

    @Test
    public void aMissingOrBrokenFileGivesTheOpeningErrorAndFinishes() throws Exception {
        // The file starts with the ZIP signature bytes, but no valid archive follows them.
        File broken = TestComics.folder(temp.getRoot(), new String[]{"x.cbz"}, "PK\3\4 not a zip".getBytes());
        for (String path : new String[]{temp.getRoot() + "/missing.cbz", new File(broken, "x.cbz").getPath()}) {
            Intent intent = new Intent(app, ImmActivity.class).putExtra("file", path);
            // Only create() runs; the missing file and the unreadable one both make the reader
            // finish with the opening-error toast.
            ImmActivity activity = Robolectric.buildActivity(ImmActivity.class, intent).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(app.getString(R.string.opening_error), ShadowToast.getTextOfLatestToast());
        }
    }
}
