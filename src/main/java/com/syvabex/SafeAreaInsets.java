/*
 * Draws the web view edge to edge and tells the page how much space system bars, display cutouts
 * and the keyboard take, as CSS custom properties on the document root. register must be called on
 * the bridge builder so every loaded page gets the values again, and setup runs once the webview
 * view exists to install the insets listener. Both paths read the latest insets held in fields,
 * and each update goes through script posted to the view's thread.
 */
package com.syvabex;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

final class SafeAreaInsets {
    private final BridgeActivity activity;
    private Insets systemInsets;
    private Insets imeInsets;

    SafeAreaInsets(BridgeActivity bridgeActivity) {
        this.activity = bridgeActivity;
        this.systemInsets = Insets.NONE;
        // Until the first insets arrive, a page load writes zero for every property.
        this.imeInsets = Insets.NONE;
    }

    static void onPageLoaded2(SafeAreaInsets safeAreaInsets, WebView webView) {
        safeAreaInsets.applyInsets(webView);
    }

    private void applyInsets(WebView webView) {
        WebView fWebView = webView;
        // Locale.US keeps the numbers in ASCII digits; the script returns early when the document
        // has no root element.
        String fJs = String.format(
                Locale.US,
                "(function(){var r=document.documentElement;if(!r)return;r.style.setProperty('--safe-area-inset-top','%1$dpx');r.style.setProperty('--safe-area-inset-right','%2$dpx');r.style.setProperty('--safe-area-inset-bottom','%3$dpx');r.style.setProperty('--safe-area-inset-left','%4$dpx');r.style.setProperty('--keyboard-inset-bottom','%5$dpx');})();",
                pxToDp(systemInsets.top),
                pxToDp(systemInsets.right),
                pxToDp(systemInsets.bottom),
                pxToDp(systemInsets.left),
                pxToDp(imeInsets.bottom)
        );
        // WebView calls must run on the view's thread, so the evaluation is posted there.
        fWebView.post(() -> {
            fWebView.evaluateJavascript(fJs, null);
        });
    }

    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        systemInsets = windowInsetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        if (view instanceof WebView) {
            applyInsets((WebView) view);
        }
        // The insets are returned as received rather than consumed.
        return windowInsetsCompat;
    }

    private boolean isEnabled() {
        return true;
    }

    private int pxToDp(int px) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds up after dividing by density: 24 px at density 2.75 is 8.73, sent as 9; a zero
        // density passes pixels through unchanged.
        return density > 0f ? (int) Math.ceil(px / density) : px;
    }

    void register(Bridge.Builder builder) {
        if (!isEnabled()) return;

        builder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                onPageLoaded2(SafeAreaInsets.this, webView);
            }
        });
    }

    void setup() {
        if (!isEnabled()) return;

        View webview = activity.findViewById(R.id.webview);
        if (webview == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        // Light status bar appearance asks for dark status bar icons over the page.
        WindowCompat.getInsetsController(activity.getWindow(), webview).setAppearanceLightStatusBars(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setStatusBarContrastEnforced(false);
            activity.getWindow().setNavigationBarContrastEnforced(true);
        }
        ViewCompat.setOnApplyWindowInsetsListener(webview,
                (view, windowInsetsCompat) -> onApplyWindowInsets(view, windowInsetsCompat)
        );
        // Asks for an insets dispatch now, so the page gets values without waiting for a later
        // window change.
        ViewCompat.requestApplyInsets(webview);
    }
}
