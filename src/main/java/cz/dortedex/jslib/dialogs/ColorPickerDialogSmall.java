/*
 * Dialog that shows a palette in a grid through ColorPickerAdapter. Tapping a cell dismisses the
 * dialog and passes that cell's color to the listener given at construction. The constructor only
 * stores the palette and listener; the grid is built in onCreate, when the dialog is first shown.
 */
package cz.dortedex.jslib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cz.dortedex.jslib.R;

/**
 * Small Color Picker dialog to choose color from pallete
 */
public class ColorPickerDialogSmall extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;

    private String[][] COLORS_PALLETE;

    /**
     * Constructor
     * @param listener Listener called when color_picker changed
     */
    public ColorPickerDialogSmall(Context context, OnColorChangedListener listener, String[][] COLORS_PALLETE) {
        super(context);
        mListener = listener;
        this.COLORS_PALLETE = COLORS_PALLETE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_small_color_picker);

        //region Color
        GridView gridViewColors = (GridView) findViewById(R.id.gridViewColors);
        // The palette strings are parsed here, so a malformed entry throws while the dialog is
        // being created.
        gridViewColors.setAdapter(new ColorPickerAdapter(getContext(), COLORS_PALLETE));
        gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Reads the Integer that ColorPickerAdapter stored as the cell's tag and unboxes
                // it.
                int color = (int) view.getTag();
                // Runs after dismiss() has been requested; a null listener throws here.
                mListener.colorChanged(color);
            }
        });

        OnColorChangedListener listener = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
        };

//endregion

        setTitle(R.string.dialog_title_colorpicker);
    }
}
