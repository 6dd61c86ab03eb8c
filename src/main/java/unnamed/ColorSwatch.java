package unnamed;

/**
 * One of a page's main colours and the share of the page it covers (0 to 1).
 */
public class ColorSwatch {

    public final int color;
    public final float share;

    public ColorSwatch(int color, float share) {
        this.color = color;
        this.share = share;
    }
}
