package unnamed;

// A click on a folder row's options button, handed on like a comic row's
public class DirOptionsListener extends OptionsClickListener {

    public DirOptionsListener(ComicsAdapter adapter, ComicsAdapter.ComicViewHolder holder) {
        super(adapter, holder);
    }
}
