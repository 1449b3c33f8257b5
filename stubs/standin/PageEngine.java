/*
 * Stand-in for the WebView engine under Robolectric, which never runs a page. It notes the web views
 * that were given a page; finishPages() then reports each page finished to its view's own
 * WebViewClient, as the engine does. What a page would load itself, such as its mraid:// URLs, the
 * caller hands to that WebViewClient too.
 */
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
    private static final List<WebView> loading = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loading.add(webView);
    }

    /** Reports the pages given since the last call finished; returns how many. */
    public static int finishPages() {
        int finished = 0;
        for (WebView view : loading) {
            loading.remove(view);
            shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/");
            finished++;
        }
        return finished;
    }

    /** Hands a URL the page loads to the view's WebViewClient; false when the client lets it through. */
    public static boolean pageLoads(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}
