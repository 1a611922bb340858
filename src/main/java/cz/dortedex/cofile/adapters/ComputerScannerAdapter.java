/*
 * Shows a list of ComputerScannerData entries, one row each with the entry's name and IP address,
 * all read straight from the list passed to the constructor. It also keeps a selected position
 * that callers set and read through the accessor pair; getView does not look at it.
 */
package cz.dortedex.cofile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dortedex.cofile.R;

import java.util.List;

public class ComputerScannerAdapter extends ArrayAdapter<ComputerScannerData> {

    private List<ComputerScannerData> computerScannerList;
    private Context ctx;

    /**
     * Starts at -1 until setmSelectedPosition is called, so callers can tell that nothing has been
     * picked yet.
     */
    private int mSelectedPosition = -1;

    public ComputerScannerAdapter(List<ComputerScannerData> computerScannerList, Context ctx) {
        super(ctx, R.layout.comp_backup_manager_list_row, computerScannerList);
        this.ctx = ctx;
        this.computerScannerList = computerScannerList;
    }

    @Override
    public int getCount() {
        return computerScannerList.size();
    }

    @Override
    public ComputerScannerData getItem(int position) {
        return computerScannerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's hashCode is used as the id rather than its position, so two entries with
        // equal hash codes get the same id.
        return computerScannerList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // A recycled row is reused as is, and a new one is inflated only when none is given; both
        // paths then have their texts overwritten below.
        if (v == null) {
            LayoutInflater inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.comp_computer_scanner_list_item_row, null);
        }

        TextView computerName = (TextView) v.findViewById(R.id.computerName);
        TextView ipAddress = (TextView) v.findViewById(R.id.ipAddress);

        // Both texts are set on every call, so a recycled row never shows the previous entry's
        // name or IP.
        computerName.setText(computerScannerList.get(position).getName());
        ipAddress.setText(computerScannerList.get(position).getIp());

        return v;

    }

    public int getmSelectedPosition() {
        return mSelectedPosition;
    }

    public void setmSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;
    }
}
