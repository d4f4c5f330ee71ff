/*
 * The rules MainActivity's jobs rest on: sheet XML, the copy limit, image scaling, cleanup and
 * text fitting.
 */
package top.dorridor.mhat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File image(int width, int height, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    @Test
    public void sheetXmlColumnsEscapingAndNumbers() {
        List<Object> wide = new ArrayList<>(Collections.nCopies(27, (Object) "x"));
        wide.add(7);
        String xml = MainActivity.buildSheetXml(Arrays.asList(Arrays.asList("a"), wide));
        assertTrue(xml.contains("<row r=\"2\"><c r=\"A2\" t=\"inlineStr\">"));
        assertTrue(xml.contains("<c r=\"Z2\" t=\"inlineStr\">"));
        assertTrue(xml.contains("<c r=\"AA2\" t=\"inlineStr\">"));
        assertTrue(xml.contains("<c r=\"AB2\"><v>7</v></c>"));

        String text = MainActivity.buildSheetXml(Collections.singletonList(
                Arrays.asList("<a & \"b\">", "t\tn\nbell\u0007 \ud83d\ude00 lone\ud83d end\uffff", null, 12.5)));
        assertTrue(text.contains("<t xml:space=\"preserve\">&lt;a &amp; &quot;b&quot;&gt;</t>"));
        assertTrue(text.contains("<t xml:space=\"preserve\">t\tn\nbell \ud83d\ude00 lone end</t>"));
        assertTrue(text.contains("<c r=\"C1\" t=\"inlineStr\"><is><t xml:space=\"preserve\"></t></is></c>"));
        assertTrue(text.contains("<c r=\"D1\"><v>12.5</v></c>"));
    }

    @Test
    public void copyStreamLimitedAcceptsExactlyTheLimit() throws Exception {
        File file = folder.newFile();
        MainActivity.copyStreamLimited(new ByteArrayInputStream(new byte[100]), file, 100);
        assertEquals(100, file.length());
        try {
            MainActivity.copyStreamLimited(new ByteArrayInputStream(new byte[101]), file, 100);
            fail();
        } catch (Exception e) {
            assertEquals("File too large", e.getMessage());
        }
        assertFalse(file.exists());
    }

    @Test
    public void decodeScaleAndSaveRotatesScalesAndFlattens() throws Exception {
        File rotated = image(200, 100, Color.GREEN, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(rotated.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        File out = new File(folder.getRoot(), "dir/out.jpg");
        assertTrue(MainActivity.decodeScaleAndSave(null, rotated, out, 1000));
        Bitmap upright = BitmapFactory.decodeFile(out.getPath());
        assertArrayEquals(new int[]{100, 200}, new int[]{upright.getWidth(), upright.getHeight()});

        assertTrue(MainActivity.decodeScaleAndSave(null, image(4000, 3000, Color.BLUE, Bitmap.CompressFormat.JPEG), out, 700));
        Bitmap scaled = BitmapFactory.decodeFile(out.getPath());
        assertArrayEquals(new int[]{700, 525}, new int[]{scaled.getWidth(), scaled.getHeight()});

        assertTrue(MainActivity.decodeScaleAndSave(null, image(10, 10, Color.TRANSPARENT, Bitmap.CompressFormat.PNG), out, 700));
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(out.getPath()).getPixel(5, 5) | 0x0F0F0F);

        File text = folder.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        assertFalse(MainActivity.decodeScaleAndSave(null, text, out, 700));
    }

    @Test
    public void deleteOldFilesKeepsTheNewest() throws Exception {
        File dir = folder.getRoot();
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(dir, "mhat-export-" + i);
            files[i].createNewFile();
            files[i].setLastModified(1_000_000L * (i + 1));
        }
        File other = folder.newFile("other");
        MainActivity.deleteOldFiles(dir, "mhat-export-", 2);
        assertFalse(files[0].exists() || files[1].exists());
        assertTrue(files[2].exists() && files[3].exists() && other.exists());
    }

    @Test
    public void fitTextPaintShrinksUntilItFits() {
        assertEquals(44f, MainActivity.fitTextPaint("Total", 44f, Color.WHITE, 1000f).getTextSize(), 0f);
        float size = MainActivity.fitTextPaint("Grand total due", 44f, Color.WHITE, 200f).getTextSize();
        assertTrue(size < 44f && size > 20f);
        assertTrue(MainActivity.fitTextPaint("Grand total due", size, Color.WHITE, 200f).measureText("Grand total due") <= 200f);
        assertEquals(20f, MainActivity.fitTextPaint("a very long label that never fits in the box", 44f, Color.WHITE, 50f).getTextSize(), 0f);
    }
}
