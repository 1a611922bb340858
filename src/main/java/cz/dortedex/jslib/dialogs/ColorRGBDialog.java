/*
 * Dialog for composing an ARGB color with four seek bars, each ranging 0–255 and starting from an
 * initial color. Each bar's handler stores its channel and calls updateColor. updateColor rebuilds
 * currentColor and refreshes the preview swatch and the ARGB and hex labels. The set button hands
 * currentColor to the listener and closes the dialog; cancel only closes it.
 */
package cz.dortedex.jslib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dortedex.jslib.R;

public class ColorRGBDialog extends Dialog {
    private OnColorChangedListener mListener;

    Button buttonSetColor;
    Button buttonCancel;

    SeekBar seekBarR;
    SeekBar seekBarG;
    SeekBar seekBarB;
    SeekBar seekBarA;
    private TextView textViewRGBVal;
    private TextView textViewHEXVal;
    private LinearLayout linearLayoutColor;

    /**
     * Channel values written by the seek bar handlers, each 0–255; updateColor combines them.
     */
    int colorR = 0;
    int colorG = 0;
    int colorB = 0;
    int colorA = 0;
    /**
     * Latest combined color; the set button reports this value.
     */
    int currentColor;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorRGBDialog(Context context, int initColor, OnColorChangedListener l) {
        super(context);

        mListener = l;
        // The content view must be set before initComponents, because that method finds every view
        // by id in this layout.
        setContentView(R.layout.dialog_color_rgb);

        setTitle(context.getString(R.string.dialog_title_colorrgb));
        // Stretches the dialog window to full screen width; its height wraps the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        initComponents();
        // All four channels are read before any bar moves. A setProgress call that fires its
        // handler then refreshes the preview with the other channels already at their initial
        // values.
        colorR = Color.red(initColor);
        colorG = Color.green(initColor);
        colorB = Color.blue(initColor);
        colorA = Color.alpha(initColor);
        // setProgress calls the change listeners only when a bar moves, so updateColor is called
        // explicitly afterwards.
        seekBarR.setProgress(colorR);
        seekBarG.setProgress(colorG);
        seekBarB.setProgress(colorB);
        seekBarA.setProgress(colorA);

        updateColor();
    }

    private void initComponents()
    {
        linearLayoutColor = (LinearLayout) findViewById(R.id.linearLayoutColor);
        textViewRGBVal = (TextView) findViewById(R.id.textViewRGBVal);
        textViewHEXVal = (TextView) findViewById(R.id.textViewHEXVal);

        seekBarR = (SeekBar) findViewById(R.id.seekBarR);
        seekBarG = (SeekBar) findViewById(R.id.seekBarG);
        seekBarB = (SeekBar) findViewById(R.id.seekBarB);
        seekBarA = (SeekBar) findViewById(R.id.seekBarA);
        // This runs before the constructor's setProgress calls, which clamp to the current max.
        // Each bar can then take a full channel byte, so an initial 200 stays 200.
        seekBarR.setMax(255);
        seekBarG.setMax(255);
        seekBarB.setMax(255);
        seekBarA.setMax(255);

        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // This handler runs for user drags and for programmatic setProgress alike, because
                // fromUser isn't checked.
                colorR = progress;
                updateColor();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                colorG = progress;
                updateColor();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                colorB = progress;
                updateColor();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        seekBarA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                colorA = progress;
                updateColor();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });


        buttonCancel = (Button) findViewById(R.id.Cancel);
        buttonSetColor = (Button) findViewById(R.id.setColor);

        buttonSetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the color exactly as updateColor last combined it, alpha included.
                mListener.colorChanged(currentColor);
                dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void updateColor()
    {
        // A=255, R=16, G=32 and B=48 give 0xFF102030.
        currentColor = Color.argb(colorA, colorR, colorG, colorB);
        linearLayoutColor.setBackgroundColor(currentColor);

        textViewRGBVal.setText(String.format("ARGB(%d,%d,%d,%d)", colorA, colorR, colorG, colorB));
        // The mask keeps only the low 24 bits, so 0xFF102030 shows as #102030 and this label
        // doesn't change with alpha.
        textViewHEXVal.setText(String.format("#%06X", (0xFFFFFF & currentColor)));
    }
}
