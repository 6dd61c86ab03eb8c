package unnamed;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * State the reader writes and its touch listener reads.
 */
public class ViewState {

    public static PointF startOffset;
    public static PointF offset;
    public static float zoomFactor = 1.0F;
    // the matrix showRegion gives; a released drag or pinch snaps back to it
    public static Matrix matrix = new Matrix();
    public static boolean tapPending;
    public static boolean barsShown;
    public static boolean fullPageMode;
    public static boolean showingFullPage;
    public static boolean lensEnabled;
    public static boolean lensDisabled = true;
    public static boolean panningSnapDisabled;
}
