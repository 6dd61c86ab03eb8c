package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks a comic up on the comic-info server. The search term is the comic's title with spaces
 * as +. The server answers GET &lt;server&gt;/search?q=term with one line "title TAB rating TAB info"
 * (HTTP 200) or 404 when it knows no such comic. A found comic's title, rating and info are shown
 * in the row and stored under the comic's key; with no answer the row gets its path back and
 * nothing is stored.
 */
public class RatingLoader extends AsyncTask<String, Void, String[]> {

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765";

    private RatingBar ratingBar;
    private TextView littleTitle;
    private ImageView infoImage;
    private ComicPrefs prefs;
    private String path;

    public RatingLoader(RatingBar ratingBar, TextView littleTitle, TextView comicManga, ImageView infoImage, ComicPrefs prefs, String path) {
        this.ratingBar = ratingBar;
        this.littleTitle = littleTitle;
        this.infoImage = infoImage;
        this.prefs = prefs;
        this.path = path;
    }

    @Override
    protected String[] doInBackground(String... params) {

        HttpURLConnection connection = null;
        try {
            String server = PreferenceManager.getDefaultSharedPreferences(ratingBar.getContext()).getString("pref_info_server", DEFAULT_SERVER);
            // The + of the term already stand for spaces; everything else is encoded.
            String term = URLEncoder.encode(params[0], "UTF-8").replace("%2B", "+");

            connection = (HttpURLConnection) new URL(server + "/search?q=" + term).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            String[] answer = body.toString("UTF-8").trim().split("\t", 3);
            if (answer.length < 3) return null;
            // A rating that is no number counts as no answer.
            Float.parseFloat(answer[1]);
            return answer;
        }
        catch (Exception e) {
            ComicUtils.logError("RatingLoader", e);
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String[] answer) {

        if (answer == null) {
            if (littleTitle != null) littleTitle.setText(path);
            ratingBar.setVisibility(View.GONE);
            return;
        }

        ratingBar.setVisibility(View.VISIBLE);
        ratingBar.setRating(Float.parseFloat(answer[1]));
        if (littleTitle != null) littleTitle.setText(answer[0]);
        if (infoImage != null && !answer[2].equals("")) infoImage.setVisibility(View.VISIBLE);

        String key = ComicUtils.sanitizeFileName(path);
        prefs.editor.putString(key + "_title_info", answer[0]);
        prefs.editor.putString(key + "_rating", answer[1]);
        prefs.editor.putString(key + "_info", answer[2]);
        prefs.editor.commit();
    }
}
