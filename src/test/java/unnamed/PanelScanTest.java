/*
 * Tests the reader's panel detection end to end and piece by piece. The end-to-end tests draw
 * pages of filled, stroked rectangles, store each as a one-page CBZ with a reading mode and a
 * double-page flag, open it in ImmActivity and wait until page 0's panel list is filled, then
 * compare the order and position of the panels found. The remaining tests call ComicPage directly
 * for scaling, grouping of marked grid cells, background detection, colour matching and rotation,
 * and call ImmActivity's fill scan, whole-page check and its two panel comparators without
 * starting the activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;

import com.android.comictrim.ImmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelScanTest {

    /**
     * Four panels on a 600 x 900 page, each as left, top, right, bottom, with a 30 px margin and a
     * 30 px gutter between them, such as 285 to 315 across.
     */
    static final int[][] QUADRANTS = {{30, 30, 285, 435}, {315, 30, 570, 435}, {30, 465, 285, 870}, {315, 465, 570, 870}};

    Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills each rectangle with one fixed blue-grey, then outlines it with a 6 px stroke in the
     * border colour; the stroke is centred on the edge, so every panel reaches 3 px beyond the
     * rectangle given.
     */
    static Bitmap page(int width, int height, int background, int border, int[]... rects) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint();
        for (int[] r : rects) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(120, 160, 200));
            canvas.drawRect(r[0], r[1], r[2], r[3], paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(border);
            canvas.drawRect(r[0], r[1], r[2], r[3], paint);
        }
        return bitmap;
    }

    // opens a one-page CBZ of the bitmap in the reader and waits for the page's scan
    ImmActivity open(String name, Bitmap page, String manga, boolean doublePages) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The page is the only entry of a CBZ named after the test case in the app's files
        // directory, so each call opens a separate comic.
        String path = TestComics.zip(new File(context.getFilesDir(), name + ".cbz"), new String[]{"01.png"},
                png.toByteArray()).getPath();
        ComicPrefs prefs = new ComicPrefs(context, "settings_comics");
        // The manga argument is stored as the comic's reading mode; the tests below expect "" to
        // read left to right, "Manga" right to left and "4Koma" down the right column first.
        prefs.saveComicInfo(path, 0, 1, 0, "", manga, "");
        // The double-page flag is committed under the sanitized path plus "_doublePages" before
        // the activity is built, so it is in place when the reader starts.
        prefs.editor.putBoolean(ComicUtils.sanitizeFileName(path) + "_doublePages", doublePages).commit();
        ArrayList<String> list = new ArrayList<>(Collections.singletonList(path));
        Intent intent = new Intent(context, ImmActivity.class).putExtra("file", path).putExtra("title", name)
                .putExtra("listComics", list).putExtra("listTitles", list);
        ImmActivity reader = Robolectric.buildActivity(ImmActivity.class, intent).setup().get();
        // The scan finishes off the main thread, so the loop idles the main looper to let posted
        // results land and polls up to 400 times at 25 ms, about 10 s; on timeout it returns the
        // reader as it is and the caller's assertions fail.
        for (int i = 0; i < 400 && reader.framePanels[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return reader;
    }

    // the panels of page 0 as L/R and T/B halves of the page, in the order found
    static String halves(ImmActivity reader, int width, int height) {
        StringBuilder order = new StringBuilder();
        for (PanelRect r : reader.framePanels[0]) {
            // Comparing the sum of the two edges with the full size compares the panel's centre
            // with the page's middle without dividing; a panel from 315 to 570 on a 600 px page
            // sums to 885, which is at least 600, so it counts as R.
            order.append(r.topLeft.x + r.bottomRight.x < width ? " L" : " R");
            order.append(r.topLeft.y + r.bottomRight.y < height ? "T" : "B");
        }
        return order.toString().trim();
    }

    static void assertNear(PanelRect r, int ax, int ay, int bx, int by, int tolerance) {
        int[] got = {r.topLeft.x, r.topLeft.y, r.bottomRight.x, r.bottomRight.y};
        int[] want = {ax, ay, bx, by};
        // Each edge must lie within the tolerance on its own; the failure message shows the panel
        // found and the edges wanted.
        for (int i = 0; i < 4; i++) {
            assertTrue(r + " vs " + Arrays.toString(want), Math.abs(got[i] - want[i]) <= tolerance);
        }
    }

    @Test
    public void borderedPanelsOnWhiteComeInReadingOrderForEachMode() throws Exception {
        Bitmap bitmap = page(600, 900, Color.WHITE, Color.BLACK, QUADRANTS);
        ImmActivity reader = open("plain", bitmap, "", false);
        // Panels are reported in the page's rendered size, which may differ from the 600 x 900
        // bitmap, so expected edges are scaled by f.
        Point size = reader.pageRenderer.getPageSize(0, context);
        assertEquals("LT RT LB RB", halves(reader, size.x, size.y));
        // pageFlags holds the background colour detected for each page.
        assertEquals(Color.WHITE, reader.pageFlags[0]);
        // in the page's own pixels
        float f = size.x / 600F;
        // The fourth panel is the bottom right one: its rectangle 315..570 by 465..870 grows by
        // the 3 px stroke to 312..573 by 462..873, then is scaled by f and allowed 3 px either
        // way.
        assertNear(reader.framePanels[0].get(3), (int) (312 * f), (int) (462 * f), (int) (573 * f), (int) (873 * f), 3);
        // Manga swaps left and right within each row, while 4Koma reads the whole right column top
        // to bottom before the left one.
        assertEquals("RT LT RB LB", halves(open("manga", bitmap, "Manga", false), size.x, size.y));
        assertEquals("RT RB LT LB", halves(open("koma", bitmap, "4Koma", false), size.x, size.y));
    }

    @Test
    public void blackBackgroundPageIsScannedOnBlack() throws Exception {
        // The same layout with colours swapped: white borders on a black page must give black as
        // the background and the same reading order.
        ImmActivity reader = open("black", page(600, 900, Color.BLACK, Color.WHITE, QUADRANTS), "", false);
        Point size = reader.pageRenderer.getPageSize(0, context);
        assertEquals(Color.BLACK, reader.pageFlags[0]);
        assertEquals("LT RT LB RB", halves(reader, size.x, size.y));
    }

    @Test
    public void doublePageGivesLeftPageFirst() throws Exception {
        // A 1200 x 800 spread holding two pages side by side, each with one panel above another
        // and an 80 px gutter down the middle.
        Bitmap bitmap = page(1200, 800, Color.WHITE, Color.BLACK, new int[]{40, 40, 560, 380},
                new int[]{40, 420, 560, 760}, new int[]{640, 40, 1160, 380}, new int[]{640, 420, 1160, 760});
        ImmActivity reader = open("double", bitmap, "", true);
        Point size = reader.pageRenderer.getPageSize(0, context);
        // With double pages on, both panels of the left page come before those of the right page
        // instead of going row by row across the spread.
        assertEquals("LT LB RT RB", halves(reader, size.x, size.y));
    }

    ComicPage scanner(Bitmap bitmap) {
        // Every direct ComicPage test uses these two arguments, so only its bitmap changes.
        return new ComicPage(bitmap, 100, 400);
    }

    @Test
    public void findPanelsKeepsLargeEightConnectedGroupsScaledAndDropsNested() {
        ComicPage page = new ComicPage(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 50, 200);
        // A 400 px wide bitmap with 200 as the last argument gives scale 2 and width 200, so each
        // grid cell below stands for 2 x 2 page pixels.
        assertEquals(2, page.scale);
        assertEquals(200, page.width);
        // Indexed as [row][column]: 10 rows of 20 columns.
        int[][] cells = new int[10][20];
        for (int i = 1; i <= 6; i++) {
            // A hollow square ring with corners at rows and columns 1 and 6.
            cells[1][i] = cells[6][i] = cells[i][1] = cells[i][6] = 1;
        }
        for (int i = 0; i < 4; i++) {
            cells[3 + i / 2][3 + i % 2] = 1; // nested block
            // Cells (1,10), (2,11), (3,12), (4,13) and (5,14) below touch only at corners, so they
            // form one group only under eight-way connection.
            cells[1 + i][10 + i] = 1; // diagonal chain
        }
        cells[5][14] = 1;
        cells[8][17] = cells[8][18] = 1; // too small
        // The two-cell group on row 8 falls under this threshold while the five-cell chain does
        // not.
        page.panelThreshold = 4;
        List<PanelRect> panels = new ArrayList<>();
        page.findPanels(new PixelGrid(cells, 0, 0, 20, 10, true), panels);
        // Grid boxes times scale 2 with exclusive far edges: the ring's columns 1..6 give 2..14,
        // and the chain's columns 10..14 and rows 1..5 give 20..30 and 2..12; the block inside the
        // ring adds no panel.
        assertEquals(Arrays.asList(new PanelRect(2, 2, 14, 14), new PanelRect(20, 2, 30, 12)), panels);
    }

    @Test
    public void detectBackgroundFindsTheBandColour() {
        // A single centred panel leaves a white band along every edge.
        ComicPage white = scanner(page(200, 300, Color.WHITE, Color.BLACK, new int[]{40, 40, 160, 260}));
        assertEquals(Color.WHITE, white.detectBackground());
        // A band that is all one colour sets neither flag.
        assertFalse(white.boosted || white.skipRescan);
        // An all-black page with nothing on it still reports black and sets skipRescan.
        ComicPage blank = scanner(page(200, 300, Color.BLACK, Color.BLACK));
        assertEquals(Color.BLACK, blank.detectBackground());
        assertTrue(blank.skipRescan);
        // a bar along one edge: the band is only mostly white
        ComicPage bar = scanner(page(200, 300, Color.WHITE, Color.BLACK, new int[]{0, 0, 200, 50}));
        assertEquals(Color.WHITE, bar.detectBackground());
        // boosted marks the case where the band matched only in part.
        assertTrue(bar.boosted);
        // The lower half is the blue-grey fill with a blue stroke, so the edge band is split
        // between red and those colours.
        ComicPage mixed = scanner(page(200, 300, Color.RED, Color.BLUE, new int[]{0, 150, 200, 300}));
        // With no single colour holding the band, the result is 1 rather than any of the page's
        // colours.
        assertEquals(1, mixed.detectBackground());
    }

    @Test
    public void matchesColorChecksEveryChannel() {
        ComicPage page = scanner(page(20, 20, Color.WHITE, Color.WHITE));
        // A colour matches when each channel lies within the range of the target's channel: for
        // black and 31, (31, 0, 31) passes and a green of 32 fails.
        page.setColorRange(Color.BLACK, 31);
        assertTrue(page.matchesColor(Color.rgb(31, 0, 31)));
        assertFalse(page.matchesColor(Color.rgb(0, 32, 0)));
        // For white and 117, each channel must be at least 255 - 117 = 138, so (138, 255, 200)
        // passes and a blue of 137 fails.
        page.setColorRange(Color.WHITE, 117);
        assertTrue(page.matchesColor(Color.rgb(138, 255, 200)));
        assertFalse(page.matchesColor(Color.rgb(255, 255, 137)));
    }

    @Test
    public void rotateKeepsSizeAndTurnsAboutTheCentre() {
        // The result keeps the input's 200 x 100 size instead of growing to hold the turned
        // picture.
        Bitmap rotated = ComicPage.rotate(page(200, 100, Color.BLACK, Color.BLACK), 1.0F);
        assertEquals(200, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        assertEquals(Color.BLACK, rotated.getPixel(100, 50));
        // The corner is turned out of the picture and left fully transparent, while the centre
        // stays black.
        assertEquals(0, Color.alpha(rotated.getPixel(199, 0)));
    }

    @Test
    public void fillScanMergesNestedAndOverlappingBoxes() {
        // The activity is only built, not started, so just its fields and these methods are used.
        ImmActivity activity = Robolectric.buildActivity(ImmActivity.class).get();
        activity.margin = 80;
        activity.scanSteps = 20;
        // Border and fill share the same blue-grey, so each rectangle is a solid block on white.
        Bitmap bitmap = page(300, 300, Color.WHITE, Color.rgb(120, 160, 200),
                new int[]{20, 20, 150, 140}, new int[]{20, 90, 280, 140}, new int[]{175, 30, 265, 75},
                new int[]{20, 160, 150, 280}, new int[]{20, 230, 280, 280}, new int[]{175, 170, 290, 215});
        ArrayList<PanelRect> panels = new ArrayList<>();
        // The fill scan must report success and leave its merged boxes in panels.
        assertTrue(activity.detectPanelsByFill(scanner(bitmap), 0, Color.WHITE, 1.0, panels));
        assertEquals(2, panels.size());
        // two L shapes (strokes add 3 px round each): the box inside the first is dropped, the one
        // reaching out of the second is joined to it
        assertNear(panels.get(0), 17, 17, 283, 143, 3);
        assertNear(panels.get(1), 17, 157, 293, 283, 3);
    }

    @Test
    public void coversWholePageAllowsFourPixelsOrFourHundredOnWhite() {
        ImmActivity activity = Robolectric.buildActivity(ImmActivity.class).get();
        Point size = new Point(600, 900);
        // One panel within 2 px of every edge of a 600 x 900 page counts as the whole page on
        // black.
        ArrayList<PanelRect> one = new ArrayList<>(Collections.singletonList(new PanelRect(2, 2, 598, 898)));
        assertTrue(activity.coversWholePage(one, Color.BLACK, size));
        // 10 px in from every edge is beyond what black allows but within what white allows.
        one.set(0, new PanelRect(10, 10, 590, 890));
        assertFalse(activity.coversWholePage(one, Color.BLACK, size));
        assertTrue(activity.coversWholePage(one, Color.WHITE, size));
        // With a second panel in the list the answer is false, even though that panel is the exact
        // page.
        one.add(new PanelRect(0, 0, 600, 900));
        assertFalse(activity.coversWholePage(one, Color.WHITE, size));
    }

    @Test
    public void comparatorsShareRowsByHalfTheSmallerHeightAndSplitPages() {
        ImmActivity activity = Robolectric.buildActivity(ImmActivity.class).get();
        PanelRect a = new PanelRect(0, 0, 100, 100);
        PanelRect b = new PanelRect(110, 40, 200, 140); // overlaps a by 60: same row
        PanelRect c = new PanelRect(0, 120, 100, 220); // overlaps b by 20: next row
        List<PanelRect> panels = new ArrayList<>(Arrays.asList(c, b, a));
        // PanelSortListener orders by row and then left to right, so a and b form the first row
        // and c follows.
        Collections.sort(panels, new PanelSortListener(activity));
        assertEquals(Arrays.asList(a, b, c), panels);
        // The split line is x = 105, between a and b; every panel on its left comes first, top
        // down, giving a, c, then b.
        Collections.sort(panels, new SplitPanelSortListener(activity, new PanelRect(105, 0, 105, 220)));
        assertEquals(Arrays.asList(a, c, b), panels);
        activity.mangaMode = 1;
        // In manga mode the right side of the split comes first.
        Collections.sort(panels, new SplitPanelSortListener(activity, new PanelRect(105, 0, 105, 220)));
        assertEquals(Arrays.asList(b, a, c), panels);
    }
}
