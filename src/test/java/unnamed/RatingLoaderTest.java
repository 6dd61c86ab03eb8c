/*
 * Tests how ComicsAdapter fetches a comic's title, rating and description when a library row is
 * bound. Before each test a small HTTP server is started on a one-entry tab-separated file and its
 * URL is stored as the pref_info_server preference. Each test binds one row in a laid-out
 * RecyclerView, idles the main looper until the row's subtitle stops showing the download message,
 * then checks the row's title, rating bar and info icon and what ComicPrefs stored. Further cases
 * cover a fully busy download pool, an unknown title or stopped server, and info already stored
 * for the comic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.comic.trim.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RatingLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    HttpServer server;
    Activity activity;
    /**
     * Set by bindRow to the bound comic's path, so tests can read or check what was stored for it.
     */
    String path;
    // while set, a bound list's download threads and queue are all taken by tasks waiting on it
    CountDownLatch busy;

    @Before
    public void startServer() throws Exception {
        File data = temp.newFile("comic-info.tsv");
        // A comment line, then one entry: title, rating and description separated by tabs.
        Files.write(data.toPath(), "# test data\nKrazy Kat\t4.5\tA cat, a mouse and a brick.\n".getBytes(StandardCharsets.UTF_8));
        // the stand-in lives in the default package (stubs/server), so it is reached by name
        server = (HttpServer) Class.forName("ComicInfoServer").getMethod("start", int.class, String.class).invoke(null, 0, data.getPath());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // Set on the activity before setup, so the theme is in place when its window and views are
        // created.
        controller.get().setTheme(R.style.AppTheme_NoActionBarImm);
        activity = controller.setup().get();
        // The URL is built from the server's bound address and port and committed before any row
        // is bound.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_info_server",
                "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // One comic row bound by ComicsAdapter in a RecyclerView, as the library shows it
    View bindRow(String title) {
        ComicItem item = new ComicItem();
        item.itemType = "comics";
        item.title = title;
        // The path is derived from the title only; the file itself is never created.
        path = item.path = item.folderPath = new File(temp.getRoot(), title + ".cbz").getPath();
        item.positionText = "Page 1/10";
        ArrayList<ComicItem> items = new ArrayList<>();
        items.add(item);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ComicsAdapter adapter = new ComicsAdapter(items);
        // When busy is set, 4 * coreCount tasks that block on the latch are queued before binding,
        // so the row's lookup has to wait behind them.
        for (int i = 0; busy != null && i < 4 * adapter.coreCount; i++) {
            adapter.executor.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        }
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The list is measured and laid out by hand at 480 x 800 so it binds and creates its first
        // row, which is returned as child 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    // Lets the loader's answer reach the row
    TextView awaitAnswer(View row) throws InterruptedException {
        TextView littleTitle = row.findViewById(R.id.little_title);
        String asking = activity.getString(R.string.info_download);
        // Binding must switch the subtitle to the download message at once.
        assertEquals(asking, littleTitle.getText().toString());
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper so the answer posted
        // to it is applied; the view is returned even if it never changed.
        for (int i = 0; i < 200 && littleTitle.getText().toString().equals(asking); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return littleTitle;
    }

    @Test
    public void foundComicIsShownAndStored() throws Exception {
        // The row's title differs from the stored one in case, underscore and trailing number, yet
        // the lookup must still match it.
        View row = bindRow("krazy_kat 03");
        assertEquals("Krazy Kat", awaitAnswer(row).getText().toString());
        RatingBar ratingBar = row.findViewById(R.id.ratingBar);
        assertEquals(View.VISIBLE, ratingBar.getVisibility());
        assertEquals(4.5f, ratingBar.getRating(), 0.01f);
        assertEquals(View.VISIBLE, row.findViewById(R.id.info_image).getVisibility());

        // The answer is also stored under the row's path.
        ComicInfo info = new ComicPrefs(activity, "settings_comics").getComicInfo(path);
        assertEquals("Krazy Kat", info.titleInfo);
        assertEquals("4.5", info.rating);
        assertEquals("A cat, a mouse and a brick.", info.info);
    }

    @Test
    public void withEveryThreadBusyTheLookUpWaitsItsTurnOffTheMainThread() throws Exception {
        busy = new CountDownLatch(1);
        View row = bindRow("krazy_kat 03");
        // The row is bound and the main looper idled while every download thread is held, then the
        // latch is opened and the answer must still arrive.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        assertEquals("Krazy Kat", awaitAnswer(row).getText().toString());
    }

    @Test
    public void unknownComicOrNoServerRestoresRowAndStoresNothing() throws Exception {
        for (boolean serverUp : new boolean[] {true, false}) {
            // The second pass stops the server first, so the lookup fails to connect instead of
            // finding no match.
            if (!serverUp) server.stop(0);
            View row = bindRow("Unknown Kat " + serverUp);
            // On either failure the subtitle goes back to showing the comic's path.
            assertEquals(path, awaitAnswer(row).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.ratingBar).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.info_image).getVisibility());
            // Nothing at all may be written to the comics preferences.
            assertTrue(new ComicPrefs(activity, "settings_comics").prefs.getAll().isEmpty());
        }
    }

    @Test
    public void anyOneStoredValueSkipsTheDownload() {
        // Suffixes of the three stored values, each with a value to store.
        String[][] stored = {{"_title_info", "Krazy Kat"}, {"_rating", "3.5"}, {"_info", "A cat."}};
        for (String[] value : stored) {
            ComicPrefs prefs = new ComicPrefs(activity, "settings_comics");
            // Clears all stored info, then stores just one value under the sanitized path that
            // bindRow will give for this title.
            prefs.editor.clear().putString(ComicUtils.sanitizeFileName(new File(temp.getRoot(), "Krazy Kat.cbz").getPath()) + value[0], value[1]).commit();
            View row = bindRow("Krazy Kat");
            // a download would have put info_download under the title at once
            assertEquals(path, ((TextView) row.findViewById(R.id.little_title)).getText().toString());
            RatingBar ratingBar = row.findViewById(R.id.ratingBar);
            // The rating bar shows only when a rating is stored, and the info icon only when a
            // description is.
            assertEquals(value[0].equals("_rating") ? View.VISIBLE : View.GONE, ratingBar.getVisibility());
            if (value[0].equals("_rating")) assertEquals(3.5f, ratingBar.getRating(), 0.01f);
            assertEquals(value[0].equals("_info") ? View.VISIBLE : View.GONE, row.findViewById(R.id.info_image).getVisibility());
        }
    }
}
