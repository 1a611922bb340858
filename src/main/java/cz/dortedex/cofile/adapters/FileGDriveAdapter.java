/*
 * Renders the rows of a Google Drive file list for a fragment and tracks which rows the user has
 * checked. The rows are held both in the base ArrayAdapter and in objects: setData refreshes both,
 * while getItem, getView and getSelectedPosition read only objects. Checked rows are kept in a map
 * that updateSelection toggles; it also remembers the item most recently added, so getView can
 * fade that one row into its check tile once. Each getView inflates a new row and picks an icon by
 * object type: a back icon for the parent entry, a folder icon with a favorite lookup through a
 * content provider, or for a file the icon of the first activity that can view its MIME type. When
 * showPopupMenu is set, each row gets a popup of actions whose choice is passed back to
 * GDriveListFragment.processPopupMenuItemAction.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.components.ColoredImage;
import cz.dortedex.jslib.components.RounderImage;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FileGDriveAdapter extends ArrayAdapter<GDriveListFragment.FileDataGDrive> {
    /**
     * Each key is a checked item and its value is the flag given to updateSelection; getView only
     * tests for a non-null value, so any key present shows the check tile. Keys compare by the
     * item's own equals and hashCode.
     */
    private HashMap<GDriveListFragment.FileDataGDrive, Boolean> mSelection = new HashMap<GDriveListFragment.FileDataGDrive, Boolean>();
    /**
     * Read on every getView: true shows the menu icon and attaches its click listener, false hides
     * the icon with GONE, so a change shows on the next redraw.
     */
    Boolean showPopupMenu = true;

    /**
     * List that getItem, getView and getSelectedPosition index into; setData replaces it together
     * with the base adapter's contents.
     */
    private List<GDriveListFragment.FileDataGDrive> objects;
    private SharedPreferences preference;
    /**
     * Layout inflated for every row; setResourceId changes it only for rows built afterwards.
     */
    private int textViewResourceId;

    Fragment fragment;
    /**
     * Item last added by updateSelection; set to null when an item is removed, or by getView once
     * it has started that item's fade.
     */
    private GDriveListFragment.FileDataGDrive currentSelectPosition = null;


    /**
     * The fragment must be attached to an activity here, since its activity supplies both the
     * adapter context and the default SharedPreferences.
     */
    public FileGDriveAdapter(Fragment fragment_in, int textViewResourceId, List<GDriveListFragment.FileDataGDrive> objects_in) {
        super(fragment_in.getActivity(), textViewResourceId, objects_in);
        fragment =  fragment_in;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects_in;
        preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    }

    public void setResourceId(int resoureId) {
        this.textViewResourceId = resoureId;
    }

    /**
     * objects is assigned before clear and addAll, so the base adapter's count and the list
     * getView reads hold the same items.
     */
    public void setData(List<GDriveListFragment.FileDataGDrive> objects_in) {
        this.objects = objects_in;
        this.clear();
        this.addAll(objects_in);
    }

    @Override
    public GDriveListFragment.FileDataGDrive getItem(int i)
    {
        // Reads objects rather than the base adapter's storage, matching the index getView uses.
        return objects.get(i);
    }

    /**
     * Toggles rather than sets: a key already present is removed whatever checked says. Example: A
     * unchecked, call gives put, currentSelectPosition A, returns 1; a second call with A removes
     * it, clears currentSelectPosition and returns 0. The returned value is the number of checked
     * items after the change.
     */
    public int updateSelection(GDriveListFragment.FileDataGDrive checkedItem, boolean checked) {
        if (mSelection.containsKey(checkedItem)) {
            mSelection.remove(checkedItem);
            currentSelectPosition = null;
        }
        else {
            mSelection.put(checkedItem, checked);
            currentSelectPosition = checkedItem;
        }
        notifyDataSetChanged();

        return mSelection.size();
    }

    public void clearSelection() {
        // A new map replaces the old one, so a key set or map fetched earlier still holds the old
        // entries; currentSelectPosition is left as it was.
        mSelection = new HashMap<GDriveListFragment.FileDataGDrive, Boolean>();
        notifyDataSetChanged();
    }

    public Set<GDriveListFragment.FileDataGDrive> getCurrentCheckedPosition() {
        // The HashMap key set is a live view: it follows later changes to this map, and removing
        // from it removes the selection entry.
        return mSelection.keySet();
    }

    public HashMap<GDriveListFragment.FileDataGDrive, Boolean> getSelection() {
        // Returns the map itself, so callers' changes alter what getView draws.
        return mSelection;
    }

    /**
     * Linear scan that matches by name, not by equals; the first row with that name wins and -1
     * means none. Example: names [.., a, b] and key named b gives 2.
     */
    public int getSelectedPosition(GDriveListFragment.FileDataGDrive itemKey) {
        int ret = -1;
        for (int i=0; i<objects.size(); i++) {
            if (objects.get(i).getName().equals(itemKey.getName())) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public void setSelection(HashMap<GDriveListFragment.FileDataGDrive, Boolean> selection) {
        // Adopts the caller's map by reference and does not notify, so rows show it on the next
        // redraw.
        mSelection = selection;
    }


    /**
     * Any row in the favorites provider whose directory equals path makes the folder a favorite.
     * Any exception, including one from a null cursor, is printed and gives false. Called for
     * every folder row drawn.
     */
    private Boolean isFavorite(String path) {
        Boolean ret = false;
        try {
            Cursor favCursor = fragment.getActivity().getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "directory=?", new String[]{path}, null);
            if (favCursor.moveToFirst()) {
                ret = true;
            }
            favCursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        LayoutInflater vi = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused: a new row is inflated each time, with no parent.
        v = vi.inflate(textViewResourceId, null);

        // When false, every icon set below switches to CENTER scaling; the default is true.
        Boolean showList = preference.getBoolean("main_show_list",true);
        GDriveListFragment.FileDataGDrive fileData = objects.get(position);


        if (fileData!= null) {
            TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
            TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
            ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
            TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);
            ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);

            if (showPopupMenu) {
                imageViewMenu.setVisibility(View.VISIBLE);
            }
            else {
                imageViewMenu.setVisibility(View.GONE);
            }

            if (textViewName != null) textViewName.setText(fileData.getName());
            // Creation time is shown as day.month.year with seconds.
            if (textViewDate != null) textViewDate.setText(DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
            if (textViewSize != null) textViewSize.setText(FileUtilsEx.readableFileSize(fileData.getSize(), false));


            // Parent entry: back icon and name only; size stays INVISIBLE so it keeps its space,
            // while the date is GONE.
            if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) {
                imageViewFile.setImageResource(R.drawable.ic_folder_back_small);
                if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                textViewFilesCnt.setText("");
                textViewName.setVisibility(View.VISIBLE);
                textViewSize.setVisibility(View.INVISIBLE);
                textViewDate.setVisibility(View.GONE);
            }
            else {
                // Favorite folders get a bitmap built by ColoredImage from the name over the
                // favorite drawable; other folders use the plain big folder icon. Size is hidden,
                // date shown.
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                    if (isFavorite(fileData.getPath())) {
                        ColoredImage coloredImage = new ColoredImage(fragment.getActivity());
                        Bitmap letterTile = coloredImage.getImage(fileData.getName(), Color.WHITE, R.drawable.ic_folder_favorite);
                        Drawable d = new BitmapDrawable(fragment.getActivity().getResources(), letterTile);
                        imageViewFile.setImageDrawable(d);
                        if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    else {
                        imageViewFile.setImageResource(R.drawable.ic_folder_big);
                        if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    textViewFilesCnt.setText("");
                    textViewSize.setVisibility(View.INVISIBLE);
                    textViewDate.setVisibility(View.VISIBLE);
                }
                else { // file
                    textViewFilesCnt.setText("");
                    textViewSize.setVisibility(View.VISIBLE);
                    textViewDate.setVisibility(View.VISIBLE);

                    // Records whether an app icon was applied, so the generic icon is used
                    // otherwise.
                    Boolean setIcon = false;

                    // icon of the first app that can open the file
                    try {
                        // A VIEW intent is built for the file path with the MIME type from its
                        // extension; an unknown extension gives a null type.
                        File file = new File(fileData.getPath());
                        String extension = FileUtilsEx.extensionFromName(file.getName());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                        List<ResolveInfo> rInfos = fragment.getActivity().getPackageManager().queryIntentActivities(intent, 0);

                        // Only the first resolving activity is used, because of the break. An icon
                        // that is not a BitmapDrawable throws on the cast, which is caught,
                        // leaving setIcon false.
                        for (ResolveInfo rInfo: rInfos) {
                            Bitmap b = ((BitmapDrawable)rInfo.loadIcon(fragment.getActivity().getPackageManager())).getBitmap();
                            imageViewFile.setPadding(10, 10, 10, 10);
                            imageViewFile.setImageBitmap(b);
                            if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                            setIcon = true;
                            break;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fallback for no matching app or a failure above: generic file icon, with the
                    // extension text shown in textViewFilesCnt.
                    if (!setIcon) {
                        imageViewFile.setImageResource(R.drawable.ic_file_big);
                        if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                        textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName()));
                    }


                }
            }

            if (showPopupMenu) {
                // Built per row, so the popup always acts on this row's fileData.
                imageViewMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("InflateParams")
                    public void onClick(View v) {
                        LayoutInflater layoutInflater = (LayoutInflater) fragment.getActivity().getBaseContext().getSystemService(fragment.getActivity().LAYOUT_INFLATER_SERVICE);
                        View popupView = layoutInflater.inflate(R.layout.popup_menu, null);

                        final PopupWindow popupWindow = new PopupWindow(popupView,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                true);

                        TextView title = (TextView) popupView.findViewById(R.id.popupTitle);
                        title.setText(fileData.getName());

                        ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);

                        // Order is open, rename, copy, add favorite for folders only, delete.
                        // Every type that is not a folder, the parent entry included, gets open,
                        // rename, copy and delete; both rename branches and both delete branches
                        // add the same entry.
                        List<PopupData> popupDataList = new ArrayList<PopupData>();
                        popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_open), R.id.action_open, R.drawable.ic_popup_action_open));
                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) { // directory
                            popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
                        }
                        else { // file
                            popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
                        }

                        popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_copy), R.id.action_copy, R.drawable.ic_menu_copy_b));
                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) { // directory
                            popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_add_favorite), R.id.action_add_favorite, R.drawable.ic_popup_action_favorite));
                        }

                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) { // directory
                            popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
                        }
                        else {
                            popupDataList.add(new PopupData(fragment.getActivity().getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
                        }

                        PopupArrayAdapter adapter = new PopupArrayAdapter(fragment.getActivity(), R.layout.comp_popup_menu_list_row, popupDataList);
                        popupListView.setAdapter(adapter);
                        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The popup is dismissed before the action id and this row's item
                                // are forwarded, and forwarding happens only when the fragment is
                                // a GDriveListFragment.
                                PopupData data = (PopupData)parent.getItemAtPosition(position);
                                popupWindow.dismiss();
                                if (fragment != null && fragment instanceof GDriveListFragment)
                                    ((GDriveListFragment)fragment).processPopupMenuItemAction(fileData, data.getActionId());
                            }
                        });
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());

                        // Closes the popup window when touch outside of it - when looses focus
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setAnimationStyle(R.style.PopUpMenu);
                        // Show centered on screen
                        popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0, 0);


                    }
                });
            }
            // selected
            if (mSelection.get(fileData) != null) {
                // Selected rows get a square rounded tile of letter_tile_size in the primary color
                // with the confirm icon.
                int mSize = fragment.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
                RounderImage rounder = new RounderImage(mSize, mSize);
                final Bitmap letterTileCheck = rounder.getRoundedImage(fragment.getContext(), ContextCompat.getColor(fragment.getContext(), R.color.colorPrimary), R.drawable.ic_menu_confirm);
                try {
                    // The fade plays on the first redraw after the item was selected; later
                    // redraws and the other selected rows get the tile at once.
                    if (currentSelectPosition != null && currentSelectPosition.equals(fileData)) {
                        // The fade runs on the current icon, and the tile, padding, full alpha and
                        // hidden extension text are set only when it ends.
                        Animation animFade = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fadeout_list_item_select);
                        animFade.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // set final image
                                if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                                imageViewFile.setPadding(10, 10, 10, 10);
                                imageViewFile.setImageBitmap(letterTileCheck);
                                imageViewFile.setImageAlpha(255);
                                textViewFilesCnt.setVisibility(View.INVISIBLE);
                            }
                        });
                        imageViewFile.startAnimation(animFade);
                        currentSelectPosition = null; // the fade plays once, later redraws show the tile
                    }
                    else {
                        // Selected rows other than the one just added get the tile and padding at
                        // once, with the extension text hidden.
                        imageViewFile.setPadding(10, 10, 10, 10);
                        imageViewFile.setImageBitmap(letterTileCheck);
                        textViewFilesCnt.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Rows whose item is null are returned as inflated, with nothing filled in.
        return v;
    }
}
