package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hands a click on a row's options button to the adapter's options listener, when one is set
public class OptionsClickListener implements View.OnClickListener {

    private final ComicsAdapter adapter;
    private final ComicsAdapter.ComicViewHolder holder;

    public OptionsClickListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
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
