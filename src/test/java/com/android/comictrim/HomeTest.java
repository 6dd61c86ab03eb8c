/*
 * Robolectric tests of the comic list screen, Home, run against a library folder built in a
 * temporary directory. Each test starts from two one-page CBZ comics with stored reading state,
 * opens Home on that folder, then clicks rows, buttons and dialog items and checks the shown views
 * along with the preference stores. The helpers share the fields set by start, so row, item,
 * option and undo only work after start has run. Results from background work, such as rendered
 * covers, are awaited by polling with waitFor, which runs the main looper between checks.
 */
package com.android.comictrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.comic.trim.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import unnamed.ComicItem;
import unnamed.ComicPrefs;
import unnamed.ComicUtils;
import unnamed.ComicsAdapter;
import unnamed.HashUtil;
import unnamed.TestComics;

/**
 * findViewHolderForAdapterPosition only returns holders for rows that are laid out; the tall
 * screen gives these short lists room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeTest {

    /**
     * Each test gets a fresh folder, which the rule deletes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Per-comic state is kept in settings_comics; bookmark slots and removed entries are kept in
     * settings_dir, as the tests below read them.
     */
    ComicPrefs comics = new ComicPrefs(context, "settings_comics");
    ComicPrefs dirs = new ComicPrefs(context, "settings_dir");
    File lib;
    String alpha;
    String beta;
    ActivityController<Home> controller;
    Home home;

    @Before
    public void setUp() throws Exception {
        // Downloads are switched off before any activity is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_enable_download", false).commit();
        lib = temp.newFolder("lib");
        alpha = cbz(new File(lib, "Alpha 1.cbz"));
        beta = cbz(new File(lib, "Beta 2.cbz"));
        // Alpha is stored at zero-based page 4 of 21, frame 3, state current, marked Manga; Beta
        // is at page 1 of 2 and marked read.
        comics.saveComicInfo(alpha, 4, 21, 3, context.getString(R.string.txtCurrent), "Manga", "");
        comics.saveComicInfo(beta, 1, 2, 0, context.getString(R.string.txtRead), "", "");
    }

    /**
     * Parent folders are created first so that nested paths such as Sub/Gamma.cbz work; the
     * returned path is the key the stores use for the comic.
     */
    static String cbz(File file) throws Exception {
        file.getParentFile().mkdirs();
        return TestComics.zip(file, new String[]{"1.png"}, TestComics.png(60, 90, Color.RED)).getPath();
    }

    void start() {
        // setup() takes the activity through create, start and resume; the folder extra points
        // Home at the library.
        controller = Robolectric.buildActivity(Home.class, new Intent(context, Home.class).putExtra("folder", lib.getPath())).setup();
        home = controller.get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 polls, 20 ms apart, give about four seconds, with the looper run after each so
        // posted results land; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    ComicsAdapter.ComicViewHolder row(String title) {
        for (int i = 0; i < home.adapter.items.size(); i++) {
            ComicItem item = home.adapter.items.get(i);
            // A bookmark row has the same title as its comic row, so it is skipped. Null comes
            // back when no row matches or the matching row is not laid out.
            if (item.title.equals(title) && !item.itemType.equals("bookmark")) {
                return (ComicsAdapter.ComicViewHolder) home.recyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    ComicItem item(String title) {
        return home.adapter.items.get(row(title).getAdapterPosition());
    }

    /**
     * which is the index of the dialog item. In these tests a comic's items are 0 read, 1 to read
     * and 2 remove, and a folder's are 0 convert CBRs and 1 remove.
     */
    void option(String title, int which) {
        row(title).options.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    void undo() {
        // This needs a snackbar on screen, which the remove and mark options show.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
    }

    File cover(String path) throws Exception {
        // Covers are stored in the app's data directory as the sanitized hash of the comic path
        // plus .jpg.
        String dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        return new File(dataDir, ComicUtils.sanitizeFileName(HashUtil.hash(path)) + ".jpg");
    }

    @Test
    public void listsBookmarksFoldersAndComicsWithTheirStateLeavingOutRemoved() throws Exception {
        String delta = cbz(new File(lib, ".hidden/Delta.cbz"));
        cbz(new File(lib, "Sub/Gamma.cbz"));
        new File(lib, "Empty").mkdir();
        dirs.addRemovedEntry(cbz(new File(lib, "Removed.cbz")));
        dirs.editor.putString("bookmark_0", beta).commit();
        start();

        ArrayList<String> shown = new ArrayList<>();
        for (ComicItem item : home.adapter.items) shown.add(item.itemType + " " + item.title);
        // The expected order is bookmarks, then folders including hidden ones, then comics.
        // Folders without comics and removed entries are left out.
        assertEquals(Arrays.asList("bookmark Beta 2", "dir .hidden", "dir Sub", "comics Alpha 1", "comics Beta 2"), shown);
        assertEquals("1 comics", item(".hidden").comicCount);
        assertNotNull(row(".hidden").folderIcon.getDrawable());
        assertNull(row("Sub").folderIcon.getDrawable());

        ComicsAdapter.ComicViewHolder alphaRow = row("Alpha 1");
        assertEquals("Page 5/21", alphaRow.comicPosition.getText().toString());
        // Progress is page over last page: 4 / (21 - 1) * 100 = 20, and for Beta 1 / (2 - 1) * 100
        // = 100.
        assertEquals(20, alphaRow.progressBar.getProgress());
        assertEquals("Manga", alphaRow.comicManga.getText().toString());
        assertEquals("CBZ", alphaRow.comicArch.getText().toString());
        assertEquals(100, row("Beta 2").progressBar.getProgress());
        // only the read colours make the cover grey
        assertNull(alphaRow.image.getColorFilter());
        assertNotNull(row("Beta 2").image.getColorFilter());

        // covers are rendered once and saved; a folder shows its first comic's cover
        waitFor(() -> cover(alpha).exists() && cover(delta).exists() && row(".hidden").image.getDrawable() != null);
        assertNotNull(alphaRow.image.getDrawable());
    }

    @Test
    public void opensFoldersAndComicsAndShowsCurrentPositionsOnReturn() throws Exception {
        cbz(new File(lib, "Sub/Gamma.cbz"));
        start();

        // The reader receives the opened file and the folder's comics with their titles in list
        // order; folders are not included.
        row("Alpha 1").itemView.performClick();
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(ImmActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(alpha, reader.getStringExtra("file"));
        assertEquals(Arrays.asList(alpha, beta), reader.getStringArrayListExtra("listComics"));
        assertEquals(Arrays.asList("Alpha 1", "Beta 2"), reader.getStringArrayListExtra("listTitles"));

        row("Sub").itemView.performClick();
        assertEquals(new File(lib, "Sub").getPath(), shadowOf(home).getNextStartedActivity().getStringExtra("folder"));

        // leaving cancels the loads; back in the list the reader's saved place shows
        ComicsAdapter left = home.adapter;
        controller.pause();
        // Checking that the list is non-empty keeps the cancel loop below from passing with
        // nothing to check.
        assertFalse(left.tasks.isEmpty());
        for (android.os.AsyncTask task : left.tasks) assertTrue(task.isCancelled());
        // The place is stored while the screen is paused, so the resumed list must read it again:
        // page 9 shows as 10/21.
        comics.saveComicInfo(alpha, 9, 21, 0, context.getString(R.string.txtCurrent), "", "");
        controller.resume();
        idle();
        assertEquals("Page 10/21", row("Alpha 1").comicPosition.getText().toString());
    }

    @Test
    public void bookmarkToggleFillsAndFreesASlotAndShowsABookmarkRow() {
        start();
        row("Alpha 1").bookmark.performClick();
        idle();
        // The first free slot, 0, takes the comic, and its bookmark row moves to the top of the
        // list.
        assertEquals(alpha, dirs.getBookmark(0));
        String flag = ComicUtils.sanitizeFileName(alpha) + "_bookmark";
        assertTrue(comics.prefs.getBoolean(flag, false));
        assertEquals("bookmark", home.adapter.items.get(0).itemType);
        assertTrue(item("Alpha 1").bookmarked);

        row("Alpha 1").bookmark.performClick();
        idle();
        assertEquals("", dirs.getBookmark(0));
        // Because the default here is true, a flag that was deleted instead of written false would
        // fail this check.
        assertFalse(comics.prefs.getBoolean(flag, true));
        assertEquals("comics", home.adapter.items.get(0).itemType);
    }

    @Test
    public void markReadAndToReadWithUndoRestoringTheStoredPlace() {
        start();
        // Marking read moves the stored page to the last zero-based page, 20, so the row shows
        // 21/21 with the read card colour and grey cover.
        option("Alpha 1", 0);
        assertEquals(context.getString(R.string.txtRead), comics.getComicInfo(alpha).state);
        assertEquals(20, comics.getComicInfo(alpha).page);
        assertEquals("Page 21/21", row("Alpha 1").comicPosition.getText().toString());
        assertEquals(context.getColor(R.color.colorRead), item("Alpha 1").cardColor);
        assertNotNull(row("Alpha 1").image.getColorFilter());

        undo();
        assertEquals(context.getString(R.string.txtCurrent), comics.getComicInfo(alpha).state);
        // Undo restores both the page and the frame saved before the change.
        assertEquals(4, comics.getComicInfo(alpha).page);
        assertEquals(3, comics.getComicInfo(alpha).frame);
        assertEquals("Page 5/21", row("Alpha 1").comicPosition.getText().toString());
        assertNull(row("Alpha 1").image.getColorFilter());

        option("Beta 2", 1);
        assertEquals(context.getString(R.string.txtToRead), comics.getComicInfo(beta).state);
        // To read resets the page to 0.
        assertEquals(0, comics.getComicInfo(beta).page);
    }

    @Test
    public void removeHidesTheEntryAndUndoBringsItBack() throws Exception {
        String removed = cbz(new File(lib, "Removed.cbz"));
        dirs.addRemovedEntry(removed);
        start();
        option("Beta 2", 2);
        assertNull(row("Beta 2"));
        // The new entry is added after the one already removed, and removing stays true while undo
        // is possible.
        assertEquals(Arrays.asList(removed, beta), dirs.getRemovedEntries());
        assertTrue(home.removing);

        undo();
        assertNotNull(row("Beta 2"));
        // Undo drops only the entry it removed.
        assertEquals(Arrays.asList(removed), dirs.getRemovedEntries());
        assertFalse(home.removing);
    }

    @Test
    public void rowsKeepTheCardOfTheirKindWhileAFolderIsRemovedAndBack() throws Exception {
        cbz(new File(lib, "Sub/Gamma.cbz"));
        start();
        option("Sub", 1);
        // A comic row has no folder count view and a folder row has no position view, so these
        // checks show each row still holds the card of its own kind.
        assertEquals("Page 5/21", row("Alpha 1").comicPosition.getText().toString());
        assertNull(row("Alpha 1").dirNumComics);

        undo();
        assertEquals("1 comics", row("Sub").dirNumComics.getText().toString());
        assertNull(row("Sub").comicPosition);
        assertEquals("Page 5/21", row("Alpha 1").comicPosition.getText().toString());
    }

    @Test
    public void afterTheUndoWindowRemovalClearsCoverAndStoredState() throws Exception {
        dirs.editor.putString("bookmark_0", alpha).commit();
        start();
        waitFor(() -> cover(alpha).exists());
        option("Alpha 1", 2);
        // The real-time wait lets the undo window pass before the timer's clearing is awaited.
        Thread.sleep(3000);
        // the timer's clearing ends with the bookmark slot
        waitFor(() -> dirs.getBookmark(0).equals(""));
        // Running the looper three seconds ahead delivers what the timer posts after clearing,
        // after which removing is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(home.removing);
        assertFalse(cover(alpha).exists());
        assertEquals(0, comics.getComicInfo(alpha).page);
        assertEquals("", dirs.getBookmark(0));

        // After a reload the entry is still hidden, since it stays on the removed list.
        controller.pause().resume();
        idle();
        assertNull(row("Alpha 1"));
    }

    @Test
    public void folderOptionsConvertItsCbrs() throws Exception {
        cbz(new File(lib, "Sub/Gamma.cbz"));
        start();
        // Sub holds only a CBZ, so converting its CBRs reports that none were found.
        option("Sub", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_cbr_found), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aTranslationRowReboundToAnotherRowLeavesTheFirstRowsTextAlone() {
        start();
        ComicItem[] rows = new ComicItem[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = new ComicItem();
            rows[i].itemType = "translations";
            rows[i].title = "T" + i;
            rows[i].folderPath = "Text " + i;
        }
        // The adapter is built on the static list, set before the adapter is made.
        Home.inputList = new ArrayList<>(Arrays.asList(rows));
        ComicsAdapter adapter = new ComicsAdapter(Home.inputList);
        home.recyclerView.setAdapter(adapter);
        idle();
        ComicsAdapter.ComicViewHolder holder = (ComicsAdapter.ComicViewHolder) home.recyclerView.findViewHolderForAdapterPosition(0);
        holder.input.setText("Typed");
        // the holder is reused for the second row, as on a scroll
        adapter.bindViewHolder(holder, 1);
        assertEquals("Typed", adapter.inputTexts[0]);
        holder.input.setText("More");
        assertEquals("More", adapter.inputTexts[1]);
    }

    @Test
    public void queryRowIsAnsweredFromTheTypedTextAndDeleted() {
        start();
        ComicItem query = new ComicItem();
        query.itemType = "query";
        query.title = "";
        query.requestText = "Who drew it";
        Home.inputList = new ArrayList<>(Arrays.asList(query));
        home.recyclerView.setAdapter(new ComicsAdapter(Home.inputList));
        idle();
        ComicsAdapter.ComicViewHolder holder = (ComicsAdapter.ComicViewHolder) home.recyclerView.findViewHolderForAdapterPosition(0);
        // The row title shows the request with a question mark added.
        assertTrue(holder.title.getText().toString().endsWith("Who drew it?"));

        holder.input.setText("Moebius");
        // Send copies the trimmed typed text into the item's queryText and rebinds the row.
        holder.send.performClick();
        idle();
        // The holder is looked up again because the rebound row may be shown by a different
        // holder.
        holder = (ComicsAdapter.ComicViewHolder) home.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Moebius", query.queryText);
        assertEquals("Moebius", holder.littleTitle.getText().toString());
        // In its answered form the row hides the input and shows the answer as its little title.
        assertEquals(View.GONE, holder.input.getVisibility());

        holder.delete.performClick();
        idle();
        assertEquals(0, home.recyclerView.getAdapter().getItemCount());
    }
}
