/*
 * Shrinks a page into a mutable ARGB copy and looks for panels on it. The constructor sets the
 * shrink factor scale and the panel size threshold. detectBackground classes the outer band as
 * white, black or neither. findPanels flood-fills a PixelGrid laid over this shrunk bitmap and
 * reports each panel's box scaled back to the full page. cancelled is volatile so another thread
 * can stop findPanels between rows.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page scanner: a shrunk, mutable copy of a page that ImmActivity searches for panels. Panels
 * found here are given back in the page's own pixels (times scale).
 */
public class ComicPage {

    // channel distance from pure white or black that still counts as that colour in detectBackground
    private static final int NEAR = 60;

    /**
     * Mutable copy at 1/scale of the page size; freed by recycle.
     */
    public Bitmap bitmap;
    public int width;
    public int height;
    // the page's own size
    public Point size;
    /**
     * Whole-number shrink factor; panel boxes are multiplied by it.
     */
    public int scale;
    /**
     * Smallest cell count findPanels keeps as a panel: a quarter of maxSide.
     */
    public int panelThreshold;
    public volatile boolean cancelled;
    public int noiseCount;
    public int scanType;
    public boolean boosted;
    public boolean skipRescan;

    public int blackRedMin;
    public int blackRedMax;
    public int blackGreenMin;
    public int blackGreenMax;
    public int blackBlueMin;
    public int blackBlueMax;
    public int whiteRedMin;
    public int whiteRedMax;
    public int whiteGreenMin;
    public int whiteGreenMax;
    public int whiteBlueMin;
    public int whiteBlueMax;

    /**
     * Set by setColorRange and read by matchesColor.
     */
    private int rangeColor;
    private int rangeTolerance;

    public ComicPage(Bitmap page, int minSide, int maxSide) {
        size = new Point(page.getWidth(), page.getHeight());
        int longSide = Math.max(size.x, size.y);
        int shortSide = Math.min(size.x, size.y);
        // Example: a 2000x3000 page with maxSide 1000 and minSide 800 starts at scale 3, but
        // 2000/3 = 666 is under 800, so scale drops to 2 and the copy is 1000x1500.
        scale = Math.max(1, Math.round((float) longSide / maxSide));
        while (scale > 1 && shortSide / scale < minSide) {
            scale--;
        }
        // At scale 1 the page itself is copied; a scaled intermediate is recycled after the copy,
        // but the caller's page never is.
        Bitmap scaled = scale == 1 ? page
                : Bitmap.createScaledBitmap(page, size.x / scale, size.y / scale, true);
        bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != page) {
            scaled.recycle();
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        panelThreshold = maxSide / 4;
    }

    public PanelRect fullRect() {
        return new PanelRect(0, 0, size.x, size.y);
    }

    public void setColorRange(int color, int tolerance) {
        rangeColor = color;
        rangeTolerance = tolerance;
    }

    // every RGB channel within the tolerance of the colour set by setColorRange
    public boolean matchesColor(int pixel) {
        // Alpha is ignored; with tolerance 10 around (200,200,200), (205,192,210) matches and
        // (211,200,200) does not.
        return Math.abs((pixel >> 16 & 0xff) - Color.red(rangeColor)) <= rangeTolerance
                && Math.abs((pixel >> 8 & 0xff) - Color.green(rangeColor)) <= rangeTolerance
                && Math.abs((pixel & 0xff) - Color.blue(rangeColor)) <= rangeTolerance;
    }

    /**
     * The colour of the page's outer band: Color.WHITE or Color.BLACK, or 1 when neither holds
     * most of it. boosted is set when the band is only mostly that colour, skipRescan when the
     * whole page is nearly that colour.
     */
    public int detectBackground() {
        boosted = false;
        skipRescan = false;
        // The band is a 40th of the short side, at least 2 pixels; a 666x1000 copy gets 16.
        int band = Math.max(2, Math.min(width, height) / 40);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int bandCount = 0;
        int bandWhite = 0;
        int bandBlack = 0;
        int white = 0;
        int black = 0;
        for (int y = 0; y < height; y++) {
            boolean inBand = y < band || y >= height - band;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // White means every channel is at least 195, and black means every channel is at
                // most 60.
                int low = Math.min(pixel >> 16 & 0xff, Math.min(pixel >> 8 & 0xff, pixel & 0xff));
                int high = Math.max(pixel >> 16 & 0xff, Math.max(pixel >> 8 & 0xff, pixel & 0xff));
                boolean isWhite = low >= 255 - NEAR;
                boolean isBlack = high <= NEAR;
                if (isWhite) {
                    white++;
                } else if (isBlack) {
                    black++;
                }
                // Counts the band's top and bottom rows and its left and right columns.
                if (inBand || x < band || x >= width - band) {
                    bandCount++;
                    if (isWhite) {
                        bandWhite++;
                    } else if (isBlack) {
                        bandBlack++;
                    }
                }
            }
        }
        // Ties go to white.
        int color = bandWhite >= bandBlack ? Color.WHITE : Color.BLACK;
        int share = Math.max(bandWhite, bandBlack);
        // Under 60% of the band, neither colour wins; the returned 1 is neither Color.WHITE nor
        // Color.BLACK.
        if (share * 10 < bandCount * 6) {
            return 1;
        }
        // Boosted when the winning colour covers at least 60% but under 95% of the band.
        boosted = share * 100 < bandCount * 95;
        // Counts over the whole page, in long so width*height*98 cannot overflow an int.
        skipRescan = (color == Color.WHITE ? white : black) * 100L >= (long) width * height * 98;
        return color;
    }

    /**
     * Average of the values, 0 for an empty array.
     */
    public float mean(float[] values) {
        float sum = 0.0F;
        for (float value : values) {
            sum += value;
        }
        return values.length == 0 ? 0.0F : sum / values.length;
    }

    // the bitmap turned by degrees (clockwise) about its centre, in a bitmap of the same size
    public static Bitmap rotate(Bitmap source, float degrees) {
        // Same size as the source, so parts that turn outside the frame are cut off and the areas
        // left uncovered stay transparent.
        Bitmap rotated = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, source.getWidth() / 2.0F, source.getHeight() / 2.0F);
        new Canvas(rotated).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return rotated;
    }

    /**
     * Adds, in page pixels, the bounding box of each 8-connected group of non-zero cells of at
     * least panelThreshold cells, leaving out boxes that lie inside another box.
     */
    public void findPanels(PixelGrid grid, List<PanelRect> panels) {
        int[][] cells = grid.cells;
        // The fill zeroes cells as it visits them, so an immutable grid is copied row by row
        // first; a mutable grid is used up.
        if (!grid.mutable) {
            cells = new int[grid.height][];
            for (int y = 0; y < grid.height; y++) {
                cells[y] = grid.cells[y].clone();
            }
        }
        List<int[]> boxes = new ArrayList<>();
        // Explicit stack of cells coded as y*width+x, doubled when full, so large areas do not
        // recurse.
        int[] stack = new int[1024];
        for (int y = 0; y < grid.height && !cancelled; y++) {
            for (int x = 0; x < grid.width; x++) {
                if (cells[y][x] == 0) {
                    continue;
                }
                int[] box = {x, y, x, y};
                int count = 0;
                int top = 0;
                stack[top++] = y * grid.width + x;
                // Each cell is zeroed when pushed, so it is pushed at most once.
                cells[y][x] = 0;
                while (top > 0) {
                    int cell = stack[--top];
                    int cy = cell / grid.width;
                    int cx = cell % grid.width;
                    count++;
                    box[0] = Math.min(box[0], cx);
                    box[1] = Math.min(box[1], cy);
                    box[2] = Math.max(box[2], cx);
                    box[3] = Math.max(box[3], cy);
                    for (int ny = Math.max(0, cy - 1); ny <= Math.min(grid.height - 1, cy + 1); ny++) {
                        for (int nx = Math.max(0, cx - 1); nx <= Math.min(grid.width - 1, cx + 1); nx++) {
                            if (cells[ny][nx] != 0) {
                                cells[ny][nx] = 0;
                                if (top == stack.length) {
                                    stack = Arrays.copyOf(stack, top * 2);
                                }
                                stack[top++] = ny * grid.width + nx;
                            }
                        }
                    }
                }
                // Smaller groups are dropped as noise.
                if (count >= panelThreshold) {
                    boxes.add(box);
                }
            }
        }
        // Drops any box that lies inside another.
        for (int i = 0; i < boxes.size(); i++) {
            int[] box = boxes.get(i);
            boolean inside = false;
            for (int j = 0; j < boxes.size(); j++) {
                int[] other = boxes.get(j);
                // of two equal boxes the first is kept
                if (j != i && other[0] <= box[0] && other[1] <= box[1] && other[2] >= box[2]
                        && other[3] >= box[3] && (j < i || !Arrays.equals(box, other))) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                // Cell coordinates become page pixels: with scale 3, grid.left 10 and a box
                // spanning x 5 to 20, the panel spans 45 to 93, with the right edge exclusive and
                // clamped to size.x.
                panels.add(new PanelRect((grid.left + box[0]) * scale, (grid.top + box[1]) * scale,
                        Math.min(size.x, (grid.left + box[2] + 1) * scale),
                        Math.min(size.y, (grid.top + box[3] + 1) * scale)));
            }
        }
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
