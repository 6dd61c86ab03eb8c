package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds a page's main colours and builds the filter that turns its paper colour to white.
 */
public class ColorUtils {

    /** Samples up to about 100x100 pixels, groups them by 4 bits a channel, largest group first. */
    public static ColorSwatch[] extractSwatches(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, Math.max(width, height) / 100);
        int[] counts = new int[4096];
        long[][] sums = new long[4096][3];
        int total = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int pixel = bitmap.getPixel(x, y);
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                int bucket = (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
                counts[bucket]++;
                sums[bucket][0] += r;
                sums[bucket][1] += g;
                sums[bucket][2] += b;
                total++;
            }
        }
        List<ColorSwatch> swatches = new ArrayList<ColorSwatch>();
        for (int i = 0; i < counts.length; i++) {
            int n = counts[i];
            // groups under 1% of the samples are not main colours
            if (n > 0 && n * 100 >= total) {
                swatches.add(new ColorSwatch(Color.rgb((int) (sums[i][0] / n), (int) (sums[i][1] / n), (int) (sums[i][2] / n)), n / (float) total));
            }
        }
        Collections.sort(swatches, new Comparator<ColorSwatch>() {
            @Override
            public int compare(ColorSwatch a, ColorSwatch b) {
                return Float.compare(b.share, a.share);
            }
        });
        return swatches.toArray(new ColorSwatch[0]);
    }

    /**
     * Scales each channel so that the paper colour, the largest light swatch, becomes white. With no
     * light swatch the filter leaves the colours unchanged.
     */
    public static ColorMatrixColorFilter buildFilter(ColorSwatch[] swatches) {
        ColorMatrix matrix = new ColorMatrix();
        for (ColorSwatch swatch : swatches) {
            int r = Color.red(swatch.color), g = Color.green(swatch.color), b = Color.blue(swatch.color);
            if (Math.min(r, Math.min(g, b)) >= 160) {
                matrix.setScale(255f / r, 255f / g, 255f / b, 1f);
                break;
            }
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
