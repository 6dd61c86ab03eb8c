/*
 * Loads one list row's cover off the UI thread and sets it on the row's ImageView. If the cover
 * file for the path is already in the app data folder, it is decoded. Otherwise the first page is
 * rendered, saved there and returned. A failure, a cancellation or a folder without comics gives
 * null, and the ImageView is then left as it was.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Loads a row's cover: the first-page thumbnail saved in the data folder, or else the first page
 * rendered and saved there as the thumbnail. A folder shows the cover of its first comic.
 */
public class CoverLoader extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;
    private final Context context;

    public CoverLoader(ImageView imageView) {
        this.imageView = imageView;
        this.context = imageView.getContext().getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        try {
            File comic = new File(paths[0]);
            // A picture folder is a comic in its own right and is rendered directly. Any other
            // folder stands in for its first comic and returns null when it has none.
            if (comic.isDirectory() && !ComicUtils.isPictureFolder(comic)) {
                comic = ComicUtils.getFirstComic(comic);
            }
            if (comic == null || isCancelled()) {
                return null;
            }
            String dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            // The name is the MD5 of the comic's path, so a folder row and its first comic share
            // one cover file.
            File cover = new File(dataDir + "/" + ComicUtils.sanitizeFileName(HashUtil.hash(comic.toString())) + ".jpg");
            if (cover.exists()) {
                return BitmapFactory.decodeFile(cover.toString());
            }
            // the same thumbnail the reader saves on opening (ImmActivity.savePageOne)
            PageRenderer renderer = new PageRenderer(context, comic.toString(), 300, 450);
            Bitmap page;
            try {
                // The renderer only shrinks pages to fit 300x450, and this call then stretches to
                // exactly 300x450. For example, a 600x800 page becomes 300x400 and then 300x450.
                page = Bitmap.createScaledBitmap(renderer.renderPage(0, context), 300, 450, false);
            }
            finally {
                renderer.close();
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(cover));
            page.compress(Bitmap.CompressFormat.WEBP, 75, out);
            out.close();
            return page;
        }
        catch (Exception e) {
            ComicUtils.logError("CoverLoader", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap cover) {
        if (cover != null) imageView.setImageBitmap(cover);
    }
}
