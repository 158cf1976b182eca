/*
 * Routes WebView permission, file-chooser and geolocation callbacks to MainActivity. The
 * permission and geolocation decisions are posted to the UI thread as AckTimeoutTask kind 0 and
 * ConnectRunnable kind 0.
 */
package net.torvabex.bydauto.companion;

import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class CompanionChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public CompanionChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        activity.runOnUiThread(new AckTimeoutTask(this, request, 0));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser callback may be pending, so an older one is answered with null first
        // and its page is not left waiting.
        if (activity.fileChooserCallback != null) { activity.fileChooserCallback.onReceiveValue(null); activity.fileChooserCallback = null; }
        activity.fileChooserCallback = filePathCallback;
        // Opens a chooser for any openable file type under request code 1002. If it cannot start,
        // the stored callback is cleared and false tells WebView the chooser was not shown.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            activity.startActivityForResult(Intent.createChooser(intent, "APNfinity — اختر ملفاً لإرساله للسيارة"), 1002);
            return true;
        } catch (Exception ex) { activity.fileChooserCallback = null; return false; }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        activity.runOnUiThread(new ConnectRunnable(this, origin, callback, 0));
    }
}
