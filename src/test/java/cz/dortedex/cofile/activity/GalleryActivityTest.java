/*
 * Checks the image gallery: which files of a folder it pages through, in what order, how SVG pages
 * are drawn, and the rename, delete, wallpaper, share and open actions. Two test-side classes let
 * this run on the JVM: the Wallpaper shadow records the bitmap set, and NsSaxFactory is installed
 * as the SAX factory for the whole class so SVG parsing sees element names. gallery builds the
 * activity from a file path plus sort key and direction extras, order reads the pager adapter's
 * file names, and answer fills in and confirms the newest dialog. Wallpaper.set is static and
 * never reset between tests; the SVG wallpaper test assigns it itself before acting.
 */
package cz.dortedex.cofile.activity;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;
import cz.dortedex.cofile.adapters.GalleryAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the Wallpaper shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryActivityTest.Wallpaper.class)
public class GalleryActivityTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names an API 36 class and fails to load on
     * sdk 35; this one records the bitmap set.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * The last bitmap passed to setBitmap; static, because Robolectric creates shadow
         * instances itself and tests read the value without holding one.
         */
        static Bitmap set;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            set = bitmap;
        }
    }

    /**
     * AndroidSVG reads element names as SAX local names, which Android's parser reports; the JVM's
     * default SAX parser reports them only when namespace-aware.
     */
    public static class NsSaxFactory extends SAXParserFactory {
        /**
         * The delegate comes from newDefaultInstance rather than newInstance, which would read the
         * system property again and return this class.
         */
        private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

        public NsSaxFactory() {
            // Set once, so every parser made here is namespace-aware and reports local names.
            jdk.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            // Parsers come from the delegate, and feature calls go to it too, so features a caller
            // sets apply to the parsers made afterwards.
            return jdk.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jdk.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jdk.getFeature(name);
        }
    }

    @BeforeClass
    public static void namespaceAwareSax() {
        // SAXParserFactory.newInstance reads this property, so it must be set before any SVG is
        // parsed; for that lookup the class is public with a public no-argument constructor.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NsSaxFactory.class.getName());
    }

    @AfterClass
    public static void defaultSax() {
        // Cleared after the class, so other test classes get the JVM default again.
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    /**
     * A 10 by 10 red square, a small valid SVG used as image content.
     */
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">"
            + "<rect width=\"10\" height=\"10\" fill=\"red\"/></svg>";

    private static String text(GalleryActivity g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    private static List<String> order(GalleryActivity g) {
        // The pager's adapter lists the files in gallery order, independent of which pages exist
        // as views.
        GalleryAdapter adapter = (GalleryAdapter) ((ViewPager) g.findViewById(R.id.pagerGallery)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getFile(i).getName());
        return names;
    }

    private static GalleryActivity gallery(File file, int sortBy, boolean asc) {
        // sort_type true means ascending, as the order test shows.
        return Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("param_file", file.getPath())
                .putExtra("sort_by", sortBy).putExtra("sort_type", asc)).setup().get();
    }

    private static void answer(String name) {
        // With null only the positive button is pressed, as for the delete prompt; otherwise the
        // dialog's view is the EditText and gets the new name first.
        if (name != null) {
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void imageTappedInLocalListPagesThroughTheFolder() throws Exception {
        File dir = Jobs.dir("DCIM", "Gal");
        // Three images in three formats plus a text file that must not be paged.
        Jobs.file(dir, "b.jpg", "bb");
        Jobs.file(dir, "a.png", "a");
        Jobs.file(dir, "c.svg", SVG);
        Jobs.file(dir, "notes.txt", "x");
        MainActivity main = Jobs.startOn(dir);
        ListView list = main.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Rows.names(list).contains("b.jpg"));
        // Tapping an image row in the local list starts the gallery with that file's path.
        Rows.tap(list, "b.jpg");
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(new File(dir, "b.jpg").getPath(), sent.getStringExtra("param_file"));

        GalleryActivity g = Rows.start(GalleryActivity.class, sent);
        // The gallery pages through the folder's images by name, leaves out notes.txt, and opens
        // on the tapped file: b.jpg is page 2 of 3.
        assertEquals(Arrays.asList("a.png", "b.jpg", "c.svg"), order(g));
        assertEquals("2/3", text(g, R.id.textViewCounter));
        assertEquals("b.jpg", text(g, R.id.textViewName));
        // The size text is b.jpg's 2 bytes in the formatting the screen uses.
        assertEquals(cz.dortedex.cofile.utils.FileUtilsEx.readableFileSize(2L, false), text(g, R.id.textViewSize));
        ((ViewPager) g.findViewById(R.id.pagerGallery)).setCurrentItem(2);
        // The counter and name follow the pager when it moves.
        assertEquals("3/3", text(g, R.id.textViewCounter));
        assertEquals("c.svg", text(g, R.id.textViewName));
    }

    @Test
    public void svgPagesAreDrawnAndABrokenOneShowsNoData() throws Exception {
        File dir = Jobs.dir("svg");
        // bad.svg holds text that is not SVG.
        Jobs.file(dir, "bad.svg", "not svg");
        File good = Jobs.file(dir, "good.svg", SVG);
        GalleryActivity g = gallery(good, 0, true);
        ViewGroup pager = g.findViewById(R.id.pagerGallery);
        // Idles so the pager creates and fills its pages.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int drawn = 0, noData = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((ImageView) page.findViewById(R.id.imageViewPhoto)).getDrawable() instanceof PictureDrawable) drawn++;
            if (page.findViewById(R.id.linearLayoutNoData).getVisibility() == View.VISIBLE) noData++;
        }
        // Both files get pages: the broken SVG is still paged, not dropped.
        assertEquals(2, pager.getChildCount());
        // Exactly one page holds a PictureDrawable, the parsed SVG, and exactly one shows the
        // no-data layout instead.
        assertEquals(1, drawn);
        assertEquals(1, noData);
    }

    @Test
    public void renameThenDeleteUntilNoneLeftClosesTheGallery() throws Exception {
        File dir = Jobs.dir("a.jpg album"); // the name also stands in the folder's: only the file is renamed
        File a = Jobs.file(dir, "a.jpg", "a");
        Jobs.file(dir, "b.png", "b");
        GalleryActivity g = gallery(a, 0, true);
        shadowOf(g).clickMenuItem(R.id.action_rename);
        // The file shown, a.jpg, is renamed to z.jpg.
        answer("z.jpg");
        assertTrue(new File(dir, "z.jpg").isFile());
        assertFalse(a.exists());
        // The pages are back in name order after the rename, so b.png now comes first.
        assertEquals(Arrays.asList("b.png", "z.jpg"), order(g));

        shadowOf(g).clickMenuItem(R.id.action_delete); // the page shown: b.png
        answer(null);
        // The deleted file's page is gone and the counter reads 1/1.
        assertEquals(Arrays.asList("z.jpg"), order(g));
        assertEquals("1/1", text(g, R.id.textViewCounter));
        shadowOf(g).clickMenuItem(R.id.action_delete);
        answer(null);
        // Deleting the last image removes its file and finishes the activity.
        assertFalse(new File(dir, "z.jpg").exists());
        assertTrue(g.isFinishing());
    }

    @Test
    public void wallpaperShareAndOpenOutsideUseTheShownImage() throws Exception {
        File dir = Jobs.dir("Pictures", "Wall");
        // For share and open the MIME type comes from the .png name, not from the file's contents.
        File img = Jobs.file(dir, "Sea.png", "png");
        GalleryActivity g = gallery(img, 0, true);
        shadowOf(g).clickMenuItem(R.id.action_set_walpaper);
        // A bitmap reached the shadow, so a wallpaper was set from the shown image.
        assertNotNull(Wallpaper.set);

        shadowOf(g).clickMenuItem(R.id.action_share);
        // Share starts a chooser; the send intent is carried in its EXTRA_INTENT.
        Intent send = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is the file URI of the shown image.
        assertEquals(Uri.fromFile(img), send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(g).clickMenuItem(R.id.action_open);
        Intent view = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open sends a view intent with the same file URI.
        assertEquals(Uri.fromFile(img), view.getData());
    }

    @Test
    public void wallpaperFromAnSvgLeavesTheWallpaper() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // BitmapFactory gives null for an svg, as on a device
        GalleryActivity g = gallery(Jobs.file(Jobs.dir("wallsvg"), "w.svg", SVG), 0, true);
        // A known bitmap is stored first, so an unchanged reference proves setBitmap was not
        // called.
        Bitmap before = Wallpaper.set = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        shadowOf(g).clickMenuItem(R.id.action_set_walpaper);
        assertSame(before, Wallpaper.set);
    }

    @Test
    public void orderFollowsSortByAndSortType() throws Exception {
        File dir = Jobs.dir("galsort");
        // Sizes are a 3, b 1 and c 2 bytes; by modification time c is oldest, then a, then b.
        File a = Jobs.file(dir, "a.png", "aaa");
        File b = Jobs.file(dir, "b.jpg", "b");
        File c = Jobs.file(dir, "c.svg", "cc");
        c.setLastModified(1000000000000L);
        a.setLastModified(1100000000000L);
        b.setLastModified(1200000000000L);
        // All four galleries open on a.png; only the order varies with the extras.
        assertEquals(Arrays.asList("a.png", "b.jpg", "c.svg"), order(gallery(a, GalleryActivity.SORT_TYPE_NAME, true)));
        assertEquals(Arrays.asList("c.svg", "b.jpg", "a.png"), order(gallery(a, GalleryActivity.SORT_TYPE_NAME, false)));
        // By size, descending: a 3 bytes, c 2, b 1.
        assertEquals(Arrays.asList("a.png", "c.svg", "b.jpg"), order(gallery(a, GalleryActivity.SORT_TYPE_SIZE, false)));
        // By date, ascending: c, then a, then b.
        assertEquals(Arrays.asList("c.svg", "a.png", "b.jpg"), order(gallery(a, GalleryActivity.SORT_TYPE_DATE, true)));
    }
}
