/*
 * newInstance packs a layout id, a URL and an optional title into the arguments, and onCreateView
 * reads them back; the layout must hold the title, back and webview views. JavaScript is enabled.
 * A WebViewClient keeps http and https links in the WebView, sends other schemes to an ACTION_VIEW
 * intent and sets loaded when a page finishes. A WebChromeClient shows the page's title only when
 * no title was passed in. Both the back click and canGoBack go through the WebView history.
 */
package client.common.core.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;

/**
 * One web page under a title bar. The title is the given one, else the page's own. Web links open
 * in place and other links (tel:, mailto:, market:) in the app that takes them. Back walks the
 * page history and reports host event 1 on the first page.
 */
public class WebFragment extends BaseFragment {
    /**
     * Assigned in onCreateView, so canGoBack must not be called before the view exists.
     */
    public WebView webView;
    /**
     * True once a page has finished loading.
     */
    public boolean loaded;

    public static WebFragment newInstance(int layout, String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The arguments must have been set, as newInstance does; without them getArguments returns
        // null and this line throws.
        View view = inflater.inflate(args.getInt("layout"), container, false);
        final TextView titleView = view.findViewById(R.id.title);
        titleView.setText(args.getString("title"));
        view.findViewById(R.id.back).setOnClickListener(this);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // nothing here takes that link
                }
                // True tells the WebView not to load the link, whether or not an app took it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Checked on every title the page reports: with no title argument, each new page
                // title replaces the title bar text.
                if (args.getString("title") == null) {
                    titleView.setText(title);
                }
            }
        });
        String url = args.getString("url");
        if (url != null) {
            // With no URL the WebView stays blank.
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // canGoBack also takes the step back, so a click either moves back one page or, on the
        // first page, sends event 1 with 0 and null.
        if (v.getId() == R.id.back && !canGoBack()) {
            dispatchEvent(1, 0, null);
        }
    }

    /**
     * Goes one page back when there is one; false on the first page.
     */
    public boolean canGoBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
