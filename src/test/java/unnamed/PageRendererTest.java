/*
 * Checks that PageRenderer reads a CBZ zip, a CBR rar, a PDF and a plain folder as the same
 * two-page picture comic. For each kind it checks the reported mode, the page count, page sizes
 * fitted into a 100 x 100 box, rendered bitmaps of exactly those sizes with drawn content, and for
 * the non-PDF kinds extraction of the original bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PageRendererTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyKindGivesPicturePagesInNameOrderSizedAsRendered() throws Exception {
        // notes.txt lies between the pictures and must be skipped, and b.png is listed before
        // a.png, so only sorting by name puts a.png first.
        String[] names = {"b.png", "notes.txt", "a.png"};
        byte[][] data = {TestComics.png(200, 300, Color.WHITE), "x".getBytes(), TestComics.png(300, 150, Color.WHITE)};
        // The four comics are built in the order of the mode numbers the renderer reports (0 zip,
        // 1 rar, 2 PDF, 3 folder), which the mode check below depends on.
        File[] comics = {TestComics.zip(temp.newFile("c.cbz"), names, data), TestComics.rar(temp.newFile("c.cbr"), names, data),
                TestComics.pdf(temp.newFile("c.pdf"), 2, 300, 150), TestComics.folder(temp.newFolder("c"), names, data)};
        for (int mode = 0; mode < 4; mode++) {
            PageRenderer renderer = new PageRenderer(context, comics[mode].getPath(), 100, 100);
            assertEquals(mode, renderer.mode);
            assertEquals(2, renderer.getPageCount());
            // a.png first, fitted into 100 x 100; the PDF page is 300 x 150 points
            assertEquals(new Point(100, 50), renderer.getPageSize(0, context));
            for (int page = 0; page < 2; page++) {
                Bitmap bitmap = renderer.renderPage(page, context);
                // Each rendered bitmap must be exactly the size getPageSize gives for that page;
                // the black pixel at three sixteenths across and down shows the content was drawn,
                // not just a blank bitmap.
                assertEquals(renderer.getPageSize(page, context), new Point(bitmap.getWidth(), bitmap.getHeight()));
                assertEquals(Color.BLACK, bitmap.getPixel(bitmap.getWidth() * 3 / 16, bitmap.getHeight() * 3 / 16));
            }
            // The PDF's two pages are both 300 x 150 and it holds no picture files, so the
            // second-page size and extraction checks run only for the zip, rar and folder kinds.
            if (mode != 2) {
                // b.png is 200 x 300; fitted to a height of 100 its width is 200 * 100 / 300 =
                // 66.7, which rounds to 67.
                assertEquals(new Point(67, 100), renderer.getPageSize(1, context));
                // The extracted page is named by its five-digit index plus the entry's extension
                // and must hold b.png's bytes unchanged, not a re-encoded render.
                File page = renderer.extractPage(1, temp.getRoot());
                assertEquals("00001.png", page.getName());
                assertArrayEquals(data[0], Files.readAllBytes(page.toPath()));
            }
            renderer.close();
        }
    }
}
