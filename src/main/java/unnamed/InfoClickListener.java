/*
 * Reads the ComicInfo kept in the "settings_comics" preferences under the row's path and shows it
 * in a dialog. The message is the rating out of five, a blank line, then the info, so a rating of
 * 4 shows as "4/5".
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.comic.trim.R;

// Shows the title, rating and info stored for the row's comic
public class InfoClickListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public InfoClickListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // A holder with no current row has no path to look up, so nothing is shown.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ComicInfo info = new ComicPrefs(v.getContext(), "settings_comics").getComicInfo(adapter.items.get(position).path);
        new AlertDialog.Builder(v.getContext())
                .setTitle(info.titleInfo)
                .setMessage(info.rating + "/5\n\n" + info.info)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
