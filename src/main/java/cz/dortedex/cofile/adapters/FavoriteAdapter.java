/*
 * Shows favourites from a cursor as rows with a title and a letter-tile icon whose base image
 * depends on the favourite type. Each row's delete icon confirms, deletes the row through the
 * content resolver and then asks MainActivity to reload its favourites and data. getDropDownView
 * builds a padded, title-only row from the same cursor.
 */
package cz.dortedex.cofile.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.components.ColoredImage;

public class FavoriteAdapter extends SimpleCursorAdapter {
    /**
     * The constructor's cursor, which getItemId, getView and getDropDownView position by row.
     */
    private Cursor cursorGroup;
    private MainActivity activity;
    private ColoredImage coloredImage;

    public FavoriteAdapter(MainActivity context, int resourceId, Cursor data, String[] fields, int[] to, int flags) {
        super(context, resourceId, data, fields, to, flags);
        cursorGroup = data;
        activity = context;
        // One ColoredImage is created per adapter and reused for every row's tile.
        coloredImage = new ColoredImage(activity);
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must use getItemId to identify a favourite.
        return null;
    }

    @Override
    public long getItemId(int position) {
        cursorGroup.moveToPosition(position);
        // getColumnIndex, unlike getColumnIndexOrThrow, returns -1 for a missing column rather
        // than throwing.
        return cursorGroup.getLong(cursorGroup.getColumnIndex("_id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView handles inflation or recycling and the fields-to-views binding; the cursor
        // is then moved again explicitly before the reads below.
        View view = super.getView(position, convertView, parent);

        cursorGroup.moveToPosition(position);
        final long id = cursorGroup.getLong(cursorGroup.getColumnIndex("_id"));
        String title = cursorGroup.getString(cursorGroup.getColumnIndex("name"));
        int type = cursorGroup.getInt(cursorGroup.getColumnIndex("type"));


        TextView textViewName = (TextView) view.findViewById(R.id.textViewName);

        ImageView imageViewItem = (ImageView) view.findViewById(R.id.imageViewItem);
        textViewName.setText(title);

        // The home icon is the default, and only the share, FTP and Google Drive types replace it;
        // any other type value keeps the home image.
        Bitmap letterTile = coloredImage.getImage(title, -1, R.drawable.ic_drawer_home);
        switch(type){
            case DbAdapter.FAV_TYPE_SHARE:
                letterTile = coloredImage.getImage(title, -1, R.drawable.ic_drawer_lan);
                break;
            case DbAdapter.FAV_TYPE_FTP:
                letterTile = coloredImage.getImage(title, -1, R.drawable.ic_drawer_ftp);
                break;
            case DbAdapter.FAV_TYPE_GDRIVE:
                letterTile = coloredImage.getImage(title, -1, R.drawable.ic_drawer_gdrive);
                break;
            default:
                break;
        }

        // The bitmap is wrapped with the activity's resources so it is scaled for the screen
        // density.
        Drawable d = new BitmapDrawable(activity.getResources(), letterTile);
        imageViewItem.setImageDrawable(d);

        ImageView imageViewDelete = (ImageView) view.findViewById(R.id.imageViewDelete);
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.default_buttons_yes,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The selection is built from the row id captured at bind
                                    // time, so it deletes this favourite only. The two reloads
                                    // that follow refresh the activity's favourites and its data
                                    // after the delete.
                                    activity.getContentResolver().delete(DbContract.CONTENT_URI_DELETE_FAVORITE, "_id = " + id, null);
                                    activity.loadFavorites();
                                    activity.loadDataExt(false);
                                }
                            })
                    .setNegativeButton(R.string.default_buttons_no, null)
                    .show();
            }
        });

        return view;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // super.getView is used instead of the drop-down variant, so the drop-down row inflates
        // the same layout and gets 10 px side and 20 px top and bottom padding.
        View view = super.getView(position, convertView, parent);
        view.setPadding(10, 20, 10, 20);

        cursorGroup.moveToPosition(position);
        String title = cursorGroup.getString(cursorGroup.getColumnIndex("name"));

        // Only the title is set here; no icon or delete listener is bound for drop-down rows.
        TextView txtTitle = (TextView) view.findViewById(R.id.itemTitle);
        txtTitle.setText(title);
        return view;
    }


}
