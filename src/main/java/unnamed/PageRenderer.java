/*
 * Opens one comic and serves its pages by index. The constructor detects the kind of comic, sets
 * mode and builds the page list: sorted picture entries or files, or, for a PDF, the document
 * itself. Every later method switches on mode. renderPage measures a page, decodes it with
 * power-of-two subsampling and scales it exactly to the size fit computes, while extractPage
 * copies a page's bytes unchanged. Page access is synchronized so that only one thread uses the
 * open archive at a time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a comic (CBZ/ZIP, CBR/RAR, PDF or a folder of pictures) and renders its pages fitted into
 * width x height times the quality factor of its kind. Pages are the picture entries in name order.
 */
public class PageRenderer {

    // The quality factor of each kind, set by the reader: 1.0, or 1.2 in high quality.
    public static class Quality {
        /**
         * fit multiplies the target box by this factor: with a width of 1000 and a factor of 1.2,
         * pages fit into 1200.
         */
        public float factor = 1.0F;
    }

    /**
     * Each renderer has its own four factors, and factor() reads only the one matching mode.
     */
    public final Quality zipQuality = new Quality();
    public final Quality rarQuality = new Quality();
    public final Quality pdfQuality = new Quality();
    public final Quality folderQuality = new Quality();
    // 0 ZIP, 1 RAR, 2 PDF, 3 folder
    public int mode;
    /**
     * The target box before the quality factor is applied.
     */
    private final int width;
    private final int height;
    /**
     * Only the fields for the detected kind are filled; the others stay null or empty.
     */
    private ZipFile zip;
    private final List<ZipEntry> zipEntries = new ArrayList<>();
    private Archive rar;
    private final List<FileHeader> rarEntries = new ArrayList<>();
    private PDDocument pdf;
    private PDFRenderer pdfRenderer;
    private final List<File> files = new ArrayList<>();

    public PageRenderer(Context context, String path, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        File file = new File(path);
        // A folder is checked first, so a directory is never tested as an archive.
        if (file.isDirectory()) {
            mode = 3;
            // listFiles gives null for an unreadable folder, which then has zero pages instead of
            // throwing.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile() && ComicUtils.isPicture(child.getName())) {
                        files.add(child);
                    }
                }
            }
            // The sort compares whole names as text, so "p10.jpg" comes before "p2.jpg".
            // Subfolders and non-pictures are skipped.
            Collections.sort(files);
        } else if (ComicUtils.isZipArchive(file)) {
            mode = 0;
            zip = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Pictures inside subfolders count, and because the full entry name is sorted, the
                // folder prefix orders them.
                if (!entry.isDirectory() && ComicUtils.isPicture(entry.getName())) {
                    zipEntries.add(entry);
                }
            }
            Collections.sort(zipEntries, new Comparator<ZipEntry>() {
                @Override
                public int compare(ZipEntry a, ZipEntry b) {
                    return a.getName().compareTo(b.getName());
                }
            });
        } else if (ComicUtils.isRarArchive(file)) {
            mode = 1;
            try {
                // junrar failures are wrapped so that callers only need to handle IOException.
                rar = new Archive(file);
            } catch (Exception e) {
                throw new IOException(e);
            }
            for (FileHeader header : rar.getFileHeaders()) {
                if (!header.isDirectory() && ComicUtils.isPicture(header.getFileName())) {
                    rarEntries.add(header);
                }
            }
            Collections.sort(rarEntries, new Comparator<FileHeader>() {
                @Override
                public int compare(FileHeader a, FileHeader b) {
                    return a.getFileName().compareTo(b.getFileName());
                }
            });
        } else if (ComicUtils.isPdfArchive(file)) {
            mode = 2;
            // PDFBox on Android needs its resources set up from a Context before loading a
            // document.
            PDFBoxResourceLoader.init(context);
            pdf = PDDocument.load(file);
            pdfRenderer = new PDFRenderer(pdf);
        } else {
            // Any other file fails here, so a renderer that was built always has one open source.
            throw new IOException("Not a comic: " + path);
        }
    }

    public int getPageCount() {
        switch (mode) {
            case 0:
                return zipEntries.size();
            case 1:
                return rarEntries.size();
            case 2:
                return pdf.getNumberOfPages();
            default:
                return files.size();
        }
    }

    /**
     * ZIP's factor also serves any mode outside 1 to 3.
     */
    private float factor() {
        switch (mode) {
            case 1:
                return rarQuality.factor;
            case 2:
                return pdfQuality.factor;
            case 3:
                return folderQuality.factor;
            default:
                return zipQuality.factor;
        }
    }

    // Pictures are only shrunk to fit; PDF pages, which have no pixel size, are scaled to fit.
    private Point fit(float sourceWidth, float sourceHeight, boolean enlarge) {
        // The smaller ratio makes both sides fit. For a box of 1000x1000 at factor 1.2, a
        // 3000x2000 page gets min(0.4, 0.6) = 0.4, giving 1200x800.
        float scale = Math.min(width * factor() / sourceWidth, height * factor() / sourceHeight);
        if (!enlarge) {
            // A 600x400 picture would scale by 2 but is held at 1, so it stays 600x400.
            scale = Math.min(scale, 1.0F);
        }
        // Each side is kept at least one pixel, even for a very thin picture that would otherwise
        // round to zero.
        return new Point(Math.max(1, Math.round(sourceWidth * scale)), Math.max(1, Math.round(sourceHeight * scale)));
    }

    /** The page fitted as getPageSize says, or null when the page can't be read or decoded. */
    public synchronized Bitmap renderPage(int page, Context context) throws IOException {
        try {
            Point size;
            Bitmap bitmap;
            if (mode == 2) {
                size = getPageSize(page, context);
                // A PDF has no pixel size, so the render scale is the target width over the page
                // width in points. For a 612x792 page in a 1000x1000 box, the scale is 1000/792,
                // about 1.263, giving 773x1000.
                bitmap = pdfRenderer.renderImage(page, size.x / pdfWidth(pdf.getPage(page)), ImageType.RGB);
            } else {
                byte[] bytes = readPage(page);
                Point source = bounds(bytes);
                size = fit(source.x, source.y, false);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The loop keeps halving only while both sides stay at least the target, so the
                // decoded picture is never smaller than needed. For 4000x3000 fitted to 1000x750,
                // the sample size goes 2, then 4, and stops at 8 (500 < 1000), decoding straight
                // to 1000x750.
                while (source.x / (options.inSampleSize * 2) >= size.x && source.y / (options.inSampleSize * 2) >= size.y) {
                    options.inSampleSize *= 2;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // This gives null for bytes that are not a picture; the getWidth call below then
                // throws, and the method returns null.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            // Subsampling and PDF rendering can miss the target by a few pixels, so any mismatch
            // is fixed by a filtered scale to exactly size.
            if (bitmap.getWidth() != size.x || bitmap.getHeight() != size.y) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
                // createScaledBitmap can return its input, so the original is recycled only when a
                // new bitmap was made.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (Exception e) {
            ComicUtils.logError("renderPage", e);
            return null;
        }
    }

    /**
     * PDF pages are scaled up or down to fill the box, while pictures are only shrunk. For a
     * picture, the whole page is read just to get its header size.
     */
    public synchronized Point getPageSize(int page, Context context) throws IOException {
        if (mode == 2) {
            PDPage pdfPage = pdf.getPage(page);
            return fit(pdfWidth(pdfPage), pdfHeight(pdfPage), true);
        }
        Point size = bounds(readPage(page));
        // BitmapFactory reports -1 when it cannot read a header, so a page that is not a picture
        // fails here instead of reaching fit.
        if (size.x <= 0 || size.y <= 0) {
            throw new IOException("Not a picture: page " + page);
        }
        return fit(size.x, size.y, false);
    }

    // the picture's size, read from its header
    private static Point bounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated, and outWidth and outHeight are filled
        // in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return new Point(options.outWidth, options.outHeight);
    }

    private static boolean turned(PDPage page) {
        // A rotation of 90 or 270 degrees swaps width and height; 0 and 180 keep them.
        return page.getRotation() % 180 != 0;
    }

    private static float pdfWidth(PDPage page) {
        return turned(page) ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
    }

    private static float pdfHeight(PDPage page) {
        return turned(page) ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
    }

    // the page's own bytes, as stored
    private byte[] readPage(int page) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // junrar extracts a RAR page straight into memory. ZIP entries and folder files are
        // streamed in 8 KB chunks, and in both cases the whole page is held in memory.
        if (mode == 1) {
            try {
                rar.extractFile(rarEntries.get(page), out);
            } catch (Exception e) {
                throw new IOException(e);
            }
            return out.toByteArray();
        }
        InputStream in = mode == 0 ? zip.getInputStream(zipEntries.get(page)) : new FileInputStream(files.get(page));
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing in finally releases the entry or file stream even when a read fails.
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Writes the page's own bytes into dir under its zero-padded index and its own extension, so
     * the names keep page order. A PDF page has no picture of its own to write.
     */
    public synchronized File extractPage(int page, File dir) throws IOException {
        // An entry name may include folder parts, but only its extension is kept.
        String name = mode == 0 ? zipEntries.get(page).getName()
                : mode == 1 ? rarEntries.get(page).getFileName() : files.get(page).getName();
        // Page 7 stored as "ch1/p.jpg" becomes "00007.jpg". Five digits keep text order equal to
        // page order up to 99999 pages.
        File file = new File(dir, String.format("%05d", page) + name.substring(name.lastIndexOf('.')));
        // An existing file with the same name in dir is overwritten.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(readPage(page));
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Synchronized, so this waits for a render in progress. Only one of the three handles is ever
     * open.
     */
    public synchronized void close() {
        try {
            if (zip != null) {
                zip.close();
            }
            if (rar != null) {
                rar.close();
            }
            if (pdf != null) {
                pdf.close();
            }
        } catch (IOException e) {
            ComicUtils.logError("PageRenderer.close", e);
        }
    }
}
