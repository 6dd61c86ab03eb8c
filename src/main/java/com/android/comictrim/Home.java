/*
 * Builds the library list for one folder and wires each row's clicks back into this activity.
 * onCreate picks the folder and makes a bare RecyclerView. Every onResume, unless a removal is
 * pending, load scans the bookmarks and the folder and puts in a fresh ComicsAdapter. A row tap
 * opens a subfolder in another Home, or a comic in ImmActivity along with the list of comics
 * beside it. The options dialog and the bookmark icon change state through the adapter, and a
 * bookmark change reloads the list. The removing flag, set and cleared through the removal
 * callbacks, holds back reloads in the meantime.
 */
package com.android.comictrim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.comic.trim.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unnamed.ComicInfo;
import unnamed.ComicItem;
import unnamed.ComicPrefs;
import unnamed.ComicUtils;
import unnamed.ComicsAdapter;
import unnamed.ItemRemovalCallback;

/**
 * The library: the folders, comics and bookmarks of one folder (the "folder" extra, else the last
 * one listed, else external storage), each row's actions joined to ComicsAdapter.
 */
public class Home extends Activity implements ItemRemovalCallback, ComicsAdapter.OnItemClickListener,
        ComicsAdapter.OnItemLongClickListener, ComicsAdapter.OnOptionsClickListener, ComicsAdapter.OnBookmarkClickListener {

    public static boolean debugErrors;
    public static boolean debugLog = false;
    public static boolean sendStatistics = true;
    public static boolean altBookmarkLayout;
    public static boolean compactDirs = false;
    // the rows the adapter is built on; its inputTexts are sized from it
    public static List<ComicItem> inputList = new ArrayList<>();

    /**
     * Built once in onCreate and kept; each load swaps only its adapter.
     */
    public RecyclerView recyclerView;
    /**
     * Replaced on every load; null until the first one.
     */
    public ComicsAdapter adapter;
    public File folder;
    // no reloading while a removal can still be undone
    public boolean removing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView builds the view; the dark flag is the same
        // one ComicItem.applyState reads.
        setTheme(getSharedPreferences("intro_2", MODE_PRIVATE).getBoolean("theme", false) ? R.style.AppThemeDark_NoActionBarImmDark : R.style.AppTheme_NoActionBarImm);
        SharedPreferences last = getSharedPreferences("last", MODE_PRIVATE);
        String path = getIntent().getStringExtra("folder");
        if (path == null) {
            path = last.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        else if (isTaskRoot()) {
            last.edit().putString("folder", path).commit();
        }
        folder = new File(path);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(recyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return so read states and positions changed in the reader show up;
        // skipped while a removal can still be undone.
        if (!removing) load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the adapter's background work when leaving; load starts over with a new adapter on
        // resume.
        if (adapter != null) adapter.cancelAllTasks();
    }

    // Lists the bookmarks, then the folders holding comics, then the comics, leaving out removed entries
    public void load() {
        ComicPrefs dirPrefs = new ComicPrefs(this, "settings_dir");
        ComicPrefs comicPrefs = new ComicPrefs(this, "settings_comics");
        List<String> removed = dirPrefs.getRemovedEntries();
        List<ComicItem> items = new ArrayList<>();
        List<ComicItem> comics = new ArrayList<>();
        // Bookmark slots run from 0 up to the first empty one; a bookmark whose file is gone or
        // which was removed from the library is left out.
        for (int i = 0; !dirPrefs.getBookmark(i).equals(""); i++) {
            File file = new File(dirPrefs.getBookmark(i));
            if (file.exists() && !removed.contains(file.toString())) items.add(newItem(file, "bookmark"));
        }
        File[] files = ComicUtils.getConvertedFiles(folder);
        // A folder that cannot be listed yields only the bookmarks.
        if (files == null) files = new File[0];
        // Sorted by path, so folders and comics each come in name order.
        Arrays.sort(files);
        for (File file : files) {
            if (removed.contains(file.toString())) continue;
            if (ComicUtils.isComicFile(file)) {
                ComicItem item = newItem(file, "comics");
                // Prefix for the per-comic flags read below, stored beside the values getComicInfo
                // reads.
                String key = ComicUtils.sanitizeFileName(item.path);
                ComicInfo info = comicPrefs.getComicInfo(item.path);
                item.readState = info.state;
                item.applyState(this, info.state);
                // a comic never opened has no page count yet
                if (info.pageCount > 0) item.positionText = getString(R.string.position) + " " + (info.page + 1) + "/" + info.pageCount;
                // The upper-cased extension, e.g. "Saga 01.cbz" gives "CBZ"; a comic that is a
                // folder gets none, and a name with no dot gives the whole name, because
                // lastIndexOf returns -1 and the substring then starts at 0.
                item.archText = file.isDirectory() ? "" : file.getName().substring(file.getName().lastIndexOf('.') + 1).toUpperCase();
                item.mangaText = info.manga;
                item.regularText = info.regular;
                item.doublePagesText = comicPrefs.prefs.getBoolean(key + "_doublePages", false) ? getString(R.string.double_pages) : "";
                item.bookmarked = comicPrefs.prefs.getBoolean(key + "_bookmark", false);
                comics.add(item);
            }
            else if (file.isDirectory()) {
                // A folder is listed only when it holds at least one comic, counted with
                // isComicFile over listComicFiles; folders with none are skipped.
                int count = 0;
                Collection<File> inside = ComicUtils.listComicFiles(file.toString());
                for (File f : inside) if (ComicUtils.isComicFile(f)) count++;
                if (count == 0) continue;
                ComicItem item = newItem(file, "dir");
                item.comicCount = getString(R.string.comic_count, count);
                item.hidden = file.isHidden();
                // Folders have no read state, so they get the plain card.
                item.applyState(this, "");
                items.add(item);
            }
        }
        // Final order: bookmarks, then folders, then comics.
        items.addAll(comics);
        if (adapter != null) {
            // The old adapter's tasks are cancelled and its executor shut down before it is
            // dropped.
            adapter.cancelAllTasks();
            adapter.executor.shutdown();
        }
        // Set before the new adapter is built, since the adapter sizes its texts from this list.
        inputList = items;
        adapter = new ComicsAdapter(items);
        adapter.itemClickListener = this;
        adapter.itemLongClickListener = this;
        adapter.optionsClickListener = this;
        adapter.bookmarkClickListener = this;
        // The layout manager's scroll state is kept across setAdapter so a reload does not jump
        // back to the top.
        Parcelable scroll = recyclerView.getLayoutManager().onSaveInstanceState();
        recyclerView.setAdapter(adapter);
        recyclerView.getLayoutManager().onRestoreInstanceState(scroll);
    }

    private ComicItem newItem(File file, String type) {
        ComicItem item = new ComicItem();
        item.itemType = type;
        item.file = file;
        item.path = item.folderPath = file.toString();
        String name = file.getName();
        // Only files lose their extension, and only when the dot is not the first character:
        // "vol.2.cbz" gives "vol.2", while ".cbz" stays whole; folder names are kept as they are.
        item.title = file.isFile() && name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        return item;
    }

    // A folder opens in a new list; a comic opens in the reader with the listed comics to go on with
    @Override
    public void onItemClick(View v, int position) {
        ComicItem item = adapter.items.get(position);
        if (item.itemType.equals("dir")) {
            startActivity(new Intent(this, Home.class).putExtra("folder", item.path));
            return;
        }
        // Only rows of type comics go into the list handed to the reader, in list order; bookmarks
        // and folders are left out.
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (ComicItem comic : adapter.items) {
            if (comic.itemType.equals("comics")) {
                paths.add(comic.path);
                titles.add(comic.title);
            }
        }
        startActivity(new Intent(this, ImmActivity.class).putExtra("file", item.path).putExtra("title", item.title)
                .putExtra("listComics", paths).putExtra("listTitles", titles));
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // A long press opens the same options dialog.
        onOptionsClick(v, position);
    }

    // Bookmarks are listed first, so the list is built again
    @Override
    public void onBookmarkClick(View v, int position) {
        adapter.toggleBookmark(position, this);
        load();
    }

    // Comics: mark read, mark to read, remove. Folders: convert their CBRs, remove.
    @Override
    public void onOptionsClick(View v, final int position) {
        // Both are final so the dialog listener can use them.
        final ComicItem item = adapter.items.get(position);
        final boolean dir = item.itemType.equals("dir");
        String[] options = dir ? new String[]{getString(R.string.convert_cbr), getString(R.string.remove)}
                : new String[]{getString(R.string.option_read), getString(R.string.option_to_read), getString(R.string.remove)};
        new AlertDialog.Builder(this).setTitle(item.title).setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove is always the last option, whichever list is shown; for a comic, which 0
                // is read and 1 is to read, so markRead gets which == 0.
                if (which == options.length - 1) {
                    adapter.removeItem(position, recyclerView, Home.this);
                }
                else if (dir) {
                    ComicUtils.convertComics(Home.this, item.path);
                }
                else {
                    adapter.markRead(position, recyclerView, which == 0, true);
                }
            }
        }).show();
    }

    @Override
    public void beginRemoval() {
        // Called through the callback Home passes to removeItem; while it is set, onResume does
        // not reload.
        removing = true;
    }

    @Override
    public void finishRemoval() {
        // Lets the next onResume reload again.
        removing = false;
    }
}
