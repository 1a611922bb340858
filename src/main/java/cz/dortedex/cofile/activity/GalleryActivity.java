/*
 * Shows the jpg, png and svg images in the folder of the file passed as "param_file", one per page
 * in a ViewPager. Pages are sorted by name, size or date, ascending or descending, as the intent
 * asks. updateInfo keeps currentFileIdx equal to the visible page, and the open, rename, delete,
 * wallpaper and share actions all act on the file at that index. Rename and delete reload the
 * folder through loadData, and the activity finishes once the folder holds no matching images. On
 * start the bottom bar and action bar are shown, then hidden two seconds later.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.GalleryAdapter;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Static, so it refers to the toolbar of the most recently created GalleryActivity.
     */
    public static Toolbar toolbar;
    /**
     * currentFile is the path from "param_file", and currentPath is its parent folder, the folder
     * that gets listed.
     */
    private String currentFile,currentPath;
    /**
     * Stays -1 until updateInfo first runs. After that it indexes the adapter for every menu
     * action.
     */
    private int currentFileIdx = -1;
    private GalleryAdapter adapter;
    private ViewPager viewPager;
    private TextView textViewName,textViewDate,textViewSize,textViewCounter;
    private RelativeLayout relativeLayoutBottomBar;
    /**
     * Compared with the "sort_by" extra; any other value sorts by name.
     */
    public static final int SORT_TYPE_NAME = 0,SORT_TYPE_SIZE = 1,SORT_TYPE_DATE = 2;
    private int sortBy = SORT_TYPE_NAME;
    /**
     * False reverses the sorted order.
     */
    private Boolean sortAsc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        toolbar = (Toolbar) findViewById(R.id.toolbarMap);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if(intent.hasExtra("param_file")) {
            currentFile = intent.getStringExtra("param_file");
        }
        if(intent.hasExtra("sort_by")) {
            sortBy = intent.getIntExtra("sort_by",SORT_TYPE_NAME);
        }
        if(intent.hasExtra("sort_type")) {
            sortAsc = intent.getBooleanExtra("sort_type", true);
        }
        // "param_file" is required, since File rejects a null path with a NullPointerException.
        File fileCurrent = new File(currentFile);
        currentPath = fileCurrent.getParent();
        initComponents();
        // -1 asks loadData to open on the page of the passed file.
        loadData(-1);
        getSupportActionBar().setShowHideAnimationEnabled(true);
        activateFullScreen();
    }
    /**
     * The bottom bar slides in with an animation. When it ends, the action bar is shown and
     * hideActionBar is posted 2000 ms later. If the animation cannot be loaded, the bar is shown
     * at once and the hide is still scheduled.
     */
    public void activateFullScreen(){

        try {
            Animation animationShow = AnimationUtils.loadAnimation(this,R.anim.gallery_layout_show);
            animationShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    getSupportActionBar().show();
                    // Hide Action Bar
                    new Handler().postDelayed(hideActionBar,2000);
                }
            });
            relativeLayoutBottomBar.startAnimation(animationShow);
            relativeLayoutBottomBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            relativeLayoutBottomBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(hideActionBar,2000);
        }
    }
    /**
     * Reverses activateFullScreen. The action bar is hidden and the bottom bar set to GONE only
     * when the hide animation ends, or at once if the animation fails to load.
     */
    Runnable hideActionBar = new Runnable() {
        @Override
        public void run() {

            try {
                Animation animationHide = AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.gallery_layout_hide);
                animationHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        getSupportActionBar().hide();
                        relativeLayoutBottomBar.setVisibility(View.GONE);
                    }
                });
                relativeLayoutBottomBar.startAnimation(animationHide);
            } catch (Exception e) {
                relativeLayoutBottomBar.setVisibility(View.GONE);
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_open:
                // The MIME type comes from the file extension. An unknown extension gives a null
                // type, and any failure to start a viewer is only printed.
                File fileToOpen = new File(adapter.getFile(currentFileIdx).getAbsolutePath());
                try {
                    Intent openIntent = new Intent();
                    openIntent .setAction(Intent.ACTION_VIEW);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileToOpen).toString());
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    openIntent.setDataAndType(Uri.fromFile(fileToOpen), mimetype);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openIntent);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_rename:
                renameFile();
                return true;
            case R.id.action_delete:
                deleteFile();
                return true;
            case R.id.action_set_walpaper:
                // The larger the file, the more it is downsampled before decoding. For example
                // 3,000,000 bytes is 2929 KB, which gets inSampleSize 8: each side is divided by
                // 8, so 1/64 of the pixels. 6,000,000 bytes is 5859 KB, which gets 16, and exactly
                // 1000 KB is decoded at full size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                File fileImage = adapter.getFile(currentFileIdx);
                // Integer division truncates, so a 1023-byte file counts as 0 KB.
                long lenfileSizeKB = fileImage.length() / 1024;
                if(lenfileSizeKB>1000 && lenfileSizeKB<5000){
                    options.inSampleSize = 8;
                    options.inPurgeable = true;
                }else if(lenfileSizeKB>=5000){
                    options.inSampleSize = 16;
                    options.inPurgeable = true;
                } else if(lenfileSizeKB<=1000){
                    options.inPurgeable = true;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath(), options);
                WallpaperManager wallpaperManager = null;
                try {
                    wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    // An image BitmapFactory cannot decode, such as an svg, leaves the wallpaper.
                    if (bitmap != null) wallpaperManager.setBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_share:
                File fileImageSend = adapter.getFile(currentFileIdx);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String contentType = URLConnection.guessContentTypeFromName(fileImageSend.getAbsolutePath());
                sendIntent.setType(contentType);
                Uri uri = Uri.parse("file://"+fileImageSend);
                sendIntent.putExtra(Intent.EXTRA_STREAM,uri);
                startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.action_share)));
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void initComponents(){
        viewPager = (ViewPager) findViewById(R.id.pagerGallery);
        relativeLayoutBottomBar = (RelativeLayout) findViewById(R.id.relativeLayoutBottomBar);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewSize = (TextView) findViewById(R.id.textViewSize);
        textViewCounter = (TextView) findViewById(R.id.textViewCounter);
        // Only page selection matters; it refreshes the labels and moves currentFileIdx to the new
        // page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int currentPage) {
                updateInfo(adapter.getFile(currentPage),adapter.getCount(), currentPage);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    /**
     * Lists the folder again and rebuilds the adapter each time. selectedImg -1 opens on the page
     * whose path matches currentFile, ignoring case, or on page 0 if no file matches. Any other
     * value opens on that index. If the folder no longer exists, nothing is changed.
     */
    private void loadData(int selectedImg){
        File dirImage = new File(currentPath);
        if(dirImage.exists()) {
            File[] files = dirImage.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // File names are lowercased with the default locale before the suffix test, so
                    // "IMG.JPG" matches as well as "img.jpg".
                    return name.toLowerCase(Locale.getDefault()).endsWith(Const.FILE_JPG_EXT) || name.toLowerCase(Locale.getDefault()).endsWith(Const.FILE_PNG_EXT)
                            || name.toLowerCase(Locale.getDefault()).endsWith(Const.FILE_SVG_EXT);
                }
            });
            if (files != null) {
                // sort by the selected criterion
                Arrays.sort(files, new Comparator<File>(){
                    public int compare(File entry1, File entry2) {
                        if(sortBy==SORT_TYPE_SIZE){
                            return Long.valueOf(entry1.length()).compareTo(entry2.length());
                        }else if(sortBy==SORT_TYPE_DATE){
                            return Long.valueOf(entry1.lastModified()).compareTo(entry2.lastModified());
                        }else {
                            // String order is case-sensitive, so "B.jpg" sorts before "a.jpg".
                            return entry1.getName().compareTo(entry2.getName());
                        }
                    }});
                if(!sortAsc){
                    // Arrays.asList is backed by the array, so reversing the list reverses files
                    // in place.
                    Collections.reverse(Arrays.asList(files));
                }
            }

            // listFiles returns null when the folder cannot be read; either that or no matching
            // file closes the gallery.
            if (files == null || files.length ==0) {
                finish();
            }else {
                // The adapter is set before updateInfo runs, because updateInfo reads its count.
                adapter = new GalleryAdapter(this, files);
                viewPager.setAdapter(adapter);
                int searchPosition = 0;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getAbsolutePath().equalsIgnoreCase(currentFile)) {
                        searchPosition = i;
                        break;
                    }
                }

                if(selectedImg==-1){
                    updateInfo(files[searchPosition], files.length,searchPosition);
                    viewPager.setCurrentItem(searchPosition);
                }else{
                    updateInfo(files[selectedImg], files.length,selectedImg);
                    viewPager.setCurrentItem(0);
                    // The pager is moved to page 0 first and then to the requested index.
                    viewPager.setCurrentItem(selectedImg);
                }
            }
        }
    }
    /**
     * The counter is 1-based. For example, index 2 of 5 images shows "3/5".
     */
    private void updateInfo(File fileImage,int allImagesCnt,int currentImageCnt){
        // Store current image position
        currentFileIdx = currentImageCnt;
        getSupportActionBar().setTitle(fileImage.getName());
        textViewCounter.setText((currentImageCnt + 1) + "/" + adapter.getCount());
        textViewName.setText(fileImage.getName());
        textViewDate.setText(DateOper.reformatDateTime(fileImage.lastModified(), "dd.MM.yyyy HH:mm:ss"));
        textViewSize.setText(FileUtilsEx.readableFileSize(fileImage.length(),false));

    }
    /**
     * Deletes only after the user confirms. The reload then looks up the originally passed file
     * again, and a missing match falls back to page 0.
     */
    private void deleteFile(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.confirm_delete);
        alertDialog.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File fileDel = adapter.getFile(currentFileIdx);
                fileDel.delete();
                loadData(-1);
            }
        });
        alertDialog.setNegativeButton(R.string.default_buttons_no,null);
        alertDialog.show();
    }
    /**
     * The dialog opens with the current name filled in. An empty entry does nothing, and after
     * renaming the gallery reopens at the same index.
     */
    private void renameFile(){
        final File fileRen = adapter.getFile(currentFileIdx);
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        editalert.setTitle(R.string.common_rename_file_title);
        editalert.setMessage(R.string.common_rename_file_name);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setText(fileRen.getName());
        input.setLayoutParams(lp);
        editalert.setView(input);
        editalert.setNegativeButton(R.string.action_storno, null);
        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                if(input.getText().length()>=1) {
                    File current = new File(fileRen.getAbsolutePath());
                    // The new path is the file's own folder and the typed name.
                    String newFileName = fileRen.getParent() + "/" + input.getText();
                    current.renameTo(new File(newFileName));
                    loadData(currentFileIdx);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }
}
