/*
 * Feeds a RecyclerView with comic, folder, bookmark, query and translation rows, picking a card
 * layout for each row from its item's itemType and filling it from the ComicItem list.
 * getItemViewType records the row kind in the shared viewType field, and onCreateViewHolder and
 * onBindViewHolder switch on that field instead of on their int argument. Binding starts cover
 * loaders and, for comics, an info loader on the adapter's thread pool, all tracked in tasks so
 * cancelAllTasks can stop them. The public actions (bookmark, mark read, remove, refresh) change
 * an item in place, persist the change through ComicPrefs and shared preferences, and notify the
 * adapter so the row is bound again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.comictrim.Home;
import com.comic.trim.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComicsAdapter extends RecyclerView.Adapter {

    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public OnOptionsClickListener optionsClickListener;
    public OnBookmarkClickListener bookmarkClickListener;
    public OnCoverClickListener coverClickListener;
    public RefreshListener refreshListener;
    public ItemCallback itemCallback;

    /**
     * The list passed to the constructor, kept without copying, so changes made here are seen by
     * the caller and the reverse; every position argument below indexes into it.
     */
    public List<ComicItem> items;
    /**
     * Row kind last written by getItemViewType. It starts null, and since an unknown itemType
     * leaves it unchanged, a row of unknown kind takes the layout of the row typed before it.
     */
    public String viewType;
    /**
     * Items taken out by removeItem and not yet put back by its undo action.
     */
    public List<ComicItem> removedItems;
    /**
     * Every started loader is kept here until it finishes, so cancelAllTasks can reach it.
     */
    public List<AsyncTask> tasks = new ArrayList<>();
    /**
     * Cell width in pixels for grid mode. A value of 0 means the list layout; any other value
     * makes onBindViewHolder size comic cards to this width, and folder cards too when
     * Home.compactDirs is set.
     */
    public int columnWidth;

    /**
     * Example: on a 4-core device the pool below runs up to 8 threads.
     */
    public int coreCount = Runtime.getRuntime().availableProcessors();

    /**
     * Fixed pool of twice the core count, with an unbounded queue, so a download never runs on the
     * submitting (UI) thread. Idle threads end after 60 seconds (see the constructor).
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(2*coreCount, 2*coreCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Text typed into each query or translation row, indexed by row position. Its size is
     * Home.inputList.size() as read when the adapter is built, so a row at or past that size has
     * no slot.
     */
    public String[] inputTexts = new String[Home.inputList.size()];

    /**
     * Keeps the given list as is and starts an empty removedItems list; the call at the end is
     * what makes the pool's idle limit apply to its core threads as well.
     */
    public ComicsAdapter(List<ComicItem> items) {
        this.items = items;
        removedItems = new ArrayList<>();
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Picks the layout from the viewType field, not the int argument, so it depends on
     * getItemViewType having just run for the row being created. golden and alert_old share one
     * layout, the folder-style holder serves dir, golden, alert_old and users_comics, and comics
     * or any unmatched kind falls to the full comic card. Any failure is logged and null is
     * returned.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ComicViewHolder cvh = null;
        try {

            switch (this.viewType) {

                case "golden":
                    View vGolden = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_golden, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(vGolden, "dir"); //Creating ViewHolder and passing the object of type view

                    break;

                case "alert_old":
                    View vAlertOld = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_golden, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(vAlertOld, "dir"); //Creating ViewHolder and passing the object of type view

                    break;

                case "dir":
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_dir_new, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(v, "dir"); //Creating ViewHolder and passing the object of type view

                    break;

                case "users_comics":
                    View vUsers = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_users_comics, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(vUsers, "dir"); //Creating ViewHolder and passing the object of type view

                    break;

                case "users_comics_header":
                    View vHeader = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_database, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(vHeader, "users_comics_header"); //Creating ViewHolder and passing the object of type view

                    break;

                case "bookmark":

                    View v1 = null;

                    // Home.altBookmarkLayout is read only when a holder is created; holders made
                    // earlier keep the layout they were inflated with.
                    if(Home.altBookmarkLayout){

                        v1 = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_view_bookmark_2, parent, false); //Inflating the layout
                    }
                    else{

                        v1 = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.card_view_bookmark, parent, false); //Inflating the layout
                    }

                    cvh = new ComicViewHolder(v1, "bookmark"); //Creating ViewHolder and passing the object of type view

                    break;

                case "translations":
                    View vTranslations = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_translations, parent, false); //Inflating the layout
                    // Query and translation rows each get their own PositionTextWatcher, which
                    // onBindViewHolder later points at the row being bound.
                    cvh = new ComicViewHolder(vTranslations, new PositionTextWatcher(), "translations"); //Creating ViewHolder and passing the object of type view

                    break;

                case "query":
                    View vQuery = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_query, parent, false); //Inflating the layout
                    cvh = new ComicViewHolder(vQuery, new PositionTextWatcher(), "query"); //Creating ViewHolder and passing the object of type view

                    break;

                default:
                    View v2 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_view_comics, parent, false); //Inflating the layout

                    cvh = new ComicViewHolder(v2); //Creating ViewHolder and passing the object of type view

                    break;
            }
        }
        catch (Exception e){

            ComicUtils.logError("onCreateViewHolder", e);
        }

        return cvh;
    }

    /**
     * Fills a holder for the row at position, switching on the viewType field as set by
     * getItemViewType. Views missing from a layout leave their holder fields null, hence the null
     * checks. Holders are reused across rows of the same kind, so a view state set for one row
     * stays until a later bind sets it again; for this reason the comic branch both sets and
     * clears the cover's color filter. Click and long-click handlers are attached last for every
     * kind, and any exception is logged and ends the bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ComicViewHolder holder = (ComicViewHolder) viewHolder;

        // finished loaders need no cancelling, so they are not kept
        for (Iterator<AsyncTask> it = tasks.iterator(); it.hasNext(); ) {
            // Removal goes through the iterator so the list can shrink while it is walked without
            // a ConcurrentModificationException.
            if (it.next().getStatus() == AsyncTask.Status.FINISHED) it.remove();
        }

        try {

            switch (viewType) {

                // Golden and alert_old rows bind the same way: title, folder path, cover loaded
                // from the item's path, and card color.
                case "golden":

                    if (holder.title != null) holder.title.setText(items.get(position).title);

                    if (holder.dirLittleTitle != null) holder.dirLittleTitle.setText(items.get(position).folderPath);

                    if (holder.image != null) {

                        loadCover(holder, position);
                    }

                    holder.card.setCardBackgroundColor(items.get(position).cardColor);
                    break;

                case "alert_old":

                    if (holder.title != null) holder.title.setText(items.get(position).title);

                    if (holder.dirLittleTitle != null) holder.dirLittleTitle.setText(items.get(position).folderPath);

                    if (holder.image != null) {

                        loadCover(holder, position);
                    }

                    holder.card.setCardBackgroundColor(items.get(position).cardColor);
                    break;

                case "users_comics":

                    if (holder.title != null) holder.title.setText(items.get(position).title);
                    break;

                // A query whose queryText is empty is still pending: it shows the request with a
                // trailing question mark and shows the input and send controls. Once queryText
                // holds text, the row shows it as the response and hides the controls.
                case "query":

                    if (holder.littleTitle != null) holder.littleTitle.setText(items.get(position).queryText);

                    holder.delete.setOnClickListener(new DeleteQueryListener(this, holder));

                    if (!items.get(position).queryText.equals("")) {

                        if (holder.title != null) {

                            String text = holder.title.getContext().getString(R.string.response_recived) + "\n" + items.get(position).requestText;
                            holder.title.setText(text);
                        }

                        if (holder.send != null) holder.send.setVisibility(View.GONE);
                        if (holder.input != null) holder.input.setVisibility(View.GONE);
                    }
                    else {

                        if (holder.title != null) {

                            String text = holder.title.getContext().getString(R.string.request_recived) + "\n" + items.get(position).requestText + "?";
                            holder.title.setText(text);
                        }

                        if (holder.send != null) holder.send.setVisibility(View.VISIBLE);
                        if (holder.input != null) holder.input.setVisibility(View.VISIBLE);

                        // The watcher gets this row's position before it is attached, so typing
                        // lands in inputTexts at this position.
                        holder.textWatcher.position = position;
                        holder.input.addTextChangedListener(holder.textWatcher);
                        holder.send.setOnClickListener(new SendQueryListener(this, holder));
                    }
                    break;

                case "translations":

                    if (holder.title != null) holder.title.setText(items.get(position).title);

                    if (holder.input != null) {

                        // detached while the row's own text is set, so no other row's slot gets it
                        holder.input.removeTextChangedListener(holder.textWatcher);
                        holder.input.setText(items.get(position).folderPath);

                        holder.textWatcher.position = position;
                        holder.input.addTextChangedListener(holder.textWatcher);
                    }

                    break;

                // This branch serves dir, comics, bookmark and users_comics_header, since those
                // kinds have no case above, so it branches again on the item's own itemType.
                default:

                    // Folder rows take their cover from folderPath rather than path, and only load
                    // it when the layout has a comic count view.
                    if (items.get(position).itemType.equals("dir")) {

                        if (holder.title != null) holder.title.setText(items.get(position).title);

                        if (holder.dirNumComics != null) holder.dirNumComics.setText(items.get(position).comicCount);

                        if (holder.image != null && holder.dirNumComics != null) {

                            tasks.add(new CoverLoader(holder.image).execute(items.get(position).folderPath));
                        }

                        if (holder.folderIcon != null) {

                            if (items.get(position).hidden) holder.folderIcon.setImageDrawable(ComicUtils.getDrawableCompat(holder.card.getContext(), R.drawable.hidden_folder));
                        }

                        holder.card.setCardBackgroundColor(items.get(position).cardColor);

                        // Compact folders need both a grid column width and Home.compactDirs; the
                        // card is then set to columnWidth with a 150 dp minimum height, and only
                        // the title is kept, in smaller text.
                        if (columnWidth != 0 && Home.compactDirs) {

                            if (holder.dirLittleTitle != null) {

                                holder.dirLittleTitle.setVisibility(View.GONE);
                            }

                            if (holder.dirNumComics != null) {

                                holder.dirNumComics.setVisibility(View.GONE);
                            }

                            if (holder.options != null) {

                                holder.options.setVisibility(View.GONE);
                            }

                            if (holder.title != null) {

                                holder.title.setTextSize(14);
                            }

                            holder.card.setMinimumHeight(ComicUtils.dpToPx(150));

                            ViewGroup.LayoutParams cParams = holder.card.getLayoutParams();

                            // The cast needs the card's parent to be a LinearLayout; otherwise the
                            // exception reaches the outer catch and the rest of this bind is
                            // skipped.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cParams;

                            params.width = columnWidth;

                            holder.card.setLayoutParams(params);
                            holder.card.setMinimumWidth(columnWidth);
                        }

                        holder.options.setOnClickListener(new DirOptionsListener(this, holder));
                    }
                    else if (!items.get(position).itemType.equals("bookmark")) {

                        if (items.get(position).itemType.equals("users_comics_header")) {

                            if (holder.title != null) holder.title.setText(items.get(position).title);

                        } else {

                            if (holder.title != null) holder.title.setText(items.get(position).title);

                            if (holder.littleTitle != null) holder.littleTitle.setText(items.get(position).folderPath);

                            if (holder.image != null) {

                                loadCover(holder, position);
                            }

                            holder.card.setCardBackgroundColor(items.get(position).cardColor);

                            // The bookmark icon follows item.bookmarked, which toggleBookmark
                            // flips.
                            int bookmark = R.drawable.bookmark_unchecked;
                            if (items.get(position).bookmarked) bookmark = R.drawable.bookmark_checked;

                            if (holder.bookmark != null) holder.bookmark.setImageDrawable(ComicUtils.getDrawableCompat(holder.bookmark.getContext(), bookmark));

                            if (holder.infoImage != null) holder.infoImage.setVisibility(View.GONE);

                            if (holder.comicPosition != null) holder.comicPosition.setText(items.get(position).positionText);

                            if (holder.comicState != null) holder.comicState.setText(items.get(position).readState);

                            if (holder.comicStateCompact != null) {

                                holder.comicStateCompact.setText(items.get(position).readState);
                                holder.comicStateCompact.setBackground(items.get(position).background);
                            }

                            if (holder.comicArch != null) holder.comicArch.setText(items.get(position).archText);

                            // Progress comes from the second space-separated token of
                            // positionText, read as current/total. Example: a positionText of "P
                            // 5/21" gives page 4 and maxPage 20, both zero-based, so progress is
                            // 4*100/20 = 20. A one-page comic gives maxPage 0 and progress 0
                            // instead of a division by zero, and text without that token also
                            // gives 0.
                            String[] pages = items.get(position).positionText.split(" ");

                            String[] pagesNum = null;

                            if (pages.length > 1) pagesNum = pages[1].split("/");

                            if (pagesNum != null && pagesNum.length > 1) {

                                int page = Integer.valueOf(pagesNum[0]) - 1;
                                int maxPage = Integer.valueOf(pagesNum[1]) - 1;

                                if (holder.progressBar != null) {
                                    if (maxPage != 0) {
                                        holder.progressBar.setProgress((page * 100) / maxPage);
                                    }
                                    else {
                                        holder.progressBar.setProgress(0);
                                    }
                                }
                            }
                            else {
                                if (holder.progressBar != null) holder.progressBar.setProgress(0);
                            }

                            // The info lookup starts only when the pref_enable_download preference
                            // is on, as it is by default; a failure here is logged without ending
                            // the bind.
                            try {

                                if (holder.itemView != null) {

                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());

                                    if (pref.getBoolean("pref_enable_download", true)) loadInfo(holder, position);
                                }
                            }
                            catch (Exception e) {

                                ComicUtils.logError("onBindViewHolder1", e);
                            }

                            if (holder.comicManga != null) holder.comicManga.setText(items.get(position).mangaText);

                            if (holder.doublePages != null) holder.doublePages.setText(items.get(position).doublePagesText);

                            // Rows whose card color is one of the two read colors get a grayscale
                            // cover. Other rows have the filter cleared, since a reused image view
                            // would otherwise keep the gray from an earlier row.
                            if (items.get(position).cardColor == ComicUtils.getColorCompat(holder.image.getContext(), R.color.colorRead)
                                || items.get(position).cardColor == ComicUtils.getColorCompat(holder.image.getContext(), R.color.colorRead2)) {

                                ColorMatrix matrix = new ColorMatrix();
                                matrix.setSaturation(0);

                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                                holder.image.setColorFilter(filter);
                            } else {

                                holder.image.clearColorFilter();
                            }

                            if (holder.regularMode != null) holder.regularMode.setText(items.get(position).regularText);

                            // In grid mode the card is 150 dp high and columnWidth wide, and the
                            // compact state label replaces the bookmark and options buttons. List
                            // mode hides the compact label instead.
                            if (columnWidth != 0) {

                                ViewGroup.LayoutParams cParams = holder.card.getLayoutParams();

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cParams;

                                params.height = ComicUtils.dpToPx(150);
                                params.width  = columnWidth;

                                holder.card.setLayoutParams(params);
                                holder.card.setMinimumWidth(columnWidth);

                                holder.comicStateCompact.setVisibility(View.VISIBLE);
                                if (holder.infoImage != null) holder.infoImage.setVisibility(View.GONE);
                                holder.bookmark.setVisibility(View.GONE);
                                holder.options.setVisibility(View.GONE);
                            }
                            else {

                                holder.comicStateCompact.setVisibility(View.GONE);
                            }

                            holder.infoImage.setOnClickListener(new InfoClickListener(this, holder));
                            holder.options.setOnClickListener(new OptionsClickListener(this, holder));
                            holder.bookmark.setOnClickListener(new BookmarkClickListener(this, holder));
                        }
                    }
                    break;
            }

            // These replace the empty click listeners set in the holder constructors, since a view
            // keeps only one click listener at a time.
            if (holder.itemView != null) {
                holder.itemView.setOnClickListener(new ItemClickHandler(this, holder));
                holder.itemView.setOnLongClickListener(new ItemLongClickHandler(this, holder));
            }
        }
        catch (Exception e) {

            ComicUtils.logError("onBindViewHolder2", e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns a value standing for the layout kind, so a holder is only reused for a row of its kind.
     * The layout choice is passed through the viewType field, set
     * here from the item's itemType, which the switches in onCreateViewHolder and onBindViewHolder read. An unknown itemType
     * leaves the field at its previous value.
     */
    @Override
    public int getItemViewType(int position) {

        // Only the nine known kinds are copied into viewType.
        switch (items.get(position).itemType) {

            case "dir":

                viewType = "dir";
                break;

            case "comics":

                viewType = "comics";
                break;

            case "alert_old":

                viewType = "alert_old";
                break;

            case "golden":

                viewType = "golden";
                break;

            case "bookmark":

                viewType = "bookmark";
                break;

            case "users_comics":

                viewType = "users_comics";
                break;

            case "query":

                viewType = "query";
                break;

            case "users_comics_header":

                viewType = "users_comics_header";
                break;

            case "translations":

                viewType = "translations";
                break;

            default:

                break;
        }

        // The string's hashCode serves as the int view type, so equal kinds give equal numbers.
        // Before any known kind is seen, viewType is null and String.valueOf turns it into "null".
        return String.valueOf(viewType).hashCode();
    }

    public interface OnOptionsClickListener {
        void onOptionsClick(View v, int position);
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(View v, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface ItemCallback {}

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {}

    public interface OnCoverClickListener {
        void onCoverClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public interface RefreshListener {}

    // Stores the text typed into the input field of the row at the given position
    public class PositionTextWatcher implements TextWatcher {

        /**
         * The row this watcher writes for; onBindViewHolder sets it before attaching the watcher.
         */
        public int position;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Each change overwrites the slot with the whole current text, so only the latest text
            // is kept.
            inputTexts[position] = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Holds the views of one card. Each constructor looks up only the ids its layout kind uses and
     * leaves the other fields null, which is why onBindViewHolder checks fields for null before
     * using them.
     */
    public static class ComicViewHolder extends RecyclerView.ViewHolder {

        public CardView card;
        public TextView title, littleTitle, dirLittleTitle, dirNumComics, comicPosition,
                comicState, comicArch, comicManga, doublePages, regularMode, comicStateCompact;
        public ImageView image, options, bookmark, infoImage, folderIcon;
        public ProgressBar progressBar;
        public RatingBar ratingBar;

        public EditText input;
        public ImageView send, delete;

        public PositionTextWatcher textWatcher;

        /**
         * Used for full comic cards; any id missing from the inflated layout leaves its field
         * null.
         */
        public ComicViewHolder(View v) {

            super(v);
            card = v.findViewById(R.id.cv);

            title         = v.findViewById(R.id.title);
            littleTitle   = v.findViewById(R.id.little_title);
            comicPosition = v.findViewById(R.id.comic_position);
            comicState    = v.findViewById(R.id.comic_state);
            comicArch     = v.findViewById(R.id.comic_Arch);
            comicManga    = v.findViewById(R.id.comic_manga);
            doublePages   = v.findViewById(R.id.double_pages);
            image         = v.findViewById(R.id.image);
            regularMode   = v.findViewById(R.id.regular_mode);
            progressBar   = v.findViewById(R.id.progressBarComic);
            ratingBar     = v.findViewById(R.id.ratingBar);
            infoImage     = v.findViewById(R.id.info_image);
            comicStateCompact = v.findViewById(R.id.comic_state_compact);

            options       = v.findViewById(R.id.options);
            bookmark      = v.findViewById(R.id.bookmark);

            // Does nothing on its own and stays in effect only until onBindViewHolder sets the
            // real handler.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }

        /**
         * For query and translation rows. Any other type returns early, so textWatcher stays null
         * for it. A translation row maps its title to the english view and its input to the
         * translation view.
         */
        public ComicViewHolder(View v, PositionTextWatcher textWatcher, String type) {

            super(v);

            switch (type) {

                case "query":
                    title      = v.findViewById(R.id.request);
                    input      = v.findViewById(R.id.link);
                    send       = v.findViewById(R.id.send);
                    delete     = v.findViewById(R.id.delete);
                    littleTitle = v.findViewById(R.id.response);
                    break;

                case "translations":
                    title      = v.findViewById(R.id.english);
                    input = v.findViewById(R.id.translation);
                    break;

                default:
                    return;
            }

            this.textWatcher = textWatcher;
        }

        /**
         * Label order does not matter in a Java switch: users_comics_header and bookmark take
         * their own cases, and every other type string, such as dir, takes the default case, which
         * looks up the folder card views.
         */
        public ComicViewHolder(View v, String type) {

            super(v);

            switch (type) {

                default:

                    card          = v.findViewById(R.id.cv);
                    folderIcon    = v.findViewById(R.id.folder_icon);
                    title         = v.findViewById(R.id.title);
                    dirLittleTitle   = v.findViewById(R.id.little_title);
                    dirNumComics  = v.findViewById(R.id.dir_num_comics);
                    image         = v.findViewById(R.id.image);
                    options       = v.findViewById(R.id.options);

                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
                    break;

                case "users_comics_header":

                    image         = v.findViewById(R.id.image);
                    title         = v.findViewById(R.id.title);
                    break;

                case "bookmark":

                    image         = v.findViewById(R.id.image);
                    break;
            }
        }
    }

    /**
     * Loads the cover for the item's path into the holder's image and keeps the task so
     * cancelAllTasks can reach it. Unlike loadInfo, it starts the task with execute rather than on
     * the adapter's pool.
     */
    public final void loadCover(ComicViewHolder holder, int position) {

        tasks.add(new CoverLoader(holder.image).execute(items.get(position).path));
    }

    /**
     * Reads the stored title, rating and info for the comic from the settings_comics prefs. Only
     * when all three are null or empty does it start a RatingLoader on the pool, showing a
     * downloading message meanwhile. Otherwise it shows the stored rating, or hides the rating bar
     * when no rating is stored.
     */
    public final void loadInfo(ComicViewHolder holder, int position) {

        try {
            // Spaces become '+' for the search term, so "Big Comic 01" turns into "Big+Comic+01".
            String searchFileName = items.get(position).title.replace(" ", "+");
            String path = items.get(position).path;

            ComicPrefs prefs =  new ComicPrefs(holder.itemView.getContext(), "settings_comics");
            ComicInfo comicInfo = prefs.getComicInfo(path);
            String[] info = {comicInfo.titleInfo, comicInfo.rating, comicInfo.info};

            // The info button appears as soon as info text is stored, whether or not a download
            // follows.
            if (info[2] != null && !info[2].equals("")) holder.infoImage.setVisibility(View.VISIBLE);

            // The non-short-circuit & evaluates all three tests; the result is true only when
            // every field is missing.
            boolean download = (info[0] == null || info[0].equals("") ? true : false)
                               & (info[1] == null || info[1].equals("") ? true : false)
                               & (info[2] == null || info[2].equals("") ? true : false);

            if (download) {

                if (holder.littleTitle != null) holder.littleTitle.setText(holder.itemView.getContext().getString(R.string.info_download));

                tasks.add((new RatingLoader(holder.ratingBar, holder.littleTitle, holder.comicManga, holder.infoImage, prefs, path)).executeOnExecutor(executor, searchFileName));
            }
            else {

                if (info[1] != null && !info[1].equals("")) {

                    holder.ratingBar.setVisibility(View.VISIBLE);
                    // A stored rating that is not a number makes Float.valueOf throw, and the
                    // catch below reports it.
                    holder.ratingBar.setRating(Float.valueOf(info[1]));
                }
                else {

                    holder.ratingBar.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {

            ComicUtils.reportException(e);
        }
    }

    /**
     * Flips item.bookmarked and records it in two places: the bookmark list in settings_dir, and a
     * per-file boolean in settings_comics keyed by the sanitized file path plus _bookmark. Both
     * writes use commit, which writes to disk before returning, so the writes happen on the
     * calling thread.
     */
    public void toggleBookmark(int position, Context context) {

        ComicItem item = items.get(position);

        SharedPreferences.Editor settings = context.getSharedPreferences("settings_comics", Context.MODE_PRIVATE).edit();

        String path = items.get(position).file.toString();

        item.bookmarked = !item.bookmarked;

        ComicPrefs prefs = new ComicPrefs(context, "settings_dir");

        if (item.bookmarked) {

            // Finds the first empty bookmark slot, counting up from 0. With bookmark_0 and
            // bookmark_1 taken, the path goes to bookmark_2. The list stores item.path, while the
            // boolean key below uses item.file.
            int i = 0;
            while (!prefs.getBookmark(i).equals("")) i++;
            prefs.editor.putString("bookmark_" + i, item.path);
            prefs.editor.commit();
        }
        else {
            prefs.removeComic(item.path);
        }

        settings.putBoolean(ComicUtils.sanitizeFileName(path) + "_bookmark", item.bookmarked);
        settings.commit();

        items.set(position, item);

        notifyItemRangeChanged(position, 1);
    }

    /**
     * Sets a comic to read or to-read. If the item already has the target state, it only rebinds
     * the row. Otherwise it applies the state, rewrites positionText, rebinds the row, and saves
     * the new page with frame 0 while keeping the stored manga and regular values. With showUndo,
     * a snackbar offers to restore the state, color and position captured before the change.
     */
    public void markRead(final int position, final RecyclerView v, boolean read, boolean showUndo) {

        final Context context = v.getContext();

        final ComicItem item = items.get(position);

        final ComicPrefs prefs = new ComicPrefs(context, "settings_comics");

        final String path = items.get(position).file.toString();

        // Captured before any change, so the undo action can restore and re-save the old page,
        // frame and state.
        final ComicInfo comicInfo = prefs.getComicInfo(path);

        final int color = item.cardColor;

        final int maxPage = comicInfo.pageCount;

        String state = null;
        String action = null;
        int page = 0;

        final String pageString = context.getString(R.string.position);

        // Read moves to the last page, stored zero-based: with 24 pages the saved page is 23 and
        // the text reads 24/24. To-read saves page 0 and shows 1/24.
        if (read) {

            state = context.getString(R.string.txtRead);
            action = context.getString(R.string.mark_read);
            page = maxPage - 1;
        }
        else {

            state = context.getString(R.string.txtToRead);
            action = context.getString(R.string.mark_to_read);
            page = 0;
        }

        if (!item.readState.equals(state)) {

            if (showUndo) {

                Snackbar snackbar = Snackbar.make(v, action, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.undo, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        item.cardColor = color;
                        item.applyState(context, comicInfo.state);
                        item.readState = comicInfo.state;
                        item.positionText = pageString + " " + (comicInfo.page + 1) + "/" + maxPage;

                        items.set(position, item);

                        ComicsAdapter.this.notifyItemChanged(position);

                        //undo mark_read
                        prefs.saveComicInfo(path, comicInfo.page, maxPage, comicInfo.frame, comicInfo.state, comicInfo.manga, comicInfo.regular);
                    }
                });
                snackbar.show();
            }

            item.applyState(context, state);
            item.readState = state;

            if (page == 0) {

                item.positionText = pageString + " " + (page + 1) + "/" + maxPage;
            }
            else {

                item.positionText = pageString + " " + maxPage + "/" + maxPage;
            }

            items.set(position, item);

            notifyItemRangeChanged(position, 1);

            prefs.saveComicInfo(path, page, maxPage, 0, state, comicInfo.manga, comicInfo.regular);
        }
        else {

            notifyItemRangeChanged(position, 1);
        }
    }

    /**
     * Takes the row out at once and leaves a 3-second window to undo, the same length as the
     * snackbar. If the window passes without undo, a Timer thread runs deleteCache on the item's
     * folderPath and the handler calls callback.finishRemoval. Undo puts the item back at its old
     * position and restores the stored removed-entries list. beginRemoval is called first, and
     * finishRemoval follows from whichever of the two paths runs.
     */
    public void removeItem(final int position, final RecyclerView v, final ItemRemovalCallback callback) {

        final ComicItem item = items.get(position);

        final ComicPrefs prefs = new ComicPrefs(v.getContext(), "settings_dir");
        // Snapshot taken before this item is added below, so undo can write the list back as it
        // was.
        final ArrayList<String> removedEntries = prefs.getRemovedEntries();

        // A Handler made with no argument posts to the looper of the thread that calls removeItem,
        // so finishRemoval runs on that thread; the Timer instead runs deleteCache on its own
        // background thread.
        final Handler handler = new Handler();

        final Timer timer = new Timer();

        callback.beginRemoval();

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                deleteCache(item.folderPath, v.getContext());
                // Cancelling after the single run ends the Timer's thread.
                timer.cancel();
            }
        };

        Snackbar snackbar = Snackbar.make(v, v.getContext().getString(R.string.removed), 3000);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                items.add(position, item);
                notifyItemRangeInserted(position, 1);
                v.scrollToPosition(position);
                removedItems.remove(item);

                // Empty the stored list, then write back the entries saved before removal
                while (!prefs.prefs.getString(Integer.toString(0), "").equals("")) {
                    prefs.removeAt(0);
                }

                for (String entry : removedEntries) {
                    prefs.addRemovedEntry(entry);
                }

                // Pressing undo inside the window stops deleteCache from ever running for this
                // item, and the delayed finishRemoval below.
                timer.cancel();
                handler.removeCallbacksAndMessages(null);

                callback.finishRemoval();
            }
        });
        snackbar.show();

        // The item leaves the list now; only the clearing of its cached files and preferences
        // waits for the delay.
        items.remove(position);
        notifyDataSetChanged();

        removedItems.add(item);

        prefs.addRemovedEntry(item.folderPath);

        timer.schedule(timerTask, 3000);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                callback.finishRemoval();
            }
        }, 3000);
    }

    /**
     * Reloads only the manga and regular labels from the stored comic info and rebinds that row;
     * the item's other fields keep their values.
     */
    public void refreshItem(int position, RecyclerView v) {

        Context context = v.getContext();

        ComicItem item = items.get(position);

        ComicPrefs prefs = new ComicPrefs(context, "settings_comics");

        String path = items.get(position).file.toString();

        ComicInfo comicInfo = prefs.getComicInfo(path);

        item.mangaText = comicInfo.manga;
        item.regularText = comicInfo.regular;

        items.set(position, item);

        notifyItemRangeChanged(position, 1);
    }

    /**
     * Removes the fifteen per-comic keys kept in settings_comics for file c, then takes its path
     * out of the settings_dir data through removeComic. The key is the sanitized path, sanitized
     * once more at the key line.
     */
    public final void clearComicPreferences(File c, Context context) {

        String fileName = ComicUtils.sanitizeFileName(c.toString());

        SharedPreferences.Editor settings = context.getSharedPreferences("settings_comics", Context.MODE_PRIVATE).edit();

        String key = ComicUtils.sanitizeFileName(fileName);
        settings.remove(key + "_page");
        settings.remove(key + "_maxPage");
        settings.remove(key + "_frame");
        settings.remove(key + "_state");
        settings.remove(key + "_manga");
        settings.remove(key + "_doublePages");
        settings.remove(key + "_regular");
        settings.remove(key + "_title_info");
        settings.remove(key + "_rating");
        settings.remove(key + "_info");
        settings.remove(key + "_clean");
        settings.remove(key + "_bookmark");
        settings.remove(key + "_reversed");
        settings.remove(key + "_pages");
        settings.remove(key + "_pages_split");

        settings.commit();

        new ComicPrefs(context, "settings_dir").removeComic(c.toString());
    }

    /**
     * Clears cached data for a removed entry in three independent checks. For a folder, the cached
     * cover and preferences of each comic file in it are cleared. For the mirror folder under
     * external storage /CTrim, the comic preferences are cleared and the plain files deleted. For
     * a single comic file, its own cover and preferences are cleared. Any exception is logged
     * under the swapCache tag and skips the remaining steps.
     */
    public void deleteCache(String path, Context context) {

        try {

            File folder = new File(path);
            // The mirror path is the external storage root plus /CTrim plus the full original
            // path; for /sdcard/Comics/X it becomes the root followed by /CTrim/sdcard/Comics/X.
            File dirCleanMode = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim" + folder);
            // Cached covers sit directly in the app's data directory.
            String cacheDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;

            if (folder.isDirectory() && folder.exists()) {

                Collection<File> files = ComicUtils.listComicFiles(folder.toString());

                if (files != null) {

                    for (File c : files) {

                        if (ComicUtils.isComicFile(c)) {

                            // A cover's cache name is the sanitized hash of the comic file's path
                            // with a .jpg extension.
                            String fileName = ComicUtils.sanitizeFileName(HashUtil.hash(c.toString()));
                            File file = new File(cacheDir + "/" + fileName + ".jpg");

                            if (file.exists()) file.delete();

                            clearComicPreferences(c, context);
                        }
                    }
                }
            }

            if (dirCleanMode.isDirectory() && dirCleanMode.exists()) {

                Collection<File> files = ComicUtils.listComicFiles(dirCleanMode.toString());

                if (files != null) {

                    for (File c : files) {

                        if (ComicUtils.isComicFile(c)) {

                            clearComicPreferences(c, context);
                        }
                    }
                }

                File[] dirFiles = dirCleanMode.listFiles();

                for (File dirFile : dirFiles) {

                    // Only files are deleted; subfolders of the mirror folder stay.
                    if (!dirFile.isDirectory()) dirFile.delete();
                }

            }

            if (!folder.isDirectory() && ComicUtils.isComicFile(folder)) {

                String fileName = ComicUtils.sanitizeFileName(HashUtil.hash(folder.toString()));
                File file = new File(cacheDir + "/" + fileName + ".jpg");

                if (file.exists()) file.delete();

                clearComicPreferences(folder, context);
            }

        }
        catch (Exception e) {

            ComicUtils.logError("swapCache", e);
        }
    }

    /**
     * Asks each tracked loader that is not yet cancelled to stop, interrupting it if it is
     * running; a cancelled AsyncTask calls onCancelled instead of onPostExecute. Tasks stay in the
     * list until onBindViewHolder prunes the finished ones.
     */
    public void cancelAllTasks() {

        try {

            for (AsyncTask task : tasks) {

                if (!task.isCancelled()) task.cancel(true);
            }
        }
        catch (Exception e) {

            ComicUtils.logError("cancelAllTasks", e);
        }
    }
}
