package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.android.comictrim.ImmActivity;

/**
 * Night mode with a light sensor: the overlay darkens the page in a dark room and clears in
 * light.
 */
public class SensorListener implements SensorEventListener {
    // Below this light level, in lux, the room counts as dark.
    private static final float DARK_LUX = 20.0F;
    private final ImmActivity activity;

    public SensorListener(ImmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (activity.nightMode && activity.nightOverlay != null) {
            activity.nightOverlay.setAlpha(event.values[0] < DARK_LUX ? activity.nightAlpha : 0.0F);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
