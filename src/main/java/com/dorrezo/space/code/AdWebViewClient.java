/*
 * Bridges a WebView that shows an ad page to a BaseWebController. A finished page becomes an
 * onLoadSuccess call on the controller's page listener, and resource errors are forwarded to the
 * controller. Navigations to schemes other than the browser-internal ones are reported as clicks
 * and then routed outside the WebView. The loadFailed flag is reset in onPageStarted and set by a
 * main-frame error, so a page whose main frame failed is not reported as loaded when
 * onPageFinished follows. Navigation handling needs the controller's placement id; without one,
 * the WebView's default handling applies.
 */
package com.dorrezo.space.code;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {

    /**
     * Supplies the page listener, the placement id and the error sink; the load and error
     * callbacks check it for null before use.
     */
    public final BaseWebController webController;

    /**
     * Whether the main frame of the page now loading failed; such a page is reported through
     * onReceivedError, so onPageFinished does not count it as loaded.
     */
    private boolean loadFailed;

    public AdWebViewClient(BaseWebController baseWebController) {
        webController = baseWebController;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset on each new load, so a failure on an earlier page does not suppress the success
        // report for this one.
        loadFailed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Success is reported only when no main-frame error has arrived since onPageStarted and a
        // page listener is registered.
        if (!loadFailed && webController != null && webController.getPageListener() != null) {
            webController.getPageListener().onLoadSuccess();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String url = request.getUrl().toString();
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        // Failures of subresources such as images or scripts are still forwarded to the
        // controller, but they do not mark the page as failed.
        if (request.isForMainFrame()) {
            loadFailed = true;
        }
        if (webController != null) {
            webController.onReceivedError(url, errorCode, description);
        }
        super.onReceivedError(view, request, error);
        
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String pid = webController.getPlacementId();
        Uri uri = request.getUrl();
        // Without a placement id or a URL scheme, the request falls through to the WebView's
        // default handling.
        if (pid != null && uri != null && uri.getScheme() != null) {
            String scheme = uri.getScheme().toLowerCase();
            // 浏览器内部协议交由 WebView 自行处理
            if (!scheme.equals("about")
                    && !scheme.equals("file")
                    && !scheme.equals("blob")
                    && !scheme.equals("data")
                    && !scheme.equals("javascript")
                    && !scheme.equals("chrome")) {
                try {
                    // Any link the page opens beyond its own load is a click on the ad.
                    if (webController.getPageListener() != null) {
                        // The click is reported before deciding where the link goes, so it is
                        // counted even if opening it later throws or falls back to the WebView.
                        webController.getPageListener().onClicked(uri.toString());
                    }
                    if ("nativebrowser".equals(scheme)
                            || "nativewebview".equals(scheme)) {
                        String rawUrl = uri.getQueryParameter("url");
                        if (!TextUtils.isEmpty(rawUrl)) {
                            if ("nativebrowser".equals(scheme)) {
                                IntentHelper.openBrowser(rawUrl);
                                return true;
                            } else {
                                IntentHelper.startWebActivity(0, pid, rawUrl, null);
                                return true;
                            }
                        }
                    }
                    // Returning true stops the WebView from loading the URL itself; if neither
                    // helper claims the URI, the WebView navigates normally.
                    if (IntentHelper.openGooglePlay(uri) || IntentHelper.openIntentUri(uri, scheme)) {
                        return true;
                    }
                } catch (Exception e) {
                    // A failure in any handler is only logged, and the request then falls through
                    // to the default handling.
                    Log.w("d1", "Error processing intent and APK", e);
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
