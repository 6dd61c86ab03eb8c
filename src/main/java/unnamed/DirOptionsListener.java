package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hands a click on a folder row's options button to the adapter's options listener, when one is set
public class DirOptionsListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public DirOptionsListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (adapter.optionsClickListener != null && position != RecyclerView.NO_POSITION) {
            adapter.optionsClickListener.onOptionsClick(v, position);
        }
    }
}
