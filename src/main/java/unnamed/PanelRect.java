package unnamed;

import android.graphics.Point;

/**
 * A panel of a page, in page pixels. index ties a landscape slice to the frame it came from.
 */
public class PanelRect {

    public Point topLeft;
    public Point bottomRight;
    public int width;
    public int height;
    public int index;

    public PanelRect(int ax, int ay, int bx, int by) {
        this(ax, ay, bx, by, 0);
    }

    public PanelRect(int ax, int ay, int bx, int by, int index) {
        topLeft = new Point(ax, ay);
        bottomRight = new Point(bx, by);
        width = bx - ax;
        height = by - ay;
        this.index = index;
    }

    public PanelRect(PanelRect rect) {
        this(rect.topLeft.x, rect.topLeft.y, rect.bottomRight.x, rect.bottomRight.y, rect.index);
    }

    // the five values ImmActivity.loadFramePages reads back
    @Override
    public String toString() {
        return topLeft.x + ";" + topLeft.y + ";" + bottomRight.x + ";" + bottomRight.y + ";" + index;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PanelRect)) {
            return false;
        }
        PanelRect rect = (PanelRect) o;
        return topLeft.equals(rect.topLeft) && bottomRight.equals(rect.bottomRight);
    }

    @Override
    public int hashCode() {
        return topLeft.hashCode() * 31 + bottomRight.hashCode();
    }
}
