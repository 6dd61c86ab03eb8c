/*
 * Robolectric tests check the helpers in ComicPrefs and ComicUtils without starting any activity.
 * ComicPrefs is checked for saving and reading per-comic info, and for keeping the bookmark slots
 * and the removed list packed after a removal. ComicUtils is checked for recognising comic files
 * by their content, for building names and titles, and for listing a folder together with its
 * converted copies. write() and rarHeader() build the input files with exact bytes in the
 * temporary folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void comicInfoRoundTripsAndDefaultsToUnread() {
        ComicPrefs prefs = new ComicPrefs(context, "settings_comics");
        // A path never saved gives page 0 and the to-read state.
        ComicInfo fresh = prefs.getComicInfo("/comics/new one.cbz");
        assertEquals(context.getString(com.comic.trim.R.string.txtToRead), fresh.state);
        assertEquals(0, fresh.page);
        prefs.saveComicInfo("/comics/a (1).cbz", 4, 10, 2, "Reading", "Manga", "Irregular");
        // A fresh ComicPrefs reads the values back, so they were stored in the preferences and not
        // only held in the object.
        ComicInfo info = new ComicPrefs(context, "settings_comics").getComicInfo("/comics/a (1).cbz");
        assertEquals(4, info.page);
        assertEquals(10, info.pageCount);
        assertEquals(2, info.frame);
        assertEquals("Reading", info.state);
        assertEquals("Manga", info.manga);
        assertEquals("Irregular", info.regular);
    }

    @Test
    public void bookmarkSlotsAndRemovedListStayPacked() {
        ComicPrefs prefs = new ComicPrefs(context, "settings_dir");
        for (int i = 0; i < 3; i++) {
            prefs.editor.putString("bookmark_" + i, "/c/" + i);
        }
        prefs.editor.commit();
        // Removing the middle bookmark moves slot 2 down to slot 1, and slot 2 then reads as
        // empty.
        prefs.removeComic("/c/1");
        assertEquals("/c/0", prefs.getBookmark(0));
        assertEquals("/c/2", prefs.getBookmark(1));
        assertEquals("", prefs.getBookmark(2));

        prefs.addRemovedEntry("/x");
        prefs.addRemovedEntry("/y");
        prefs.addRemovedEntry("/z");
        // Removing index 0 drops "/x", and the later entries move up.
        prefs.removeAt(0);
        assertEquals(Arrays.asList("/y", "/z"), prefs.getRemovedEntries());
    }

    @Test
    public void comicFilesAreKnownByTheirHeaders() throws Exception {
        File zip = temp.newFile("a.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("1.jpg"));
            out.write(1);
        }
        // The PDF check goes by content, not extension: "%PDF-1.4" passes and "hello" in a .pdf
        // does not.
        File pdf = write("b.pdf", "%PDF-1.4\n".getBytes());
        File notPdf = write("c.pdf", "hello".getBytes());
        File rar = write("d.cbr", rarHeader(0));
        // These two RAR files differ only in their flags: 0x0001 is rejected by isRarArchive and
        // 0x0101 is accepted.
        File laterVolume = write("e.cbr", rarHeader(0x0001));
        File firstVolume = write("f.cbr", rarHeader(0x0101));
        File pictures = temp.newFolder("pictures");
        // A folder holding one PNG counts as a comic; an empty folder does not.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "1.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(ComicUtils.isComicFile(zip));
        assertTrue(ComicUtils.isComicFile(pdf));
        assertFalse(ComicUtils.isComicFile(notPdf));
        assertTrue(ComicUtils.isComicFile(rar));
        assertFalse(ComicUtils.isRarArchive(laterVolume));
        assertTrue(ComicUtils.isRarArchive(firstVolume));
        assertTrue(ComicUtils.isComicFile(pictures));
        assertFalse(ComicUtils.isComicFile(temp.newFolder("empty")));
    }

    @Test
    public void namesAndTitles() {
        // Slashes, spaces, parentheses and '#' are dropped from the path.
        assertEquals("sdcardMyComicsx1.cbz", ComicUtils.sanitizeFileName("/sdcard/My Comics/(x)#1.cbz"));
        assertEquals("sdcardComicTrimConversionsa.cbz", ComicUtils.sanitizeFileName("/sdcard/CTrim/a.cbz"));
        // The title stops before the number, and extractNumber drops leading zeros ("012" gives
        // "12"). A name of digits alone is its own title and has no number.
        assertEquals("Batman", ComicUtils.generateTitle("Batman_012 (2011).cbz"));
        assertEquals("12", ComicUtils.generateTitle("12"));
        assertEquals("12", ComicUtils.extractNumber("Batman_012 (2011).cbz"));
        assertEquals("", ComicUtils.extractNumber("123"));
    }

    @Test
    public void convertedCopyHidesItsOriginal() throws Exception {
        File source = temp.newFolder("comics");
        write("comics/a.cbr", rarHeader(0));
        write("comics/b.cbz", new byte[]{0x50, 0x4b, 3, 4});
        // The converted copy sits under external storage at "CTrim" plus the source folder's
        // absolute path.
        File converted = new File(Environment.getExternalStorageDirectory(), "CTrim" + source.getAbsolutePath());
        converted.mkdirs();
        new FileOutputStream(new File(converted, "a.cbz")).close();
        ArrayList<String> names = new ArrayList<>();
        for (File file : ComicUtils.getConvertedFiles(source)) {
            names.add(file.getName());
        }
        // Sorted so the check does not depend on listing order; a.cbr is absent and the converted
        // a.cbz is listed in its place.
        names.sort(null);
        assertEquals(Arrays.asList("", "a.cbz", "b.cbz"), names);
    }

    File write(String name, byte[] data) throws Exception {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    // RAR 4 marker and archive header with the given flags (little endian)
    static byte[] rarHeader(int flags) {
        // The flags go in little-endian order at indexes 10 and 11: 0x0101 gives 1, 1 and 0x0001
        // gives 1, 0.
        byte[] head = {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00, 0, 0, 0x73, (byte) flags, (byte) (flags >> 8), 13, 0, 0, 0, 0, 0, 0, 0};
        return head;
    }
}
