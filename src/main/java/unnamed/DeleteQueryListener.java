/*
 * Removes the clicked row from the adapter's list and notifies only that position, so just that
 * row animates out.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Removes a query row from the list
public class DeleteQueryListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public DeleteQueryListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the holder has no current row, so the click is ignored. Removing
        // before notifying keeps the adapter's count in step with the list.
        if (position != RecyclerView.NO_POSITION) {
            adapter.items.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }
}
