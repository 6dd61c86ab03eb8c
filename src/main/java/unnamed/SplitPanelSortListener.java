package unnamed;

import com.android.comictrim.ImmActivity;

/**
 * Reading order of a double page: the panels of the left page before those of the right page (the
 * right page first in manga and 4-Koma), and PanelSortListener's order within a page. A panel
 * belongs to the page that holds its centre; middle is the line between the pages.
 */
public class SplitPanelSortListener extends PanelSortListener {

    private final ImmActivity activity;
    private final PanelRect middle;

    public SplitPanelSortListener(ImmActivity activity, PanelRect middle) {
        super(activity);
        this.activity = activity;
        this.middle = middle;
    }

    @Override
    public int compare(PanelRect a, PanelRect b) {
        boolean aLeft = a.topLeft.x + a.bottomRight.x < middle.topLeft.x * 2;
        boolean bLeft = b.topLeft.x + b.bottomRight.x < middle.topLeft.x * 2;
        if (aLeft != bLeft) {
            return aLeft == (activity.mangaMode == 0) ? -1 : 1;
        }
        return super.compare(a, b);
    }
}
