/*
 * Shows a web ad page filling the screen inside a dialog, with a Close button over its top-end
 * corner. newInstance stores the market id and platform in the fragment arguments, which survive
 * re-creation, and onCreateDialog reads them to build the page address. onDestroyView destroys the
 * WebView built there.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The market's native ad page shown full screen (the TV interstitial). Back or the close button
 * ends it.
 */
public class ApeAppsTvAdDialogFragment extends DialogFragment {

    private WebView webView;

    /**
     * Use this factory rather than the constructor; onCreateDialog reads the arguments without a
     * null check.
     */
    public static ApeAppsTvAdDialogFragment newInstance(String marketId, String platform) {
        ApeAppsTvAdDialogFragment fragment = new ApeAppsTvAdDialogFragment();
        Bundle args = new Bundle();
        args.putString("marketId", marketId);
        args.putString("platform", platform);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();

        FrameLayout root = new FrameLayout(context);

        // same page as BannerAdHelper's native ad, on a black background (so a light foreground)
        String url = "https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a="
                + args.getString("marketId") + "&p=" + args.getString("platform") + "&kg=0";
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        Log.d("ApeAppsTvAdDialogFragment", "loading " + url);
        webView.loadUrl(url);
        // Added first, so the button added later draws on top of the page within the FrameLayout.
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button btClose = new Button(context);
        btClose.setText("Close");
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(btClose, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Gives the button focus so that key navigation starts on it and select dismisses at once.
        btClose.requestFocus();

        // a full-screen theme, so the window fills the screen on a black background
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Frees the WebView when the view goes; the next onCreateDialog builds a new one.
        webView.destroy();
        super.onDestroyView();
    }
}
