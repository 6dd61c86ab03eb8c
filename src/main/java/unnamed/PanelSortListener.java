package unnamed;

import com.android.comictrim.ImmActivity;

import java.util.Comparator;

/**
 * Reading order of the panels of one page: rows top to bottom, and in a row left to right (right to
 * left in manga mode 1). Two panels share a row when they overlap by more than half the smaller
 * height. In 4-Koma mode 2 the page is read in columns, right to left, each top to bottom.
 */
public class PanelSortListener implements Comparator<PanelRect> {

    private final ImmActivity activity;

    public PanelSortListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(PanelRect a, PanelRect b) {
        int mode = activity.mangaMode;
        if (mode == 2) {
            if (overlaps(a.topLeft.x, a.bottomRight.x, b.topLeft.x, b.bottomRight.x)) {
                return Integer.compare(a.topLeft.y + a.bottomRight.y, b.topLeft.y + b.bottomRight.y);
            }
            return Integer.compare(b.topLeft.x + b.bottomRight.x, a.topLeft.x + a.bottomRight.x);
        }
        if (overlaps(a.topLeft.y, a.bottomRight.y, b.topLeft.y, b.bottomRight.y)) {
            int order = Integer.compare(a.topLeft.x + a.bottomRight.x, b.topLeft.x + b.bottomRight.x);
            return mode == 1 ? -order : order;
        }
        return Integer.compare(a.topLeft.y + a.bottomRight.y, b.topLeft.y + b.bottomRight.y);
    }

    // true when the two spans overlap by more than half the smaller one
    static boolean overlaps(int a1, int a2, int b1, int b2) {
        int overlap = Math.min(a2, b2) - Math.max(a1, b1);
        return overlap * 2 > Math.min(a2 - a1, b2 - b1);
    }
}
