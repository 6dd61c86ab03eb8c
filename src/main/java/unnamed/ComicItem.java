package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.comic.trim.R;

import java.io.File;

// One row of the library list: a folder, a comic, a bookmark or one of the other row kinds
public class ComicItem {

    public String title;
    public String path;
    public File file;
    // a folder's path, or a comic's own path: shown under the title and recorded on removal
    public String folderPath;
    public String itemType;
    public String comicCount;
    public boolean hidden;
    public boolean bookmarked;
    public int cardColor;
    public Drawable background;
    // "<position> <page>/<pages>"
    public String positionText = "";
    public String readState = "";
    public String archText = "";
    public String mangaText = "";
    public String doublePagesText = "";
    public String regularText = "";
    public String queryText = "";
    public String requestText = "";

    // Card colour and compact badge for the state: the read colours for read, plain cards otherwise
    public void applyState(Context context, String state) {
        boolean dark = context.getSharedPreferences("intro_2", Context.MODE_PRIVATE).getBoolean("theme", false);
        int badge;
        if (context.getString(R.string.txtRead).equals(state)) {
            cardColor = ComicUtils.getColorCompat(context, dark ? R.color.colorRead2 : R.color.colorRead);
            badge = cardColor;
        }
        else {
            cardColor = dark ? Color.BLACK : Color.WHITE;
            badge = ComicUtils.getColorCompat(context, context.getString(R.string.txtCurrent).equals(state) ? R.color.colorAccent : R.color.colorPrimary);
        }
        background = new ColorDrawable(badge);
    }
}
