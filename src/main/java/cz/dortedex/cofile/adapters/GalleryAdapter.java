/*
 * Pages through an array of image files in a ViewPager. Each page inflates one row view and loads
 * either an SVG picture or a downsampled bitmap into it. Empty files, exceptions and out-of-memory
 * errors show a placeholder layout instead of the image. Tapping an image calls activateFullScreen
 * on GalleryActivity. instantiateItem adds the inflated root to the pager and returns it as the
 * page key, and isViewFromObject and destroyItem cast that key to RelativeLayout, so the row
 * layout's root must be a RelativeLayout.
 */
package cz.dortedex.cofile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.GalleryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

/**
 * Adapter for ViewPager for Gallery
 */
public class GalleryAdapter extends PagerAdapter {

    GalleryActivity activity;
    /**
     * Page index equals array index, and the page count is the array length.
     */
    File[] images;

    public GalleryAdapter(GalleryActivity activity, File[] images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    public File getFile(int position) {
        return images[position];
    }

    /**
     * The page key is the page view itself, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, since it is added to the pager explicitly before returning.
        View itemView = inflater.inflate(R.layout.comp_gallery_row_item, container, false);

        ImageView imageViewPhoto = (ImageView) itemView.findViewById(R.id.imageViewPhoto);
        LinearLayout linearLayoutNoData = (LinearLayout) itemView.findViewById(R.id.linearLayoutNoData);

        try {
            // A missing file also reports length 0, so it too gets the placeholder.
            if (images[position].length() == 0) {
                linearLayoutNoData.setVisibility(View.VISIBLE);
                imageViewPhoto.setVisibility(View.GONE);
            } else if (images[position].getName().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_SVG_EXT)) {
                // SVG image
                linearLayoutNoData.setVisibility(View.GONE);
                imageViewPhoto.setVisibility(View.VISIBLE);

                FileInputStream fi = null;
                try {
                    fi = new FileInputStream(images[position]);
                    SVG svg = SVGParser.getSVGFromInputStream(fi);
                    Drawable drawable = svg.createPictureDrawable();

                    imageViewPhoto.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    imageViewPhoto.setImageDrawable(drawable);

                    // A parse failure skips close(); the catch closes the file and switches to the
                    // placeholder.
                    fi.close();
                } catch (Exception e) {
                    linearLayoutNoData.setVisibility(View.VISIBLE);
                    imageViewPhoto.setVisibility(View.GONE);
                    e.printStackTrace();
                    try {
                        if (fi != null) fi.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests 4 bytes per pixel for the decoded bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                linearLayoutNoData.setVisibility(View.GONE);
                imageViewPhoto.setVisibility(View.VISIBLE);

                // image size in KB
                long lenfileSizeKB = images[position].length() / 1024;

                // optimalizing for large images
                if ((lenfileSizeKB > 1000) && (lenfileSizeKB < 5000)) {
                    // Files up to 1000 KB decode at full size, 1001 to 4999 KB at one eighth of
                    // width and height, and 5000 KB and above at one sixteenth. Sizes use integer
                    // division; for example, 3,500,000 bytes gives 3417 KB and a sample size of 8.
                    options.inSampleSize = 8;
                    options.inPurgeable = true;
                } else if (lenfileSizeKB >= 5000) {
                    options.inSampleSize = 16;
                    options.inPurgeable = true;
                } else if (lenfileSizeKB <= 1000) {
                    options.inPurgeable = true;
                }

                // If the file cannot be decoded, decodeFile returns null and the image view is
                // left empty rather than switching to the placeholder.
                Bitmap bitmap = BitmapFactory.decodeFile(images[position].getAbsolutePath(), options);
                imageViewPhoto.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            linearLayoutNoData.setVisibility(View.VISIBLE);
            imageViewPhoto.setVisibility(View.GONE);
            e.printStackTrace();
        } catch (OutOfMemoryError ee) {
            linearLayoutNoData.setVisibility(View.VISIBLE);
            imageViewPhoto.setVisibility(View.GONE);
            ee.printStackTrace();
        }

        // The listener is attached even when the placeholder is shown, but the image view is then
        // hidden.
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.activateFullScreen();
            }
        });

        ((ViewPager) container).addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
