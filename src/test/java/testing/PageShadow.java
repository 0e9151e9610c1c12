package testing;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no page: this shadow keeps every URL and script that the app hands a
 * WebView, in order, for {@link Phone} to play the page's part.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    static final List<Object[]> loaded = new ArrayList<>();

    @RealObject
    WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(new Object[]{webView, url});
    }
}
