package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// The text typed into a query row becomes its answer; the row is bound again in its answered form
public class SendQueryListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public SendQueryListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        String text = adapter.inputTexts[position];
        if (text != null && !text.trim().isEmpty()) {
            adapter.items.get(position).queryText = text.trim();
            adapter.notifyItemChanged(position);
        }
    }
}
