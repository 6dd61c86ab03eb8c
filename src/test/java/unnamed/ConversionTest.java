/*
 * Robolectric tests cover turning CBR comics into CBZ files, both from the reader and from
 * ComicUtils.convertComics run on a folder. In the reader, the first alert's positive button
 * starts conversion on a worker thread behind a progress dialog, and result() waits for the dialog
 * that follows it. click() presses a button and idles the main looper so its handlers run.
 * assertPages() opens the CBZ written and checks its entry count, names and exact bytes. The red
 * and blue pages differ, so both page order and content can be checked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.android.comictrim.ImmActivity;
import com.comic.trim.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Two 30 x 40 PNGs of different colours, so a page's position in the output is known from its
     * bytes.
     */
    private final byte[] red = TestComics.png(30, 40, Color.RED);
    private final byte[] blue = TestComics.png(30, 40, Color.BLUE);

    private ImmActivity open(File comic) {
        ArrayList<String> list = new ArrayList<>(Collections.singletonList(comic.getPath()));
        Intent intent = new Intent(app, ImmActivity.class).putExtra("file", comic.getPath()).putExtra("title", "T")
                .putStringArrayListExtra("listComics", list).putStringArrayListExtra("listTitles", list);
        // Unlike the reader tests, no settling happens here; each test waits for the state it
        // needs.
        return Robolectric.buildActivity(ImmActivity.class, intent).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for the worker thread to end with a dialog other than the progress dialog
    private static AlertDialog result() throws InterruptedException {
        // Polls for up to about 5 seconds, 500 rounds of 10 ms, idling the main looper before each
        // look.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result dialog");
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Entries are checked in archive order, named with five zero-padded digits: index 0 is
     * "00000.png", index 1 is "00001.png".
     */
    private static void assertPages(File cbz, byte[]... pages) throws Exception {
        try (ZipFile zip = new ZipFile(cbz)) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            assertEquals(pages.length, entries.size());
            for (int i = 0; i < pages.length; i++) {
                assertEquals(String.format("%05d.png", i), entries.get(i).getName());
                assertArrayEquals(pages[i], zip.getInputStream(entries.get(i)).readAllBytes());
            }
        }
    }

    // The CBR lies outside external storage, so the CBZ goes under <external>/CTrim.
    @Test
    public void readerConvertsCbrToCbzOfTheSamePagesAndReopensIt() throws Exception {
        // The archive stores p2 (blue) before p1 (red), yet the CBZ must hold red then blue, so
        // output pages follow name order rather than archive order.
        File cbr = TestComics.rar(temp.newFile("comic.cbr"), new String[]{"p2.png", "p1.png"}, blue, red);
        ImmActivity activity = open(cbr);
        // The reader asks about conversion as soon as it opens a CBR; the positive button starts
        // it.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog done = result();
        assertEquals(app.getString(R.string.conversion_complete_message_sdcard), message(done));
        // The output path is the external directory, then "CTrim", then the CBR's parent path: a
        // parent of /tmp/junit1 gives <external>/CTrim/tmp/junit1/comic.cbz.
        File cbz = new File(Environment.getExternalStorageDirectory(), "CTrim" + cbr.getParent() + "/comic.cbz");
        assertPages(cbz, red, blue);

        // OK on the completion dialog finishes the reader, deletes the CBR and starts the reader
        // again on the CBZ.
        click(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(cbr.exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cbz.getPath(), next.getStringExtra("file"));
        ImmActivity reopened = Robolectric.buildActivity(ImmActivity.class, next).setup().get();
        // Waits up to about 3 seconds for the reopened reader's progress indicator to go.
        for (int i = 0; i < 300 && reopened.progressVisible; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, reopened.pageCount);
        // A CBZ raises no conversion prompt.
        assertFalse(reopened.rarAlertShown);
        assertNotNull(reopened.pageView.getDrawable());
    }

    @Test
    public void cancelMidwayDropsTheOutputAndReadingGoesOn() throws Exception {
        // This CBR lies inside external storage, so any output would be written next to it.
        File dir = new File(Environment.getExternalStorageDirectory(), "cancel");
        dir.mkdirs();
        File cbr = TestComics.rar(new File(dir, "comic.cbr"), new String[]{"1.png", "2.png"}, red, blue);
        ImmActivity activity = open(cbr);
        // the worker waits at its first page until Cancel interrupts it
        activity.pageRenderer = new PageRenderer(app, cbr.getPath(), 100, 100) {
            @Override
            public synchronized File extractPage(int page, File dir) throws IOException {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.extractPage(page, dir);
            }
        };
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog's negative button is Cancel.
        click(progress, AlertDialog.BUTTON_NEGATIVE);
        for (int i = 0; i < 300 && activity.rarAlertShown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(activity.rarAlertShown);
        assertNotNull(activity.pageView);
        // No dialog follows the cancel: the latest dialog is still the progress dialog.
        assertTrue(progress instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog() == progress);
        // Cancelling leaves no CBZ behind and keeps the CBR.
        assertFalse(new File(dir, "comic.cbz").exists());
        assertTrue(cbr.exists());
    }

    @Test
    public void folderConvertsItsCbrsOnlyAndOkDeletesThem() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "library");
        // Creates the empty sub folder, then writes a.cbr into it, so conversion must walk
        // subfolders.
        File a = TestComics.rar(new File(TestComics.folder(new File(dir, "sub"), new String[0]), "a.cbr"),
                new String[]{"1.png"}, red);
        File b = TestComics.rar(new File(dir, "b.cbr"), new String[]{"1.png", "2.png"}, red, blue);
        File c = TestComics.zip(new File(dir, "c.cbz"), new String[]{"1.png"}, blue);
        long cSize = c.length();
        // A plain activity is enough to host the dialogs that convertComics shows.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ComicUtils.convertComics(activity, dir.getPath());
        AlertDialog done = result();
        assertEquals(app.getString(R.string.conversion_complete_message_2), message(done));
        assertPages(new File(dir, "sub/a.cbz"), red);
        assertPages(new File(dir, "b.cbz"), red, blue);
        // The CBZ is left as it is: it is not renamed and its size does not change.
        assertFalse(new File(dir, "c.zip").exists());
        assertEquals(cSize, c.length());

        // OK deletes only the converted CBRs.
        click(done, AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void folderWithoutCbrOrWithTooLongPathShowsItsDialog() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "nocbr");
        TestComics.zip(new File(TestComics.folder(dir, new String[0]), "c.cbz"), new String[]{"1.png"}, blue);
        ComicUtils.convertComics(activity, dir.getPath());
        // A folder holding only a CBZ gets the no-CBR dialog.
        assertEquals(app.getString(R.string.no_cbr_found), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Folder names of 200 and 60 characters make the output path long enough to trigger the
        // filename-length dialog, and no CBZ is written.
        File deep = new File(dir, "d".repeat(200) + "/" + "e".repeat(60));
        TestComics.rar(new File(TestComics.folder(deep, new String[0]), "x.cbr"), new String[]{"1.png"}, red);
        ComicUtils.convertComics(activity, dir.getPath());
        assertEquals(app.getString(R.string.conversion_error_filename_length),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(new File(deep, "x.cbz").exists());
    }
}
