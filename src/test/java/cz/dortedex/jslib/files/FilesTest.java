/*
 * Checks the file helpers against real files in Robolectric's external storage folder. It covers
 * ImageThum's scaling and caching, FileSorter's three comparators, FileUtils' size text and
 * extension parsing, and its recursive file count.
 */
package cz.dortedex.jslib.files;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void imageThumMakesAQuarterSizeThumbnailOfARealImage() throws Exception {
        File png = new File(root, "photo.PNG");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageThum thum = new ImageThum(100, 50);
        Bitmap bitmap = thum.getImage(png.getPath());
        // The 400 by 200 image is scaled to fit 100 by 50: a quarter of each side, keeping the 2:1
        // ratio.
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        // A second request for the same path returns the same Bitmap object, so results are cached
        // by path.
        assertSame(bitmap, thum.getImage(png.getPath()));
        File empty = new File(root, "empty.png");
        empty.createNewFile();
        // A zero-byte file decodes to nothing and gives null.
        assertNull(thum.getImage(empty.getPath()));
        // notes.txt is never created, and that path also gives null.
        assertNull(thum.getImage(new File(root, "notes.txt").getPath()));
    }

    private static List<String> sorted(java.util.Comparator<FileData> order, List<FileData> list) {
        // Sorts the caller's list in place, so each later call starts from the order the previous
        // call left.
        Collections.sort(list, order);
        List<String> names = new ArrayList<>();
        for (FileData f : list) names.add(f.getName());
        return names;
    }

    @Test
    public void fileSorterOrdersAscending() {
        List<FileData> list = new ArrayList<>(Arrays.asList(
                new FileData("b.txt", "/b.txt", 3L, 10L, 2),
                new FileData("A.txt", "/A.txt", 1L, 30L, 2),
                new FileData("c.txt", "/c.txt", 2L, 20L, 2)));
        // Names compare ignoring case, so A.txt comes first.
        assertEquals("[A.txt, b.txt, c.txt]", sorted(new FileSorter.OrderByName(), list).toString());
        // OrderByDate follows the fourth constructor value (10, 20, 30), and OrderBySize the third
        // (1, 2, 3).
        assertEquals("[b.txt, c.txt, A.txt]", sorted(new FileSorter.OrderByDate(), list).toString());
        assertEquals("[A.txt, c.txt, b.txt]", sorted(new FileSorter.OrderBySize(), list).toString());
    }

    @Test
    public void readableSizesAndExtensions() {
        assertEquals("0 B", FileUtils.readableFileSize(0, false));
        assertEquals("1023 B", FileUtils.readableFileSize(1023, false));
        // Binary units step at 1024. 1572864 is exactly 1.5 times 1048576, and 1048575, one byte
        // short of a MB, still prints as "1 MB".
        assertEquals("1 KB", FileUtils.readableFileSize(1024, false));
        assertEquals("1.5 MB", FileUtils.readableFileSize(1572864L, false));
        assertEquals("1 MB", FileUtils.readableFileSize(1048575L, false));
        // With true the base is 1000 and the unit is written "kB".
        assertEquals("1 kB", FileUtils.readableFileSize(1000, true));
        assertEquals("1.5 MB", FileUtils.readableFileSize(1500000L, true));
        // The extension is lower-cased and taken after the last dot. A name with no dot, or with
        // only a leading dot, gives "".
        assertEquals("pdf", FileUtils.extensionFromName("Report.PDF"));
        assertEquals("gz", FileUtils.extensionFromName("a.tar.gz"));
        assertEquals("", FileUtils.extensionFromName("README"));
        assertEquals("", FileUtils.extensionFromName(".bashrc"));
    }

    @Test
    public void getFilesCntCountsFilesOfANestedTree() throws Exception {
        File tree = new File(root, "tree");
        new File(tree, "a/b/c").mkdirs();
        for (String f : new String[] {"x.txt", "a/y.txt", "a/b/w.txt", "a/b/c/z.txt"}) new File(tree, f).createNewFile();
        new File(tree, "empty").mkdirs();
        // Only plain files count, at any depth: 4 here, while folders, including the empty one,
        // add nothing. A path to a single file counts 1.
        assertEquals(4, FileUtils.getFilesCnt(tree));
        assertEquals(1, FileUtils.getFilesCnt(new File(tree, "x.txt")));
        assertEquals(0, FileUtils.getFilesCnt(new File(tree, "empty")));
    }
}
