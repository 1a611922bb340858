/*
 * Grid adapter that flattens a two-dimensional palette of hex color strings, row by row, into one
 * list. Each entry is shown as a square ImageView filled with that color. The color is also stored
 * as the view's tag, so click handlers can read it back as an Integer.
 */
package cz.dortedex.jslib.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cz.dortedex.jslib.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {

    private List<Integer> colorList = new ArrayList<Integer>();
    private Context context;
    /**
     * Side length in pixels of each cell, used for both its width and its height.
     */
    int colorPickerColumnSize;

    public ColorPickerAdapter(Context context, String[][] COLORS_PALLETE, int itemSize) {
        this.context = context;
        // An item size of -1 selects the color_picker_item_size dimension, truncated to int.
        if (itemSize == -1)
            colorPickerColumnSize = (int) context.getResources().getDimension(R.dimen.color_picker_item_size);
        else
            colorPickerColumnSize = itemSize;
        colorList = new ArrayList<>();
        for (int i = 0; i < COLORS_PALLETE.length; i++) {
            // Entries are hex digits without the '#', such as "FF0000" or "80FF0000".
            // Color.parseColor throws IllegalArgumentException for anything it can't read, which
            // aborts construction.
            for (int j = 0; j < COLORS_PALLETE[i].length; j++)
                colorList.add(Color.parseColor("#" + COLORS_PALLETE[i][j]));
        }
   }

    public ColorPickerAdapter(Context context, String[][] COLORS_PALLETE) {
        this(context, COLORS_PALLETE, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view keeps the size it was given when created, so only its color and tag are
        // refreshed.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(colorPickerColumnSize, colorPickerColumnSize));
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setBackgroundColor(colorList.get(position));
        imageView.setTag(colorList.get(position));
        return imageView;
    }

    @Override
    public int getCount() {
        return colorList.size();
    }

    @Override
    public Object getItem(int position) {
        return colorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
