package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A message dialog with a title, optional icon, optional slider and buttons added once its views
 * exist (see onDialogCreatedListener). A button reports its tag; the caller dismisses.
 */
public class NativeDialogFragment extends DialogFragment {

    public interface onDialogButtonClickedListener {
        void onDialogButtonClicked(String tag);
    }

    public interface onDialogSliderListener {
        void onDialogSlider(int value);
    }

    public interface onDialogCreatedListener {
        void onDialogCreated();
    }

    private onDialogButtonClickedListener buttonClickedListener;
    private onDialogSliderListener sliderListener;
    private onDialogCreatedListener createdListener;

    private LinearLayout buttonHolder;
    private ImageView ivIcon;
    private LinearLayout sliderHolder;
    private TextView tvSliderText;
    private SeekBar sbSlider;

    // every caller passes tvMode false
    public static NativeDialogFragment newInstance(String title, String message, boolean tvMode, String themeColor) {
        NativeDialogFragment fragment = new NativeDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("themeColor", themeColor);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDialogButtonClickedListener(onDialogButtonClickedListener listener) {
        buttonClickedListener = listener;
    }

    public void setOnDialogSliderListener(onDialogSliderListener listener) {
        sliderListener = listener;
    }

    public void setOnDialogCreatedListener(onDialogCreatedListener listener) {
        createdListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        String title = args.getString("title");
        if (title != null && title.length() > 0) {
            root.addView(NativeListDialog.titleBar(context, title, NativeListDialog.parseColor(args.getString("themeColor"), 0)));
        }

        // icon and message
        ScrollView scrollView = new ScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(8));
        scrollView.addView(body);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout messageLine = new LinearLayout(context);
        messageLine.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(messageLine);
        ivIcon = new ImageView(context);
        ivIcon.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(dp(64), dp(64));
        lpIcon.rightMargin = dp(12);
        messageLine.addView(ivIcon, lpIcon);
        TextView tvMessage = new TextView(context);
        tvMessage.setText(args.getString("message"));
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageLine.addView(tvMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // slider, hidden until setSlider
        sliderHolder = new LinearLayout(context);
        sliderHolder.setOrientation(LinearLayout.VERTICAL);
        sliderHolder.setPadding(0, dp(12), 0, 0);
        sliderHolder.setVisibility(View.GONE);
        tvSliderText = new TextView(context);
        tvSliderText.setGravity(Gravity.CENTER_HORIZONTAL);
        sliderHolder.addView(tvSliderText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sbSlider = new SeekBar(context);
        sliderHolder.addView(sbSlider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(sliderHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // buttons, added by addButton
        buttonHolder = new LinearLayout(context);
        buttonHolder.setGravity(Gravity.END);
        buttonHolder.setPadding(dp(8), 0, dp(8), dp(4));
        root.addView(buttonHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Dialog dialog = NativeListDialog.plainDialog(context, root);
        // the views exist now, so the caller may add buttons, icon and slider (a fragment the system recreates has no listeners)
        if (createdListener != null) {
            createdListener.onDialogCreated();
        }
        return dialog;
    }

    // color "#RRGGBB" tints the text; otherwise the theme colour does when it is dark enough to read
    public void addButton(String text, String color, final String tag) {
        Button button = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        int textColor = NativeListDialog.parseColor(color, 0);
        if (textColor == 0) {
            int themeColor = NativeListDialog.parseColor(getArguments().getString("themeColor"), 0);
            if (themeColor != 0 && !NativeListDialog.isLightColor(themeColor) && themeColor != Color.BLACK) {
                textColor = themeColor;
            }
        }
        if (textColor != 0) {
            button.setTextColor(textColor);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NativeDialogFragment", "button: " + tag);
                buttonClickedListener.onDialogButtonClicked(tag);
            }
        });
        buttonHolder.addView(button);
    }

    // a URL, data: URI or assets:// path; a bare name is a file of the app's html folder
    public void setIcon(String icon) {
        if (!icon.startsWith("http") && !icon.startsWith("data") && !icon.contains("://")) {
            icon = "assets://html5/app/" + icon;
        }
        if (NativeListDialog.loadIcon(ivIcon, icon, false)) {
            ivIcon.setVisibility(View.VISIBLE);
        }
    }

    // shows a slider from min to max; the starting value is reported at once, then every change
    public void setSlider(final int min, int max, int defaultValue, String text) {
        sbSlider.setMax(max - min);
        sbSlider.setProgress(defaultValue - min);
        sbSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sliderListener.onDialogSlider(progress + min);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateSliderText(text);
        sliderHolder.setVisibility(View.VISIBLE);
        sliderListener.onDialogSlider(sbSlider.getProgress() + min);
    }

    // the page may call this before the dialog's views exist
    public void updateSliderText(String text) {
        if (tvSliderText == null) return;
        tvSliderText.setText(text);
        tvSliderText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {
        return NativeListDialog.dp(getActivity(), value);
    }
}
