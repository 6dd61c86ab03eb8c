package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * The reader's page view: an ImageView whose image matrix moves to the region shown, animated
 * when animated is set.
 */
public class ZoomImageView extends ImageView {
    public boolean animated;
    private long animDuration = 350L;
    private ValueAnimator animator;

    public ZoomImageView(Context context) {
        super(context);
    }

    public void setAnimDuration(int ms) {
        animDuration = ms;
    }

    // Moves the image matrix to target, value by value over animDuration, or at once when not
    // animated. A new target stops the running animation.
    public void setAnimatedMatrix(Matrix target) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animated) {
            setImageMatrix(target);
            return;
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] values = new float[9];
        final Matrix matrix = new Matrix();
        getImageMatrix().getValues(from);
        target.getValues(to);
        animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                for (int i = 0; i < 9; i++) {
                    values[i] = from[i] + (to[i] - from[i]) * fraction;
                }
                matrix.setValues(values);
                setImageMatrix(matrix);
            }
        });
        animator.start();
    }
}
