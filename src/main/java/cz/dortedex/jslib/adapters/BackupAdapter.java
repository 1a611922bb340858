/*
 * Shows a list of BackupData entries as rows with file name, creation date and human-readable
 * size, with at most one row drawn as checked. The adapter stores the checked position. Setting it
 * only updates the field, so check marks redraw after notifyDataSetChanged.
 */
package cz.dortedex.jslib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cz.dortedex.jslib.Const;
import cz.dortedex.jslib.R;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileUtils;

import java.util.List;

public class BackupAdapter extends ArrayAdapter<BackupData> {

    /**
     * The same list instance is handed to the ArrayAdapter superclass and is kept here for direct
     * access.
     */
    private List<BackupData> fileList;
    private Context ctx;
    /**
     * -1 means nothing is selected, because no row position is negative.
     */
    private int mSelectedPosition = -1;

    public BackupAdapter(List<BackupData> fileList, Context ctx) {
        super(ctx, R.layout.comp_backup_manager_list_row, fileList);
        this.ctx = ctx;
        this.fileList = fileList;
    }

    public int getCount() {
        return fileList.size();
    }

    public BackupData getItem(int position) {
        return fileList.get(position);
    }

    public long getItemId(int position) {
        // BackupData does not override hashCode, so the id is the object's identity hash. It stays
        // the same for one object but does not depend on position and is not guaranteed unique.
        return getItem(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated only when no recycled view is passed in. With a null parent,
            // the layout params of the row's root are not applied.
            v = inf.inflate(R.layout.comp_backup_manager_list_row, null);
        }

        CheckedTextView checkLabel = (CheckedTextView) v.findViewById(R.id.checkLabel);
        TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);
        TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);

        checkLabel.setText(fileList.get(position).getFileName());
        // DATE_MASK drops the time of day, so backups made at different hours of one day show the
        // same dd.MM.yyyy.
        textViewDate.setText(DateOper.reformatDateTime(fileList.get(position).getDateCreated(),Const.DATE_MASK));
        textViewSize.setText(FileUtils.readableFileSize(fileList.get(position).getFileSize(), false));

        // Both branches are needed because a recycled view may still be checked from the position
        // it showed before.
        if (position == mSelectedPosition) {
            checkLabel.setChecked(true);
        } else {
            checkLabel.setChecked(false);
        }


        return v;
    }

    public int getmSelectedPosition() {
        return mSelectedPosition;
    }

    public void setmSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;

    }
}
