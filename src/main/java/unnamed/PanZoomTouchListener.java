package unnamed;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.comictrim.ImmActivity;

/**
 * Touch on the page. A single tap in the right third steps forward and in the left third back
 * (sides swapped in manga mode); the middle shows or hides the bars. With tap-to-change off, side
 * taps only toggle the bars and a horizontal fling steps instead. Pinch zooms and a drag pans the
 * page; on release the page snaps back to the region shown unless snapping is off. A long press
 * shows the lens, the page magnified around the finger, while the lens is enabled.
 */
public class PanZoomTouchListener implements View.OnTouchListener {
    private static final float LENS_ZOOM = 2.0F;
    private final ImmActivity activity;
    private final FrameLayout frameLayout;
    private final ZoomImageView pageView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private boolean moved;
    private boolean lensShown;

    public PanZoomTouchListener(ImmActivity activity, FrameLayout frameLayout, ZoomImageView pageView) {
        this.activity = activity;
        this.frameLayout = frameLayout;
        this.pageView = pageView;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                ViewState.tapPending = true;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (ViewState.tapPending) {
                    ViewState.tapPending = false;
                    tap(e.getX());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress() && e2.getPointerCount() == 1) {
                    ViewState.tapPending = false;
                    matrix.postTranslate(-distanceX, -distanceY);
                    setMatrix();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!PanZoomTouchListener.this.activity.useTapToChange && !scaleDetector.isInProgress()
                        && Math.abs(velocityX) > Math.abs(velocityY)) {
                    // a fling to the left goes forward
                    step(velocityX < 0 ? 1 : -1);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (ViewState.lensEnabled && !scaleDetector.isInProgress()) {
                    ViewState.tapPending = false;
                    showLens(e.getX(), e.getY());
                }
            }
        });
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ViewState.tapPending = false;
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(pageView.getImageMatrix());
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                ViewState.tapPending = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lensShown) {
                    showLens(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (lensShown) {
                    lensShown = false;
                    activity.lensView.setVisibility(View.GONE);
                }
                if (moved && !ViewState.panningSnapDisabled && ViewState.matrix != null) {
                    pageView.animated = true;
                    pageView.setAnimatedMatrix(ViewState.matrix);
                }
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void setMatrix() {
        moved = true;
        pageView.animated = false;
        pageView.setAnimatedMatrix(matrix);
    }

    // x in page view pixels: thirds of the view's width
    private void tap(float x) {
        int width = pageView.getWidth() > 0 ? pageView.getWidth() : frameLayout.getWidth();
        int side = x < width / 3.0F ? -1 : x > width * 2 / 3.0F ? 1 : 0;
        if (side == 0 || !activity.useTapToChange) {
            activity.hideBars(ViewState.barsShown);
        } else {
            step(side);
        }
    }

    // 1 is toward the right side of the screen: forward, or back in manga mode
    private void step(int side) {
        if (activity.mangaMode == 1) {
            side = -side;
        }
        if (side > 0) {
            activity.forward(pageView);
        } else {
            activity.backward(pageView);
        }
        if (ViewState.barsShown) {
            activity.hideBars(true);
        }
    }

    // The lens shows the page twice as large, centred on the finger.
    private void showLens(float x, float y) {
        if (pageView.getDrawable() == null) {
            return;
        }
        ViewGroup.LayoutParams params = activity.lensView.getLayoutParams();
        float centerX = (params.width - activity.lensView.getPaddingLeft() - activity.lensView.getPaddingRight()) / 2.0F;
        float centerY = (params.height - activity.lensView.getPaddingTop() - activity.lensView.getPaddingBottom()) / 2.0F;
        Matrix lensMatrix = new Matrix(pageView.getImageMatrix());
        lensMatrix.postScale(LENS_ZOOM, LENS_ZOOM, x, y);
        lensMatrix.postTranslate(centerX - x, centerY - y);
        if (!lensShown) {
            // a drawable of its own, so the page view keeps its drawable's callback
            Drawable.ConstantState state = pageView.getDrawable().getConstantState();
            activity.lensView.setImageDrawable(state != null ? state.newDrawable() : pageView.getDrawable());
            activity.lensView.setColorFilter(pageView.getColorFilter());
            activity.lensView.setVisibility(View.VISIBLE);
            lensShown = true;
        }
        activity.lensView.setImageMatrix(lensMatrix);
    }
}
