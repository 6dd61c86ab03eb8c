/*
 * Reads and writes library state in one preferences file chosen by name. Per-comic values use the
 * sanitized path as a key prefix, with suffixes such as _page or _state. Bookmarks and removed
 * entries are numbered slots from 0 that end at the first empty value. The single editor made in
 * the constructor serves every write, and each write commits at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.comic.trim.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * One SharedPreferences file: per-comic state in settings_comics, bookmark slots and the removed
 * library entries in settings_dir, the premium flag in intro_2.
 */
public class ComicPrefs {

    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public ComicPrefs(Context context, String file) {
        this.context = context;
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public ComicInfo getComicInfo(String path) {
        String key = ComicUtils.sanitizeFileName(path);
        ComicInfo info = new ComicInfo();
        info.title = new File(path).getName();
        // A comic never saved reads as page 0 of 0 in the to-read state.
        info.page = prefs.getInt(key + "_page", 0);
        info.pageCount = prefs.getInt(key + "_maxPage", 0);
        info.frame = prefs.getInt(key + "_frame", 0);
        info.state = prefs.getString(key + "_state", context.getString(R.string.txtToRead));
        info.manga = prefs.getString(key + "_manga", "");
        info.regular = prefs.getString(key + "_regular", "");
        info.titleInfo = prefs.getString(key + "_title_info", "");
        info.rating = prefs.getString(key + "_rating", "");
        info.info = prefs.getString(key + "_info", "");
        info.cleanVersion = prefs.getInt(key + "_clean", 0);
        return info;
    }

    public void saveComicInfo(String path, int page, int maxPage, int frame, String state, String manga, String regular) {
        String key = ComicUtils.sanitizeFileName(path);
        editor.putInt(key + "_page", page);
        editor.putInt(key + "_maxPage", maxPage);
        editor.putInt(key + "_frame", frame);
        editor.putString(key + "_state", state);
        editor.putString(key + "_manga", manga);
        editor.putString(key + "_regular", regular);
        editor.commit();
    }

    public void putPages(String path, Set<String> pages, String suffix) {
        editor.putStringSet(ComicUtils.sanitizeFileName(path) + suffix, pages);
        editor.commit();
    }

    public boolean isPremium() {
        return prefs.getBoolean("premiumUpgrade", false);
    }

    public String getBookmark(int slot) {
        return prefs.getString("bookmark_" + slot, "");
    }

    // frees the slot holding path and moves the later slots down
    public void removeComic(String path) {
        // Finds the slot holding path; if an empty slot comes first, path is not bookmarked and
        // nothing changes.
        int slot = 0;
        while (!getBookmark(slot).equals("") && !getBookmark(slot).equals(path)) slot++;
        if (getBookmark(slot).equals("")) {
            return;
        }
        // Example: with slots A, B, C and B removed, the slots become A, C and slot 2 is cleared.
        for (; !getBookmark(slot + 1).equals(""); slot++) {
            editor.putString("bookmark_" + slot, getBookmark(slot + 1));
        }
        editor.remove("bookmark_" + slot);
        editor.commit();
    }

    public ArrayList<String> getRemovedEntries() {
        ArrayList<String> entries = new ArrayList<>();
        // Keys are "0", "1" and so on with no gaps; reading stops at the first missing or empty
        // one.
        for (int i = 0; !prefs.getString(Integer.toString(i), "").equals(""); i++) {
            entries.add(prefs.getString(Integer.toString(i), ""));
        }
        return entries;
    }

    public void addRemovedEntry(String path) {
        // Appended at the next free index; a path already listed is added again.
        editor.putString(Integer.toString(getRemovedEntries().size()), path);
        editor.commit();
    }

    /**
     * Rewrites the list shifted down and clears the old last key; an index out of range throws
     * from ArrayList.remove before anything is written.
     */
    public void removeAt(int index) {
        ArrayList<String> entries = getRemovedEntries();
        entries.remove(index);
        for (int i = 0; i < entries.size(); i++) {
            editor.putString(Integer.toString(i), entries.get(i));
        }
        editor.remove(Integer.toString(entries.size()));
        editor.commit();
    }
}
