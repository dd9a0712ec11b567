/*
 * Builds a colour picker dialog entirely in code: a preview with hex text, a grid of 24 swatches
 * in rows of six, and red, green and blue sliders in a scroll view, with Cancel and OK below.
 * Every change goes through setColor, which stores currentColor and updates the preview, the text
 * and all three sliders. OK turns currentColor into "#RRGGBB", passes it to the listener if one is
 * set, then dismisses. The window itself comes from NativeListDialog.plainDialog.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A plain colour picker: a grid of swatches and red, green and blue sliders. OK reports the colour
 * as "#RRGGBB"; cancelling reports nothing.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    public interface onColorSelectedListener {
        void onColorSelected(String color);
    }

    /**
     * 24 entries, which at six per row fill exactly four rows.
     */
    private static final String[] SWATCHES = {
            "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3",
            "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#CDDC39",
            "#FFEB3B", "#FFC107", "#FF9800", "#FF5722", "#795548", "#607D8B",
            "#000000", "#424242", "#9E9E9E", "#E0E0E0", "#FFFFFF", "#1E88E5"
    };
    /**
     * A new row starts whenever i % 6 == 0, that is at swatches 0, 6, 12 and 18.
     */
    private static final int SWATCHES_PER_ROW = 6;

    private onColorSelectedListener colorSelectedListener;
    /**
     * Starts as the first swatch; setColor makes it opaque when the dialog is built.
     */
    private int currentColor = Color.parseColor(SWATCHES[0]);

    private View preview;
    private TextView tvHex;
    /**
     * Index 0 is red, 1 green, 2 blue. They are filled in the slider loop before setColor first
     * writes to them.
     */
    private SeekBar[] sliders = new SeekBar[3];

    public void setOnColorSelectedListener(onColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(8));

        TextView tvTitle = new TextView(context);
        tvTitle.setText("Pick a Color");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(tvTitle);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(body);
        // Zero height with weight 1 lets the scroll area take only the space left between the
        // title and the buttons, so the buttons stay on screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // preview and hex value
        LinearLayout previewLine = new LinearLayout(context);
        previewLine.setOrientation(LinearLayout.HORIZONTAL);
        previewLine.setGravity(Gravity.CENTER_VERTICAL);
        previewLine.setPadding(0, dp(12), 0, dp(12));
        preview = new View(context);
        previewLine.addView(preview, new LinearLayout.LayoutParams(dp(48), dp(48)));
        tvHex = new TextView(context);
        tvHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvHex.setPadding(dp(12), 0, 0, 0);
        previewLine.addView(tvHex);
        body.addView(previewLine);

        // swatch grid
        LinearLayout swatchRow = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % SWATCHES_PER_ROW == 0) {
                swatchRow = new LinearLayout(context);
                swatchRow.setOrientation(LinearLayout.HORIZONTAL);
                body.addView(swatchRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
            }
            final int swatchColor = Color.parseColor(SWATCHES[i]);
            View swatch = new View(context);
            swatch.setBackgroundColor(swatchColor);
            swatch.setFocusable(true);
            swatch.setContentDescription(SWATCHES[i]);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(swatchColor);
                }
            });
            LinearLayout.LayoutParams lpSwatch = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lpSwatch.setMargins(dp(2), dp(2), dp(2), dp(2));
            // Never null here, because swatch 0 always starts a row.
            swatchRow.addView(swatch, lpSwatch);
        }

        // red, green and blue sliders
        String[] labels = {"R", "G", "B"};
        for (int i = 0; i < 3; i++) {
            LinearLayout sliderLine = new LinearLayout(context);
            sliderLine.setOrientation(LinearLayout.HORIZONTAL);
            sliderLine.setGravity(Gravity.CENTER_VERTICAL);
            sliderLine.setPadding(0, dp(8), 0, 0);
            TextView tvLabel = new TextView(context);
            tvLabel.setText(labels[i]);
            tvLabel.setTypeface(Typeface.DEFAULT_BOLD);
            sliderLine.addView(tvLabel, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setColor calls setProgress, which fires this listener with fromUser false.
                    // Without the check, each update made in code would call setColor again.
                    if (fromUser) {
                        // Builds the colour from all three sliders, for example 255, 128 and 0
                        // give "#FF8000".
                        setColor(Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            sliders[i] = slider;
            sliderLine.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            body.addView(sliderLine);
        }

        // cancel and OK
        LinearLayout buttonHolder = new LinearLayout(context);
        buttonHolder.setOrientation(LinearLayout.HORIZONTAL);
        buttonHolder.setGravity(Gravity.END);
        Button btCancel = new Button(context, null, android.R.attr.borderlessButtonStyle);
        btCancel.setText(android.R.string.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttonHolder.addView(btCancel);
        Button btOk = new Button(context, null, android.R.attr.borderlessButtonStyle);
        btOk.setText(android.R.string.ok);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String picked = toHex(currentColor);
                Log.d("ColorPickerDialogFragment", "picked " + picked);
                if (colorSelectedListener != null) {
                    colorSelectedListener.onColorSelected(picked);
                }
                dismiss();
            }
        });
        buttonHolder.addView(btOk);
        root.addView(buttonHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must run after the preview, hex text and sliders exist, because setColor writes to all
        // of them.
        setColor(currentColor);
        return NativeListDialog.plainDialog(context, root);
    }

    // shows the colour in the preview, hex text and sliders
    private void setColor(int color) {
        // Forces full opacity, for example 0x00123456 becomes 0xFF123456.
        currentColor = color | 0xFF000000;
        preview.setBackgroundColor(currentColor);
        tvHex.setText(toHex(currentColor));
        sliders[0].setProgress(Color.red(currentColor));
        sliders[1].setProgress(Color.green(currentColor));
        sliders[2].setProgress(Color.blue(currentColor));
    }

    private static String toHex(int color) {
        // Drops alpha and prints each channel as two upper-case hex digits, for example 0xFF1E88E5
        // gives "#1E88E5"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
    }

    private int dp(int value) {
        // Converts through the activity, so it only works while the fragment is attached.
        return NativeListDialog.dp(getActivity(), value);
    }
}
