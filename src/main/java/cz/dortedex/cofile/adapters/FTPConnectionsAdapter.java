/*
 * Binds a cursor of saved FTP connections to rows showing the entry name and host name. Each row's
 * open icon starts FtpListFragment with host, port, shared directory, user name and decrypted
 * password as arguments. When showDeleteButton is true, a delete icon asks for confirmation and
 * then passes the row's _id to the separately supplied FtpConnectionsListFragment. Selection works
 * as a toggle map of row positions: updateSelection and clearSelection change it, and getView
 * paints the selected rows.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.fragment.FtpConnectionsListFragment;
import cz.dortedex.cofile.fragment.FtpListFragment;
import cz.dortedex.jslib.crypt.CryptText;

import java.util.HashMap;
import java.util.Set;

/**
 * The selection map uses Integer keys, so the lint advice to use a SparseArray is suppressed.
 */
@SuppressLint("UseSparseArrays")
public class FTPConnectionsAdapter extends SimpleCursorAdapter {

    private Fragment fragment;
    /**
     * This is the constructor's cursor; getItemId and getView reposition it before each read.
     */
    private Cursor cursor;
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    /**
     * Deletes go to this fragment, not to the fragment field used for the activity and resources;
     * if it is null, confirming a delete does nothing.
     */
    private FtpConnectionsListFragment connectionsFragment;
    private Boolean showDeleteButton;

    public FTPConnectionsAdapter(Fragment fragment, int resourceId, Cursor data, String[] fields, int[] to, int flags, FtpConnectionsListFragment connectionsFragment, Boolean showDeleteButton) {
        super(fragment.getActivity(), resourceId, data, fields, to, flags);
        this.fragment = fragment;
        cursor = data;
        this.connectionsFragment = connectionsFragment;
        this.showDeleteButton = showDeleteButton;
    }

    @Override
    public long getItemId(int position)
    {
        // The result stays -1 when the cursor cannot move to the position.
        long ret = -1;
        if(cursor.moveToPosition(position))
            ret = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        return ret;
    }

    /**
     * Removes the position if it is present and adds it otherwise, whatever the value; the return
     * value is the new number of selected rows. Example: {0, 3} plus updateSelection(3, true)
     * gives {0}, so it returns 1.
     */
    public int updateSelection(int position, boolean value){
        if (mSelection.containsKey(position)) {
            mSelection.remove(position);
        }
        else {
            mSelection.put(position, value);
        }
        // Causes the rows to be rebound so the selection background shown matches the map.
        notifyDataSetChanged();

        return mSelection.size();
    }

    public void clearSelection() {
        // A new map is created rather than the old one cleared, so a key set returned earlier
        // keeps showing the old positions.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // This is a live view of the current map, not a snapshot.
        return mSelection.keySet();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions the cursor on this row before any column is read.
        cursor.moveToPosition(position);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.comp_ftp_connection_list_item_row, null);
        }

        // These are final so this row's click listeners keep its own values after the cursor moves
        // on.
        final Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final String computerName = cursor.getString(cursor.getColumnIndexOrThrow("computer_name"));
        // The port is read as an int and later passed to FtpListFragment with putInt, unlike the
        // string fields.
        final int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
        final String sharedDir = cursor.getString(cursor.getColumnIndexOrThrow("shared_dir"));
        final String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
        final String userPass = cursor.getString(cursor.getColumnIndexOrThrow("user_passw"));
        // The password is decrypted at bind time, so the open icon passes the plain password in
        // its arguments.
        final String userPassDecrypt = CryptText.decrypt("cz.dortedex.cofile", null, userPass);


        TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
        textViewName.setText(name);
        TextView textViewComputerName = (TextView) convertView.findViewById(R.id.textViewComputerName);
        textViewComputerName.setText(computerName);


        ImageView imageDelete = (ImageView) convertView.findViewById(R.id.imageDelete);
        ImageView imageViewOpenFileChooser = (ImageView) convertView.findViewById(R.id.imageViewOpenFileChooser);
        // Only the delete icon depends on this flag; the open icon below is wired in both cases.
        if (showDeleteButton) {
            imageDelete.setVisibility(View.VISIBLE);
            imageDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.confirm_delete)
                            .setPositiveButton(R.string.default_buttons_yes,
                                    new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (connectionsFragment != null) {
                                                // The row id captured at bind time identifies which
                                                // connection to delete.
                                                connectionsFragment.deleteItem(id);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.default_buttons_no, null)
                            .show();
                }
            });
        } else {
            imageDelete.setVisibility(View.GONE);
        }


        // Runs whether or not the delete icon is shown, so every row can open its FTP listing.
        imageViewOpenFileChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentFtp = new FtpListFragment();

                Bundle bundle = new Bundle();
                bundle.putString("computer_name", computerName);
                bundle.putInt("port", port);
                bundle.putString("shared_dir", sharedDir);
                bundle.putString("user_name", userName);
                bundle.putString("user_passw", userPassDecrypt);
                fragmentFtp.setArguments(bundle);

                // The fragment is opened only when the host activity is a MainActivity.
                if (fragment.getActivity() instanceof MainActivity)
                    ((MainActivity) fragment.getActivity()).openFragment(fragmentFtp);
            }
        });


        // Both branches set a colour, so a recycled row never keeps the previous row's selection
        // highlight.
        if (mSelection.get(position) != null) {
            convertView.setBackgroundColor(fragment.getResources().getColor(R.color.bg_list_selected));
        }
        else {
            convertView.setBackgroundColor(fragment.getResources().getColor(android.R.color.transparent));
        }


        return convertView;
    }

}
