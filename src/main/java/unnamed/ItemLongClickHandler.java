/*
 * Forwards a row long click to the adapter's long click listener together with the row's current
 * position.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hands a row long click to the adapter's long click listener, when one is set
public class ItemLongClickHandler implements View.OnLongClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public ItemLongClickHandler(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        int position = holder.getAdapterPosition();
        if (adapter.itemLongClickListener == null || position == RecyclerView.NO_POSITION) {
            // Returning false leaves the long press unconsumed, so the view may treat the release
            // as an ordinary click.
            return false;
        }
        adapter.itemLongClickListener.onItemLongClick(v, position);
        // Returning true consumes the long press, so no click follows on release.
        return true;
    }
}
