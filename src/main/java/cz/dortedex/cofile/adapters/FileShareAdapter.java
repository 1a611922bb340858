/*
 * Builds the rows of a directory listing from FileData items. Each row shows a back icon for the
 * parent entry, a folder icon for folders (or a ColoredImage bitmap when the folder is stored as a
 * favorite for computerName), or otherwise the icon of the first app able to view the file.
 * Selection is kept in a map keyed by FileData. updateSelection toggles an entry and marks it so
 * that the next getView fades the icon out before replacing it with a check tile. When
 * showPopupMenu is set, each row's menu icon opens a PopupWindow whose entries depend on the item
 * type and path, and the chosen action goes to the owning ShareListFragment. The "main_show_list"
 * preference decides whether icons are centered.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.ShareListFragment;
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
import java.util.Locale;
import java.util.Set;

/**
 * Adapter for list of files and directories
 */
public class FileShareAdapter extends ArrayAdapter<FileData> {

    Activity activity;
    private int textViewResourceId;
    /**
     * Positions used by getItem and getView index this list directly.
     */
    private List<FileData> objects;
    Fragment fragment = null;

    /**
     * getView only tests get() against null, so any key present counts as selected, even one
     * stored with false; matching rows depends on FileData equality and hashing.
     */
    private HashMap<FileData, Boolean> mSelection = new HashMap<>();

    private SharedPreferences preference;

    String computerName;
    /**
     * When false, the row menu icon is hidden and no popup listener is attached.
     */
    Boolean showPopupMenu = false;
    /**
     * Item most recently added by updateSelection; getView plays the fade animation only for this
     * item and then resets it to null.
     */
    private FileData currentSelectPosition = null;

    /**
     * Built this way, fragment stays null, so popup choices only dismiss the window and are not
     * forwarded.
     */
    public FileShareAdapter(Activity activity, int textViewResourceId, List<FileData> objects, Boolean showPopupMenu, String computerName) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        this.showPopupMenu = showPopupMenu;
        this.computerName = computerName;

        preference = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * The fragment must already be attached, because its activity is taken here for inflation,
     * content queries and preferences.
     */
    public FileShareAdapter(Fragment fragment, int textViewResourceId, List<FileData> objects, Boolean showPopupMenu, String computerName) {
        super(fragment.getActivity(), textViewResourceId, objects);
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        this.showPopupMenu = showPopupMenu;
        this.computerName = computerName;

        preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    }

    /**
     * Reads the list held by this adapter.
     */
    @Override
    public FileData getItem(int i) {
        return objects.get(i);
    }

    /**
     * Toggles by current state, not by the checked argument: a present item is removed and the
     * pending fade target is cleared, while an absent one is stored and becomes the target.
     * Returns the new count; for example, selecting A, then B, then A again returns 1, 2, 1.
     */
    public int updateSelection(FileData data, boolean checked) {
        if (mSelection.containsKey(data)) {
            mSelection.remove(data);
            currentSelectPosition = null;
        } else {
            mSelection.put(data, checked);
            currentSelectPosition = data;
        }
        notifyDataSetChanged();

        return mSelection.size();
    }

    /**
     * Swaps in a new map rather than clearing the old one, so a key set obtained earlier keeps its
     * old contents.
     */
    public void clearSelection() {
        mSelection = new HashMap<FileData, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * Returns the live key-set view of the current map; it follows later updateSelection calls
     * until clearSelection replaces the map.
     */
    public Set<FileData> getCurrentCheckedPosition(){
        return mSelection.keySet();
    }

    /**
     * Asks the favorites provider for rows whose directory and computer_name match, with both
     * values quoted by sqlEscapeString; any row gives true. Any exception, including one from a
     * null cursor, is printed and yields false.
     */
    private Boolean isFavorite(String path, String computer) {
        Boolean ret = false;

        try {
            Cursor favCursor = activity.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite,
                    "directory=" + DatabaseUtils.sqlEscapeString(path) + " AND computer_name=" + DatabaseUtils.sqlEscapeString(computer), null, null);

            if (favCursor.moveToFirst()) ret = true;

            favCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused, so nothing carries over
     * from earlier rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(textViewResourceId, null);

        // Defaults to list mode; false means grid mode, where icons are centered.
        Boolean showList = preference.getBoolean("main_show_list", true);

        final FileData fileData = objects.get(position);

        // A null item returns the inflated row unfilled.
        if (fileData != null) {

            TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
            TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
            ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
            TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);

            ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);

            if (showPopupMenu) {
                imageViewMenu.setVisibility(View.VISIBLE);
            } else {
                imageViewMenu.setVisibility(View.GONE);
            }

            // Name, date and size are filled only when the layout has those views.
            if (textViewName != null) textViewName.setText(fileData.getName());
            if (textViewDate != null) textViewDate.setText(DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
            if (textViewSize != null) textViewSize.setText(FileUtilsEx.readableFileSize(fileData.getSize(), false));

            // The parent entry shows only its name and the back icon; size and date are hidden.
            if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) {
                // parent directory
                imageViewFile.setImageResource(R.drawable.ic_folder_back_small);
                // In grid mode, icons use CENTER instead of the layout's scale type; each branch
                // below repeats this.
                if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);

                textViewFilesCnt.setText("");
                textViewName.setVisibility(View.VISIBLE);
                textViewSize.setVisibility(View.GONE);
                textViewDate.setVisibility(View.GONE);
            } else if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                // sub directory
                if (isFavorite(fileData.getPath(), computerName)) {
                    // favorite directory
                    ColoredImage coloredImage = new ColoredImage(activity);
                    // A favorite folder gets a bitmap from ColoredImage built from the folder
                    // name, white and the favorite drawable.
                    Bitmap letterTile = coloredImage.getImage(fileData.getName(), Color.WHITE, R.drawable.ic_folder_favorite);
                    Drawable d = new BitmapDrawable(activity.getResources(), letterTile);
                    imageViewFile.setImageDrawable(d);

                    if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    imageViewFile.setImageResource(R.drawable.ic_folder_big);
                    if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
                }

                // Folders show their date but not a size.
                textViewFilesCnt.setText("");
                textViewSize.setVisibility(View.GONE);
                textViewDate.setVisibility(View.VISIBLE);
            } else {
                // file
                textViewFilesCnt.setText("");
                textViewSize.setVisibility(View.VISIBLE);
                textViewDate.setVisibility(View.VISIBLE);

                // Records whether an app icon was applied; if not, the generic file icon is used
                // below.
                Boolean setIcon = false;
                try {
                    // getting icon application which manages this file
                    File file = new File(fileData.getPath());
                    String extension = FileUtilsEx.extensionFromName(file.getName());
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    // The VIEW intent, carrying the MIME type guessed from the extension, is only
                    // used to ask which activities could open the file; it is never started.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(file), mimeType);

                    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
                    if (!resInfo.isEmpty()) {
                        // Only the first match is used, since the loop breaks after one icon. An
                        // icon that is not a BitmapDrawable throws a ClassCastException, which is
                        // caught below and leaves the generic icon.
                        for (ResolveInfo match : resInfo) {
                            Bitmap b = ((BitmapDrawable) match.loadIcon(activity.getPackageManager())).getBitmap();
                            imageViewFile.setPadding(10, 10, 10, 10);
                            imageViewFile.setImageBitmap(b);
                            if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);

                            setIcon = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fallback icon shows the extension text from FileUtils in textViewFilesCnt.
                if (!setIcon) {
                    imageViewFile.setImageResource(R.drawable.ic_file_big);
                    if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);

                    textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName()));
                }
            }

            if (showPopupMenu) {
                // shows menu PopupWindow
                imageViewMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SuppressLint("InflateParams")
                    public void onClick(View v) {
                        // fileData is final so this listener and the item listener below act on
                        // the row's own item.
                        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                        final View popupView = inflater.inflate(R.layout.popup_menu, null);

                        // The last argument makes the popup focusable, so it takes touches and the
                        // back key while shown.
                        final PopupWindow popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                                true);

                        TextView title = (TextView) popupView.findViewById(R.id.popupTitle);
                        title.setText(fileData.getName());

                        ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);

                        List<PopupData> popupDataList = new ArrayList<>();

                        // Entries are added in this order: open, rename, copy, favorite, delete.
                        // Open and copy are always present.
                        popupDataList.add(new PopupData(FileShareAdapter.this.activity.getString(R.string.action_open), R.id.action_open, R.drawable.ic_popup_action_open));

                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                            String path = fileData.getPath().toLowerCase(Locale.getDefault());
                            if (!path.endsWith("/c$/") && !path.endsWith("/d$/") && !path.endsWith("/windows/")) {
                                popupDataList.add(new PopupData(activity.getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
                            }
                        } else {
                            popupDataList.add(new PopupData(activity.getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
                        }

                        popupDataList.add(new PopupData(activity.getString(R.string.action_copy), R.id.action_copy, R.drawable.ic_menu_copy_b));

                        // Only folders can be added to favorites.
                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                            popupDataList.add(new PopupData(activity.getString(R.string.action_add_favorite), R.id.action_add_favorite, R.drawable.ic_popup_action_favorite));
                        }

                        if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                            String path = fileData.getPath().toLowerCase(Locale.getDefault());
                            if (!path.endsWith("/c$/") && !path.endsWith("/d$/") && !path.endsWith("/windows/")) {
                                popupDataList.add(new PopupData(activity.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
                            }
                        } else {
                            popupDataList.add(new PopupData(activity.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
                        }

                        PopupArrayAdapter adapter = new PopupArrayAdapter(activity, R.layout.comp_popup_menu_list_row, popupDataList);

                        popupListView.setAdapter(adapter);
                        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The popup is dismissed before the action is dispatched.
                                PopupData data = (PopupData) parent.getItemAtPosition(position);

                                popupWindow.dismiss();

                                // Actions reach only a ShareListFragment, together with the row's
                                // item and the entry's action id.
                                if (fragment != null) {
                                    if (fragment instanceof ShareListFragment) {
                                        ((ShareListFragment)fragment).processPopupMenuItemAction(fileData, data.getActionId());
                                    }
                                }
                            }
                        });

                        // The background drawable, together with outside touchable, lets a tap
                        // outside the window dismiss it.
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setAnimationStyle(R.style.PopUpMenu);
                        // Shown at the center of the window that holds the menu icon.
                        popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0, 0);
                    }
                });
            }

            if (mSelection.get(fileData) != null) {
                // Size and context come from fragment, so drawing a selected row relies on the
                // adapter having been built from a fragment.
                int tileSize = fragment.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);

                // Square tile of letter_tile_size pixels, filled with the primary color and
                // carrying the confirm icon.
                RounderImage rounderImage = new RounderImage(tileSize, tileSize);

                // getting bitmap of color tile with check icon
                Bitmap letterTileCheck = rounderImage.getRoundedImage(fragment.getContext(), ContextCompat.getColor(fragment.getContext(), R.color.colorPrimary),
                        R.drawable.ic_menu_confirm);

                try {
                    // draws color tile with check icon
                    if ((currentSelectPosition != null) && currentSelectPosition.equals(fileData)) {
                        // The just-toggled item fades its current icon, and the check tile
                        // replaces it when the animation ends.
                        Animation animFade = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fadeout_list_item_select);
                        animFade.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!showList) imageViewFile.setScaleType(ImageView.ScaleType.CENTER);

                                imageViewFile.setPadding(10, 10, 10, 10);
                                imageViewFile.setImageBitmap(letterTileCheck);
                                // Restores full opacity on the image after the fade.
                                imageViewFile.setImageAlpha(255);
                                // Hides the extension text so it does not sit over the check tile.
                                textViewFilesCnt.setVisibility(View.INVISIBLE);
                            }
                        });

                        imageViewFile.startAnimation(animFade);
                        currentSelectPosition = null; // the fade plays once, later redraws show the tile
                    } else {
                        // Other selected rows show the check tile at once, with no animation.
                        imageViewFile.setPadding(10, 10, 10, 10);
                        imageViewFile.setImageBitmap(letterTileCheck);
                        textViewFilesCnt.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return v;
    }
}
