/*
 * Builds its whole view in code: a vertical layout holding a title and a WebView. All three
 * values, the two colours and the URL, come from the fragment's arguments, so the fragment must be
 * created with a Bundle holding those keys.
 */
package com.bralevo.installer.app.support;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevo.installer.app.R;

/**
 * The support page: its defaultSupportURL argument in a WebView, under a title, in the
 * installer's BACKGROUND_COLOR and TEXT_COLOR arguments.
 */
public class FragmentSupport extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read without a check, so the fragment has to be given them before it is
        // shown.
        Bundle arguments = getArguments();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Being clickable, the layout consumes touches, so they do not reach views underneath the
        // page.
        layout.setClickable(true);
        // Color.parseColor throws IllegalArgumentException for a malformed colour, e.g. "0D47A1"
        // without its leading '#'.
        layout.setBackgroundColor(Color.parseColor(arguments.getString("BACKGROUND_COLOR")));

        TextView title = new TextView(getActivity());
        title.setText(R.string.support);
        title.setTextColor(Color.parseColor(arguments.getString("TEXT_COLOR")));
        layout.addView(title);

        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(arguments.getString("defaultSupportURL"));
        // The WebView takes the full width and the remaining height under the title.
        layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return layout;
    }
}
