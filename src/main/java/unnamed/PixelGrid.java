package unnamed;

/**
 * A grid of cells (rows of int) the page scanner searches for panels. Non-zero cells are panel
 * content. left and top place the grid on the page; mutable lets the search clear cells in place.
 */
public class PixelGrid {

    public int[][] cells;
    public int left;
    public int top;
    public int width;
    public int height;
    public boolean mutable;

    public PixelGrid(int[][] cells, int left, int top, int width, int height, boolean mutable) {
        this.cells = cells;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
    }

    // cells from a flat row-major array of width * height values
    public PixelGrid(int[] flat, int left, int top, int width, int height, boolean mutable) {
        this(new int[height][width], left, top, width, height, mutable);
        for (int y = 0; y < height; y++) {
            System.arraycopy(flat, y * width, cells[y], 0, width);
        }
    }

    public void release() {
        cells = null;
    }
}
