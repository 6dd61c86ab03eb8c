/*
 * Builds small comic fixtures for tests. The png method renders page images with Android Bitmap.
 * The zip, rar and folder methods write those bytes to disk, and pdf draws matching vector pages.
 * The packers take parallel arrays, where names[i] pairs with data[i], so data needs at least
 * names.length entries. Each writer closes its stream before returning, so the fixture is complete
 * when a test opens it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test comics written on the fly (Robolectric with native graphics): pictures, CBZ, RAR 4, PDF, folder. */
public class TestComics {

    /** A PNG page of one colour with a black square in the top-left quarter. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel gets the background colour first, and the square is painted over it
        // afterwards.
        bitmap.eraseColor(color);
        // The square runs from one eighth to one quarter of each side, end exclusive. For an 80x80
        // page, x and y run from 10 to 19.
        for (int y = height / 8; y < height / 4; y++) {
            for (int x = width / 8; x < width / 4; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so tests can compare exact pixel colours after decoding.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static File zip(File file, String[] names, byte[]... data) throws IOException {
        // Closing the stream writes the zip's central directory, so the file is only readable
        // after this block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(data[i]);
            }
        }
        return file;
    }

    /** A RAR 4 archive holding the files stored (method 0x30). */
    public static File rar(File file, String[] names, byte[]... data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
            // The archive header body is 11 bytes, and its size field 13 adds the 2-byte CRC that
            // rarBlock prepends.
            out.write(rarBlock(ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0)));
            for (int i = 0; i < names.length; i++) {
                byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                // The file header body is 30 bytes plus the name, and the size field 32 + name
                // length adds the CRC. Packed and unpacked sizes are both data.length because the
                // bytes follow uncompressed.
                out.write(rarBlock(ByteBuffer.allocate(30 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length))
                        .putInt(data[i].length).putInt(data[i].length).put((byte) 0).putInt((int) crc.getValue())
                        .putInt(0x00210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20)
                        .put(name)));
                out.write(data[i]);
            }
            // The end block body is 5 bytes, so its size field is 7.
            out.write(rarBlock(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x7B).putShort((short) 0x4000).putShort((short) 7)));
        }
        return file;
    }

    // the header CRC (low 16 bits of the CRC-32 of the rest) before the rest
    private static byte[] rarBlock(ByteBuffer rest) {
        CRC32 crc = new CRC32();
        // Hashing the whole backing array is correct only because every caller allocates the
        // buffer at its exact length and fills it. The short cast keeps the low 16 bits.
        crc.update(rest.array());
        return ByteBuffer.allocate(rest.capacity() + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) crc.getValue()).put(rest.array()).array();
    }

    /** A PDF of pages of width x height points, each with the black square that png draws. */
    public static File pdf(File file, int pages, float width, float height) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(0f, 0f, 0f);
                    // PDF y counts up from the bottom. With height 800 the square spans y 600 to
                    // 700, which is 100 to 200 from the top, where png puts it.
                    content.addRect(width / 8, height * 3 / 4, width / 8, height / 8);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    public static File folder(File dir, String[] names, byte[]... data) throws IOException {
        // The mkdirs result is ignored. If the directory can't be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                out.write(data[i]);
            }
        }
        return dir;
    }
}
