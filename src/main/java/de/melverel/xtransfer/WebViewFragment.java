package de.melverel.xtransfer;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * The X-Transfer screen's content: a page in the colours the launch passed (PRIMARY, SECONDARY,
 * ON_SECONDARY) naming this device (friendlyName, make, model).
 */
public class WebViewFragment extends Fragment {
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String name = args.getString("friendlyName", "");
        String device = (args.getString("make", "") + " " + args.getString("model", "")).trim();
        String html = "<html><body style=\"margin:0;padding:24px;font-family:sans-serif;background:"
                + css(args, "SECONDARY", "#fff4f8ff") + ";color:" + css(args, "ON_SECONDARY", "#ff4d4d4d") + "\">"
                + "<h1 style=\"color:" + css(args, "PRIMARY", "#ff206989") + "\">X-Transfer</h1>"
                + "<p>" + TextUtils.htmlEncode(name) + "</p>"
                + "<p>" + TextUtils.htmlEncode(device) + "</p>"
                + "</body></html>";
        webView = new WebView(inflater.getContext());
        webView.setBackgroundColor(Color.parseColor(args.getString("SECONDARY", "#fff4f8ff")));
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return webView;
    }

    /** An Android colour extra ("#aarrggbb" or "#rrggbb") as CSS "#rrggbb". */
    public static String css(Bundle args, String key, String fallback) {
        String value = args.getString(key);
        return String.format(Locale.ENGLISH, "#%06x", Color.parseColor(value != null ? value : fallback) & 0xffffff);
    }
}
