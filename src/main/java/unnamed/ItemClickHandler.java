/*
 * Forwards a row click to the adapter's item listener together with the row's current position.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hands a row click to the adapter's item listener, when one is set
public class ItemClickHandler implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public ItemClickHandler(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // Nothing is forwarded when no listener is set or when the holder is no longer bound to a
        // row (NO_POSITION).
        if (adapter.itemClickListener != null && position != RecyclerView.NO_POSITION) {
            adapter.itemClickListener.onItemClick(v, position);
        }
    }
}
