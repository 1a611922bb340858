/*
 * Builds the rows of a local file browser from a list of FileData entries. Each row takes one of
 * three looks: the parent-directory entry, a folder (with a red favorite badge when the favorites
 * provider has a row for its path), or a file (an image thumbnail, the icon of the first app that
 * can open it, or a generic icon). Selection lives in a map keyed by FileData, and each toggle
 * redraws the list. Every selected row then shows a check tile in place of its icon, with a fade
 * first for the entry toggled last. A per-row menu button opens a popup, and the chosen action
 * goes back to the owning fragment when it is a LocalListFragment.
 */
package cz.dortedex.cofile.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.LocalListFragment;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.components.ColoredImage;
import cz.dortedex.jslib.components.RounderImage;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;
import cz.dortedex.jslib.files.ImageThum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileLocalAdapter extends ArrayAdapter<FileData>
{
    /**
     * getItem and getView read rows from this list, while the row count comes from the
     * ArrayAdapter's own list, so setData refills that one too to keep positions matching.
     */
    private List<FileData> objects;
    /**
     * This is the layout inflated for every row. setResourceId does not redraw, so a change shows
     * only on rows drawn after the next refresh.
     */
    private int textViewResourceId;
    /**
     * Only the presence of a key counts as selected, and the stored Boolean is never read. Lookups
     * rely on FileData's own equals and hashCode.
     */
    private HashMap<FileData, Boolean> mSelection = new HashMap<FileData, Boolean>();
    /**
     * A single instance serves image detection, cache lookup and background thumbnail loading for
     * all rows.
     */
    private ImageThum imageThum = new ImageThum(200, 200);
    /**
     * When false, folder rows hide their size but keep its space (INVISIBLE), unlike the parent
     * entry, where the size field is removed (GONE).
     */
    Boolean directorySize = false;
    /**
     * Holds the entry added by the latest toggle. getView fades its row once and then sets this
     * back to null, and removing any entry also clears it.
     */
    private FileData currentSelectPosition = null;
    Fragment fragment;
    private SharedPreferences preference;

    public FileLocalAdapter(Fragment fragment, int textViewResourceId, List<FileData> objects, Boolean directorySize)
    {
        super(fragment.getActivity(), textViewResourceId, objects);
        this.fragment = fragment;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        this.directorySize = directorySize;
        // getView reads "main_show_list" from this on every call, so a changed setting applies at
        // the next redraw.
        this.preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    }

    public void setResourceId(int textViewResourceId)
    {
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * The field is switched first, then the superclass list is emptied and filled from the new
     * list, and those calls notify the list view.
     */
    public void setData(List<FileData> objects)
    {
        this.objects = objects;
        this.clear();
        this.addAll(objects);
    }

    @Override
    public FileData getItem(int i)
    {
        return objects.get(i);
    }

    /**
     * Removes the entry if present and clears the fade target; otherwise adds it and makes it the
     * fade target. The value argument does not decide which happens. The return is the count after
     * the toggle: with A selected, toggling B returns 2, and toggling A again then returns 1.
     */
    public int updateSelection(FileData fileData, boolean value)
    {
        if(mSelection.containsKey(fileData))
        {
            mSelection.remove(fileData);
            currentSelectPosition = null;
        }
        else
        {
            mSelection.put(fileData, value);
            currentSelectPosition = fileData;
        }
        notifyDataSetChanged();
        return mSelection.size();
    }

    /**
     * A new map replaces the old one, so sets or maps handed out earlier by
     * getCurrentCheckedPosition or getSelection keep the old entries. currentSelectPosition is
     * left as it is.
     */
    public void clearSelection()
    {
        mSelection = new HashMap<FileData, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * This is a live key view of the current map. It follows later toggles, but not a map swapped
     * in by clearSelection or setSelection.
     */
    public Set<FileData> getCurrentCheckedPosition()
    {
        return mSelection.keySet();
    }

    /**
     * Hands out the adapter's own map, so changes the caller makes alter which rows draw as
     * selected.
     */
    public HashMap<FileData, Boolean> getSelection()
    {
        return mSelection;
    }

    /**
     * Matches by name only and returns the first index with an equal name, or -1. For names [..,
     * docs, a.txt], an entry named a.txt gives 2.
     */
    public int getSelectedPosition(FileData fileData)
    {
        int i = 0;
        while(i < objects.size())
        {
            if(objects.get(i).getName().equals(fileData.getName())) return i;
            i++;
        }
        return -1;
    }

    /**
     * Adopts the caller's map directly without redrawing, so the caller must trigger a refresh for
     * rows to reflect it.
     */
    public void setSelection(HashMap<FileData, Boolean> selection)
    {
        this.mSelection = selection;
    }

    /**
     * True when the favorites provider returns at least one row whose directory equals the path,
     * which is escaped as an SQL string literal. Any exception, including a null cursor, is
     * printed and yields false. It runs one query for each folder row drawn.
     */
    private Boolean isFavorite(String path)
    {
        Boolean ret = false;
        try {
            Cursor favCursor = fragment.getActivity().getContentResolver().query(
                    DbContract.CONTENT_URI_SELECT_FAVORITE,
                    DbAdapter.colsFavorite,
                    "directory=" + DatabaseUtils.sqlEscapeString(path),
                    null,
                    null);
            if(favCursor.moveToFirst()) {
                ret = true;
            }
            favCursor.close();
        }
        catch (Exception e) {e.printStackTrace();}
        return ret;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        // In grid mode (false) the icon scale type is set in each case below: CENTER for icons,
        // CENTER_CROP for thumbnails. In list mode the layout's own scale type stays.
        final Boolean showList = preference.getBoolean("main_show_list", true);
        LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
        // convertView is never reused, so each call builds a fresh row, and an async thumbnail
        // lands in the view captured when it started, even if that row has since been replaced.
        View v = inflator.inflate(textViewResourceId, null);
        final FileData fileData = objects.get(position);
        if (fileData != null)
        {
            TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
            TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
            final ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
            final TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);
            final ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);
            // Only these three views are null-checked. The branches below use all six views
            // without checks, so every row layout must contain all the ids.
            if(textViewName != null)
                textViewName.setText(fileData.getName());
            if(textViewDate != null)
                textViewDate.setText(DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
            if(textViewSize != null)
                textViewSize.setText(FileUtilsEx.readableFileSize(fileData.getSize().longValue(), false));
            // 0 = parent directory entry, 1 = directory
            if(fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT)
            {
                // The parent entry shows only its name, with an empty counter and no size or date.
                imageViewFile.setImageResource(R.drawable.ic_folder_back_small);
                if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                textViewFilesCnt.setText("");
                textViewName.setVisibility(View.VISIBLE);
                textViewSize.setVisibility(View.GONE);
                textViewDate.setVisibility(View.GONE);
            }
            else if(fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)
            {
                if(isFavorite(fileData.getPath())) {
                    ColoredImage coloredImage = new ColoredImage(fragment.getActivity());
                    Bitmap letterTile = coloredImage.getImage(fileData.getName(), Color.RED, R.drawable.ic_folder_favorite);
                    Drawable d = new BitmapDrawable(fragment.getResources(),letterTile);
                    imageViewFile.setImageDrawable(d);
                    if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                }
                else {
                    imageViewFile.setImageResource(R.drawable.ic_folder_big);
                    if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                }
                // Folders show their sub-object count in the counter view, which files use for
                // other labels or leave empty.
                textViewFilesCnt.setText(fileData.getSubObjectCount() + "");
                if(directorySize) textViewSize.setVisibility(View.VISIBLE);
                else textViewSize.setVisibility(View.INVISIBLE);
                textViewDate.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewFilesCnt.setText("");
                textViewSize.setVisibility(View.VISIBLE);
                textViewDate.setVisibility(View.VISIBLE);
                // Images show a cached thumbnail at once. Otherwise the layout's default icon
                // stays until loading finishes.
                if (imageThum.isImageFile(fileData.getPath()))
                {
                    Bitmap image = imageThum.isBitmapCached(fileData.getPath());
                    if (image != null)
                    {
                        imageViewFile.setImageBitmap(image);
                        if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // A selected image is dimmed to alpha 100 of 255, and an unselected one is
                        // drawn fully opaque.
                        if (mSelection.get(fileData) != null)
                            imageViewFile.setImageAlpha(100);
                        else
                            imageViewFile.setImageAlpha(255);
                    }
                    else
                    {
                        // Load the thumbnail in the background and set it on the UI thread
                        new Handler().postDelayed(new Runnable()
                        {
                            // The Handler belongs to the calling UI thread and waits 100 ms, then
                            // starts a plain worker thread, so the slow load runs off the UI
                            // thread and only the view update comes back through runOnUiThread.
                            public void run()
                            {
                                Thread thread = new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Bitmap thum = imageThum.getImage(fileData.getPath());
                                        // Skips the update when loading returned nothing or the
                                        // fragment no longer has an activity, for example after it
                                        // was detached during loading.
                                        if (thum != null && fragment != null && fragment.getActivity() != null)
                                        {
                                            fragment.getActivity().runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    try {
                                                        imageViewFile.setImageBitmap(thum);
                                                        if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                        // Selection is read when the bitmap arrives, not
                                                        // when loading started.
                                                        if (mSelection.get(fileData) != null)
                                                            imageViewFile.setImageAlpha(100);
                                                        else
                                                            imageViewFile.setImageAlpha(255);
                                                    }
                                                    catch(OutOfMemoryError e) {e.printStackTrace();}
                                                }
                                            });
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }, 100);
                    }
                }
                else
                {
                    // Stays false when no activity resolves the intent or any step below throws,
                    // and then the generic icon is used.
                    Boolean setIcon = false;
                    try {
                        File file = new File(fileData.getPath());
                        String extension = FileUtilsEx.extensionFromName(file.getName());
                        // The MIME type may be null for an unknown extension, and the intent is
                        // still queried with it.
                        String mtype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        Intent intentFile = new Intent(Intent.ACTION_VIEW);
                        intentFile.setAction(Intent.ACTION_VIEW);
                        intentFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentFile.setDataAndType(Uri.fromFile(file), mtype);
                        // Use the icon of the first app able to open the file
                        List<ResolveInfo> resolveInfo = fragment.getActivity().getPackageManager().queryIntentActivities(intentFile, 0);
                        for (ResolveInfo info : resolveInfo) {
                            Drawable icon = info.loadIcon(fragment.getActivity().getPackageManager());
                            // An icon that is not a BitmapDrawable throws ClassCastException here,
                            // which the catch below turns into the generic icon.
                            Bitmap b = ((BitmapDrawable) icon).getBitmap();
                            imageViewFile.setPadding(10, 10, 10, 10);
                            imageViewFile.setImageBitmap(b);
                            if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                            setIcon = true;
                            // Only the first resolved activity's icon is used, so the loop acts as
                            // an "if any" check.
                            break;
                        }
                    }
                    catch(Exception e) {e.printStackTrace();}
                    if(!setIcon) {
                        imageViewFile.setImageResource(R.drawable.ic_file_big);
                        if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                        // The generic icon gets the file's extension as a label in the counter
                        // view.
                        textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName()));
                    }
                }
            }
            // MENU
            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater layoutInflater
                            = (LayoutInflater)fragment.getActivity().getBaseContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View popupView = layoutInflater.inflate(R.layout.popup_menu, parent, false);
                    // The popup is focusable and sized to its content.
                    final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    // Title
                    TextView title = (TextView)popupView.findViewById(R.id.popupTitle);
                    title.setText(fileData.getName());
                    // Listview
                    final ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);
                    // Items run in a fixed order: open, rename, copy, cut and add to home screen,
                    // then the type-specific ones, then delete and properties. Folders get add to
                    // favorites and compress. Every other type, the parent entry included, gets
                    // decompress for zip names and compress otherwise.
                    List<PopupData> popupDataList = new ArrayList<>();
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_open), R.id.action_open, R.drawable.ic_popup_action_open));
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_copy), R.id.action_copy, R.drawable.ic_menu_copy_b));
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_cut), R.id.action_cut, R.drawable.ic_popup_action_cut));
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_add_homescreen), R.id.action_add_homescreen, R.drawable.ic_popup_action_homescreen));
                    if(fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                        popupDataList.add(new PopupData(fragment.getString(R.string.action_add_favorite), R.id.action_add_favorite, R.drawable.ic_popup_action_favorite));
                        popupDataList.add(new PopupData(fragment.getString(R.string.action_compress), R.id.action_compress, R.drawable.ic_popup_action_zip));
                    }
                    else {
                        // Only the name is lower-cased, so the match ignores case only if the
                        // constant itself is lower case.
                        if (fileData.getName().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
                            popupDataList.add(new PopupData(fragment.getString(R.string.action_decompress), R.id.action_decompress, R.drawable.ic_popup_action_zip));
                        }
                        else {
                            popupDataList.add(new PopupData(fragment.getString(R.string.action_compress), R.id.action_compress, R.drawable.ic_popup_action_zip));
                        }
                    }
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
                    popupDataList.add(new PopupData(fragment.getString(R.string.action_file_property), R.id.action_file_property, R.drawable.ic_popup_action_file_property));
                    PopupArrayAdapter popupArrayAdapter = new PopupArrayAdapter(fragment.getActivity(), R.layout.comp_popup_menu_list_row, popupDataList);
                    popupListView.setAdapter(popupArrayAdapter);
                    popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            PopupData data = (PopupData)parent.getItemAtPosition(position);
                            // The popup closes before dispatch. Actions from fragments other than
                            // LocalListFragment are dropped without notice.
                            popupWindow.dismiss();
                            if(fragment instanceof LocalListFragment)
                                ((LocalListFragment)fragment).processPopupMenuItemAction(fileData, data.getActionId());
                        }
                    });
                    // The background drawable is set alongside outside-touchable so that a tap
                    // outside the popup dismisses it.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setAnimationStyle(R.style.PopUpMenu);
                    // The popup is centered in the window that holds the menu button rather than
                    // anchored next to the button.
                    popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0,0);
                }
            });




            // In a selected row the icon gives way to a rounded check tile in the primary color,
            // and the counter or extension label is hidden.
            if(mSelection.get(fileData) != null)
            {
                // The tile size comes from a dimension resource, and a new tile bitmap is built
                // for each selected row on every redraw.
                int letterTileDp = fragment.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
                RounderImage rounderImage = new RounderImage(letterTileDp, letterTileDp);
                Bitmap letterTileCheck = rounderImage.getRoundedImage(fragment.getContext(), ContextCompat.getColor(fragment.getContext(), R.color.colorPrimary), R.drawable.ic_menu_confirm);
                try {
                    // Only the item toggled last fades out before the swap, on the first redraw
                    // after it was selected. Later redraws and other selected rows swap at once.
                    if(currentSelectPosition != null && currentSelectPosition.equals(fileData)) {
                        Animation animFade = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fadeout_list_item_select);
                        animFade.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The swap waits for the fade to end, and alpha goes back to 255
                                // to undo any dimming from a thumbnail.
                                if(!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                                imageViewFile.setPadding(10, 10, 10, 10);
                                imageViewFile.setImageBitmap(letterTileCheck);
                                textViewFilesCnt.setVisibility(View.INVISIBLE);
                                imageViewFile.setImageAlpha(255);
                            }
                        });
                        imageViewFile.startAnimation(animFade);
                        currentSelectPosition = null; // the fade plays once, later redraws show the tile
                    }
                    else {
                        // Here the tile is set at once and alpha is left unchanged, so a dimmed
                        // thumbnail row keeps its dimming on the tile.
                        imageViewFile.setPadding(10, 10, 10, 10);
                        imageViewFile.setImageBitmap(letterTileCheck);
                        textViewFilesCnt.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception e) { e.printStackTrace();}
            }
        }
        return v;
    }
}
