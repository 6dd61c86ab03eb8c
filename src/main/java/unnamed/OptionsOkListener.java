package unnamed;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.android.comictrim.ImmActivity;

/**
 * Applies the comic options dialog: scan mode, manga mode and double pages. When any of them
 * changed, the scans are dropped, the options saved with the comic and the current page rescanned.
 */
public class OptionsOkListener implements DialogInterface.OnClickListener {
    private final ImmActivity activity;
    private final RadioGroup modeGroup;
    private final RadioGroup mangaGroup;
    private final CheckBox doublePagesBox;
    private final int oldScanMode;
    private final int oldMangaMode;
    private final boolean oldDoublePages;

    public OptionsOkListener(ImmActivity activity, RadioGroup modeGroup, RadioGroup mangaGroup, CheckBox doublePagesBox,
                             int oldScanMode, int oldMangaMode, boolean oldDoublePages) {
        this.activity = activity;
        this.modeGroup = modeGroup;
        this.mangaGroup = mangaGroup;
        this.doublePagesBox = doublePagesBox;
        this.oldScanMode = oldScanMode;
        this.oldMangaMode = oldMangaMode;
        this.oldDoublePages = oldDoublePages;
    }

    // index of the checked button in its group
    private static int checkedIndex(RadioGroup group) {
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.scanMode = checkedIndex(modeGroup);
        activity.mangaMode = checkedIndex(mangaGroup);
        activity.doublePages = doublePagesBox.isChecked();
        if (activity.scanMode != oldScanMode || activity.mangaMode != oldMangaMode
                || activity.doublePages != oldDoublePages) {
            // as loadPreferences: manga and 4-Koma modes force the second scan pass on
            activity.autoRescan = activity.mangaMode > 0
                    || PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefAutoReScan", false);
            // resetPages turns full-page mode off; the frames button still shows it, so it is kept
            boolean fullPage = activity.fullPageMode;
            activity.resetPages();
            activity.fullPageMode = fullPage;
            activity.savePref();
            activity.currentFrame = -1;
            activity.loadPage(activity.currentPage);
            activity.showProgress();
        }
    }
}
