package net.torvabex.bydauto.companion;

import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Serves bundled web assets to the WebView: JS/CSS from .vlt vault files, fonts and JSON straight from assets.
public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * Read-only after construction, and the same instance is attached to every asset response.
     */
    public final Map headers;

    public AssetWebViewClient(MainActivity activity) {
        this.activity = activity;
        Map headers = new HashMap();
        // Lets content from any origin read these responses.
        headers.put("Access-Control-Allow-Origin", "*");
        // Lets the WebView cache responses for one day (86400 s).
        headers.put("Cache-Control", "public, max-age=86400");
        this.headers = Collections.unmodifiableMap(headers);
    }

    /**
     * Returns true when the WebView must not load the URL itself, and false to let it proceed.
     */
    public final boolean handleExternalUrl(Uri url) {
        if(url == null) {
            // A null URL is blocked.
            return true;
        }
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.US);
        if("file".equals(scheme)) {
            String host = url.getHost();
            String path = url.getPath();
            // A file URL loads in the WebView only when it has no host and its path is under
            // /android_asset/www/. Any other file URL is blocked and not opened externally.
            return host != null && !host.isEmpty() || path == null || !path.startsWith("/android_asset/www/");
        }
        // HTTPS targets accepted by MainActivity.isAllowedNavigation stay inside the WebView.
        if("https".equals(scheme) && MainActivity.isAllowedNavigation(url, this.activity.webView)) {
            return false;
        }
        // Other web, phone, mail and map URLs go to an external app, and failures such as a
        // missing handler are ignored. The WebView load is blocked either way, and other schemes
        // are simply blocked.
        if("https".equals(scheme) || "http".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", url);
                // 0x10000000 is FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(0x10000000);
                this.activity.startActivity(intent);
            }
            catch(Throwable ignored) {
            }
        }
        return true;
    }

    /**
     * Returns null, letting the WebView load normally, for other URLs, unsafe paths, unlisted
     * extensions, empty vault data, missing files or any error.
     */
    public final WebResourceResponse interceptAssetRequest(String rawUrl) {
        if(rawUrl == null) {
            return null;
        }
        if(!rawUrl.startsWith("file:///android_asset/www/")) {
            return null;
        }
        try {
            String relativePath = rawUrl.substring(26);
            // 63 is '?' and 35 is '#'. Cutting the query and then the fragment turns
            // js/app.js?v=2#x into js/app.js.
            int query = relativePath.indexOf(63);
            if(query >= 0) {
                relativePath = relativePath.substring(0, query);
            }
            int fragment = relativePath.indexOf(35);
            if(fragment >= 0) {
                relativePath = relativePath.substring(0, fragment);
            }
            // Rejects empty paths, any "..", a leading slash and backslashes, so lookups stay
            // under www/.
            if(!relativePath.isEmpty() && !relativePath.contains("..") && !relativePath.startsWith("/") && !relativePath.contains("\\")) {
                String lower = relativePath.toLowerCase(Locale.US);
                if(lower.endsWith(".js") || lower.endsWith(".css")) {
                    // Script and stylesheet bodies come only from the bytes
                    // ApiSecurity.loadEncryptedAsset returns for the .vlt name, e.g.
                    // www/js/app.js.vlt. If those are null or empty, null is returned.
                    byte[] encrypted = ApiSecurity.loadEncryptedAsset(this.activity, "www/" + relativePath + ".vlt");
                    if(encrypted != null && encrypted.length > 0) {
                        String mime = lower.endsWith(".css") ? "text/css" : "application/javascript";
                        return new WebResourceResponse(mime, "UTF-8", 200, "OK", this.headers, new ByteArrayInputStream(encrypted));
                    }
                }
                else if(lower.endsWith(".woff2") || lower.endsWith(".woff") || lower.endsWith(".ttf") || lower.endsWith(".json")) {
                    String mime = lower.endsWith(".woff2") ? "font/woff2" : (lower.endsWith(".woff") ? "font/woff" : (lower.endsWith(".ttf") ? "font/ttf" : "application/json"));
                    // Fonts get a null encoding because they are binary, while JSON is declared
                    // UTF-8.
                    String encoding = lower.endsWith(".json") ? "UTF-8" : null;
                    // The opened stream is handed to the WebView to read. A missing file throws
                    // here and is caught, returning null.
                    InputStream input = this.activity.getAssets().open("www/".concat(relativePath));
                    return new WebResourceResponse(mime, encoding, 200, "OK", this.headers, input);
                }
            }
        }
        catch(Throwable ignored) {
        }
        return null;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Marks the page and the bridge as not ready once the renderer is gone.
        this.activity.pageLoaded = false;
        WebViewHolder bridge = this.activity.bridge;
        if(bridge != null) {
            bridge.ready = false;
        }
        // Cleanup is posted to the handler rather than run inside this callback.
        this.activity.handler.post(new CleanupTask(this, 2));
        // Returning true reports the crash as handled, so the app process is not killed; the dead
        // WebView instance cannot be used again.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if(request != null && request.getUrl() != null) {
            WebResourceResponse response = this.interceptAssetRequest(request.getUrl().toString());
            if(response != null) {
                return response;
            }
        }
        // Requests not served from assets get the default handling.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The string-URL overload applies the same asset logic as the request overload.
        WebResourceResponse response = this.interceptAssetRequest(url);
        if(response != null) {
            return response;
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL is blocked.
        return request == null || request.getUrl() == null ? true : this.handleExternalUrl(request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Blank URLs are blocked, and any parse failure below also blocks.
        if(url == null || url.trim().isEmpty()) {
            return true;
        }
        try {
            return this.handleExternalUrl(Uri.parse(url));
        }
        catch(Throwable ignored) {
            return true;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The ready flags are set first, then the launch intent is handled against the loaded
        // page.
        this.activity.pageLoaded = true;
        if(this.activity.bridge != null) {
            this.activity.bridge.ready = true;
        }
        // Runs on every page finish, reloads included, so the current intent is handled again each
        // time.
        this.activity.handleLaunchIntent(this.activity.getIntent());
        // Removing before posting leaves a single pending timeoutRunnable, due 1.6 s after the
        // latest finish.
        this.activity.handler.removeCallbacks(this.activity.timeoutRunnable);
        this.activity.handler.postDelayed(this.activity.timeoutRunnable, 1600L);
    }
}
