package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

    public static ApeAppsTvAdDialogFragment newInstance(String marketId, String platform) {
        ApeAppsTvAdDialogFragment fragment = new ApeAppsTvAdDialogFragment();
        Bundle args = new Bundle();
        args.putString("marketId", marketId);
        args.putString("platform", platform);
        fragment.setArguments(args);
        return fragment;
    }

    // same page as BannerAdHelper's native ad, on a black background (so a light foreground)
    static String getAdUrl(String marketId, String platform) {
        return "https://market.vendor.example/app_resources/native_banner_display.php?"
                + "bc=000000"
                + "&dt=0"
                + "&a=" + marketId
                + "&p=" + platform
                + "&kg=0";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();

        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getAdUrl(args.getString("marketId"), args.getString("platform"));
        Log.d("ApeAppsTvAdDialogFragment", "loading " + url);
        webView.loadUrl(url);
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
        btClose.requestFocus();

        dialog.setContentView(root);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
