/*
 * Drives ImmActivity, the comic reader, through its touch, key, sensor and dialog controls. Each
 * test opens a two-page CBZ whose pages hold three dark panels on white, optionally switching
 * boolean preferences on first, and settles the reader until loading and animations end. Touch
 * helpers build multi-pointer MotionEvents and dispatch them to the page view. The tests check
 * panel stepping, bar toggling, pinch zoom with snap-back, the long-press lens, the night overlay
 * against a light sensor, the reading-settings and options dialogs, the result of the full
 * settings screen, sharing the page as a JPEG and volume-key stepping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.android.comictrim.ImmActivity;
import com.android.comictrim.SettingsActivity;
import com.comic.trim.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderControlsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open to the comic file's path, so tests can read what was stored for it.
     */
    private String path;

    // a white page: two panels side by side above one wide panel
    private static byte[] page() {
        Bitmap bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        // Two 250 x 390 panels side by side with a 40 px gap, then one 540 px wide panel after a
        // 50 px gap, so page 0 has panels 0 and 1 on the top row.
        canvas.drawRect(30, 30, 280, 420, paint);
        canvas.drawRect(320, 30, 570, 420, paint);
        canvas.drawRect(30, 470, 570, 870, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ImmActivity open(String... onPrefs) throws Exception {
        // Each named preference is set to true in the default shared preferences before the
        // activity is created, so it is read at startup.
        for (String key : onPrefs) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        }
        // temp.newFile() gives a fresh empty file that zip fills with two copies of the page.
        path = TestComics.zip(temp.newFile(), new String[]{"1.png", "2.png"}, page(), page()).getPath();
        List<String> list = Collections.singletonList(path);
        // The comic list and title list each hold just this one comic.
        Intent intent = new Intent(app, ImmActivity.class).putExtra("file", path).putExtra("title", "Test comic")
                .putStringArrayListExtra("listComics", new ArrayList<>(list))
                .putStringArrayListExtra("listTitles", new ArrayList<>(Collections.singletonList("Test comic")));
        ImmActivity activity = Robolectric.buildActivity(ImmActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    // runs page loads and animations to their end
    private static void settle(ImmActivity activity) throws InterruptedException {
        int i = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (i++ < 500 && (activity.progressVisible || activity.loadTasks[activity.currentPage] != null));
        // Moving the clock on by a second lets delayed work such as animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // xy holds x, y pairs, one per pointer, and pointer ids follow their order from 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All pointers share one down and event time; the trailing arguments give meta and button
        // state 0, precision 1 on both axes and zero device, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool once the view has handled it.
        event.recycle();
        // Moving the clock 10 ms runs posted work and keeps successive events apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void tap(ImmActivity activity, float x) {
        // A down and up at the same point, y 200, 10 ms apart, so it is read as a tap.
        touch(activity.pageView, MotionEvent.ACTION_DOWN, x, 200);
        touch(activity.pageView, MotionEvent.ACTION_UP, x, 200);
    }

    private static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The horizontal scale of the matrix serves as the zoom level.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void sideTapsStepPanelsAndMiddleTapTogglesBars() throws Exception {
        ImmActivity activity = open("prefUseTapToChange");
        int width = activity.pageView.getWidth();
        assertEquals(0, activity.currentFrame);
        // With tap-to-change on, a tap in the right tenth steps forward one panel and one in the
        // left tenth steps back.
        tap(activity, width * 0.9F);
        assertEquals(1, activity.currentFrame);
        tap(activity, width * 0.1F);
        assertEquals(0, activity.currentFrame);
        // A tap in the middle toggles the bars on and then off.
        tap(activity, width * 0.5F);
        assertTrue(activity.barsShown);
        tap(activity, width * 0.5F);
        assertFalse(activity.barsShown);
        // manga mode: the left side goes forward
        activity.mangaMode = 1;
        tap(activity, width * 0.1F);
        assertEquals(1, activity.currentFrame);
    }

    @Test
    public void withoutTapToChangeSideTapsToggleBarsAndFlingSteps() throws Exception {
        ImmActivity activity = open();
        int width = activity.pageView.getWidth();
        // Without the option, a side tap only shows the bars and leaves the panel as it was.
        tap(activity, width * 0.9F);
        assertEquals(0, activity.currentFrame);
        assertTrue(activity.barsShown);
        // A right-to-left swipe across 60% of the width steps forward one panel and hides the bars
        // again.
        touch(activity.pageView, MotionEvent.ACTION_DOWN, width * 0.8F, 200);
        touch(activity.pageView, MotionEvent.ACTION_MOVE, width * 0.5F, 200);
        touch(activity.pageView, MotionEvent.ACTION_UP, width * 0.2F, 200);
        assertEquals(1, activity.currentFrame);
        assertFalse(activity.barsShown);
    }

    @Test
    public void pinchZoomsAndReleaseSnapsBackUnlessSnapIsOff() throws Exception {
        ImmActivity activity = open();
        Matrix shown = new Matrix(activity.pageView.getImageMatrix());
        View view = activity.pageView;
        touch(view, MotionEvent.ACTION_DOWN, 50, 200);
        // Second finger down, its index 1 put into the action's pointer-index bits, both fingers
        // still at the same point.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        touch(view, MotionEvent.ACTION_MOVE, 30, 200, 270, 200);
        touch(view, MotionEvent.ACTION_MOVE, 0, 200, 300, 200);
        // The fingers end 300 px apart, but the expected factor is 300 / 240 because the zoom is
        // measured from the 240 px spread of the first move.
        assertEquals(scale(shown) * 300 / 240, scale(activity.pageView.getImageMatrix()), 0.05F);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200);
        touch(view, MotionEvent.ACTION_UP, 0, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After both fingers lift and a second passes, the matrix is back to exactly the one shown
        // before the pinch.
        assertEquals(shown, activity.pageView.getImageMatrix());
        // snapping off: a drag pans and stays
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLongPressPanningSnape", false).commit();
        // Preferences are read again so the change takes effect in the running activity.
        activity.loadPreferences();
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 100, 260);
        touch(view, MotionEvent.ACTION_UP, 100, 260);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] values = new float[9];
        activity.pageView.getImageMatrix().getValues(values);
        float[] before = new float[9];
        shown.getValues(before);
        // The 60 px downward drag must still have moved the image down by more than 40 px a second
        // after release.
        assertTrue(values[Matrix.MTRANS_Y] > before[Matrix.MTRANS_Y] + 40);
    }

    @Test
    public void longPressShowsTheLensWhileTheOptionIsOn() throws Exception {
        ImmActivity activity = open();
        touch(activity.pageView, MotionEvent.ACTION_DOWN, 100, 200);
        // Holding a finger still for a second opens the lens at twice the page's current zoom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.lensView.getVisibility());
        assertEquals(2 * scale(activity.pageView.getImageMatrix()), scale(activity.lensView.getImageMatrix()), 0.01F);
        // Lifting the finger hides the lens, and the long press must not count as a tap that steps
        // a panel.
        touch(activity.pageView, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(View.GONE, activity.lensView.getVisibility());
        assertEquals(0, activity.currentFrame);
        // With the lens option off, the same long press shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLens", false).commit();
        activity.loadPreferences();
        touch(activity.pageView, MotionEvent.ACTION_DOWN, 100, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.lensView.getVisibility());
    }

    @Test
    public void nightOverlayFollowsTheLightSensorOrStaysDarkWithout() throws Exception {
        // Night mode with no light sensor present gives a fixed overlay alpha of 0.75.
        assertEquals(0.75F, open("prefNightMode").nightOverlay.getAlpha(), 0.001F);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The light sensor is added only after that first reader, so only the second one finds it.
        shadowOf(manager).addSensor(light);
        ImmActivity activity = open();
        // With a sensor the overlay starts clear.
        assertEquals(0.0F, activity.nightOverlay.getAlpha(), 0.001F);
        // A reading of 2 raises the overlay to nightAlpha, and a reading of 300 clears it again.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{2}).build());
        assertEquals(activity.nightAlpha, activity.nightOverlay.getAlpha(), 0.001F);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300}).build());
        assertEquals(0.0F, activity.nightOverlay.getAlpha(), 0.001F);
        // turning the device rebuilds the views, whose listener takes the old one's place
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // Exactly one sensor listener is left after the rebuild, not the old one plus the new one.
        assertEquals(1, shadowOf(manager).getListeners().size());
    }

    @Test
    public void settingsTicksAreStoredAndAppliedOnCloseKeepingTheWholePageMode() throws Exception {
        ImmActivity activity = open();
        // The frames button first switches to whole-page mode, which closing the dialog must not
        // undo.
        activity.framesButton.performClick();
        settle(activity);
        activity.settingsButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking list items 0 and 2 ticks them; the ticks are stored at once, night mode among
        // them, but the overlay stays clear until the dialog closes.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefNightMode", false));
        assertEquals(0.0F, activity.nightOverlay.getAlpha(), 0.001F);
        // Cancelling the dialog applies the stored ticks: the overlay turns dark and the window
        // keeps the screen on.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.nightAlpha, activity.nightOverlay.getAlpha(), 0.001F);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Whole-page mode from the frames button survives, and the button still offers to turn
        // frames on.
        assertTrue(activity.fullPageMode);
        assertEquals(app.getString(R.string.enableFrames), activity.framesButton.getText().toString());
    }

    // opens the settings screen from the reading-settings dialog
    private Intent allSettings(ImmActivity activity) {
        activity.settingsButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void allSettingsScreenResultRescansWhenInlineFramesChange() throws Exception {
        ImmActivity activity = open();
        Intent settings = allSettings(activity);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Keeps the panel list from before, to show a rescan replaces it.
        ArrayList<PanelRect> scanned = activity.framePanels[0];
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefSearchInlineFrames", true).commit();
        // Answering OK after turning inline frames on makes the reader rescan, so page 0 gets a
        // new panel list instead of the old one.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle(activity);
        assertTrue(activity.searchInlineFrames);
        assertNotNull(activity.framePanels[0]);
        assertNotSame(scanned, activity.framePanels[0]);
    }

    // the settings screen's result keeps the mode the frames button chose unless "Show whole pages" changed
    @Test
    public void allSettingsScreenResultAppliesWholePagesOnlyWhenChanged() throws Exception {
        // Opens with framing disabled, so the reader starts in whole-page mode.
        ImmActivity activity = open("prefDisableFraming");
        assertTrue(activity.fullPageMode);
        activity.framesButton.performClick();
        settle(activity);
        // The frames button turned frames on, and a result with the preference unchanged must keep
        // them on.
        shadowOf(activity).receiveResult(allSettings(activity), Activity.RESULT_OK, null);
        assertFalse(activity.fullPageMode);

        activity.framesButton.performClick();
        settle(activity);
        Intent settings = allSettings(activity);
        assertTrue(activity.fullPageMode);
        // The button has gone back to whole pages, but the preference changes on the settings
        // screen, so its result applies that change and turns frames on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDisableFraming", false).commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertFalse(activity.fullPageMode);
    }

    /**
     * Opens the options dialog, checks its manga radio group starts at the activity's mangaMode,
     * picks the child at mangaIndex and presses the given button.
     */
    private static AlertDialog options(ImmActivity activity, int mangaIndex, int button) {
        activity.optionsButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RadioGroup manga = dialog.findViewById(R.id.radioGroup2);
        // The checked button's index in the group must equal mangaMode, so the group's children
        // run in mode order.
        assertEquals(activity.mangaMode, manga.indexOfChild(dialog.findViewById(manga.getCheckedRadioButtonId())));
        manga.check(manga.getChildAt(mangaIndex).getId());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void mangaModeFromOptionsReversesThePanelOrderAndIsSaved() throws Exception {
        ImmActivity activity = open();
        List<PanelRect> western = activity.framePanels[0];
        // In the default order the first panel of page 0 is the left one of the top row.
        assertTrue(western.get(0).topLeft.x < western.get(1).topLeft.x);
        // Choosing index 1 with OK rescans page 0 right to left and stores "Manga" for this comic.
        options(activity, 1, AlertDialog.BUTTON_POSITIVE);
        settle(activity);
        List<PanelRect> manga = activity.framePanels[0];
        assertTrue(manga.get(0).topLeft.x > manga.get(1).topLeft.x);
        assertEquals("Manga", new ComicPrefs(app, "settings_comics").getComicInfo(path).manga);
        // Choosing index 2 and pressing the negative button changes nothing: the mode stays 1 and
        // page 0 keeps the very same panel list, so no rescan ran.
        options(activity, 2, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, activity.mangaMode);
        assertTrue(activity.framePanels[0] == manga);
    }

    @Config(shadows = ScannerShadow.class)
    @Test
    public void shareOffersTheCurrentPageAsJpegThroughAChooser() throws Exception {
        ImmActivity activity = open();
        // Sharing requests the storage write permission and starts a chooser that wraps the send
        // intent.
        activity.shareButton.performClick();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the comic's file name.
        assertEquals(new File(path).getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is written as share.jpg in a CTrim folder, and its URI comes from the shadowed
        // media scan.
        assertTrue(uri.getPath().endsWith("/CTrim/share.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is decoded, enough to read the type and size without loading the pixels.
        BitmapFactory.decodeFile(uri.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The JPEG has the full width of page 0's image as loadImage returns it.
        assertEquals(activity.loadImage(0).getWidth(), bounds.outWidth);
    }

    // the media scanner answers with the file's URI
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
            // Only the first path is answered, with a file URI built from it.
            listener.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Test
    public void volumeUpStepsForwardOnlyWithTheOption() throws Exception {
        ImmActivity activity = open();
        // Volume up changes nothing while prefUseVolume is off.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, activity.currentFrame);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefUseVolume", true).commit();
        activity.loadPreferences();
        // With the option on, volume up steps forward one panel and volume down steps back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, activity.currentFrame);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, activity.currentFrame);
    }
}
