package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hands a click on a row's bookmark icon to the adapter's bookmark listener, when one is set
public class BookmarkClickListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public BookmarkClickListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (adapter.bookmarkClickListener != null && position != RecyclerView.NO_POSITION) {
            adapter.bookmarkClickListener.onBookmarkClick(v, position);
        }
    }
}
