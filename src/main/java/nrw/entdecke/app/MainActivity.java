/*
 * Shows the site in a full-screen WebView and keeps the user inside it only for the site's own
 * pages. The WebViewClient sends mailto links and foreign links to other apps and tints the
 * progress bar for the site's own pages. The WebChromeClient drives the loading indicators and
 * hides the overlay once a page is complete. Geolocation prompts are answered at once when
 * location permission is already held; otherwise the callback is stored until
 * onRequestPermissionsResult resolves it. A failed host lookup sets hasErrorOccurred, which keeps
 * the overlay up until the error dialog is closed.
 */
package nrw.entdecke.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

    /**
     * Serves as both the start page and one of the two prefixes that mark a link as the site's
     * own.
     */
    private static final String URL = "https://www.entdecke.nrw/";
    private static final String COLOR_QUERY = "progressbarcolor";
    /**
     * Index i here pairs with colors[i], so both arrays must keep the same length and order;
     * "/region/muensterland/" at index 1 maps to "#c10e1a".
     */
    private static final String[] pathPrefixes = new String[]{"/region/ostwestfalen-lippe/", "/region/muensterland/", "/region/niederrhein/", "/region/ruhrgebiet/", "/region/duesseldorf-und-bergisches-land/", "/region/suedwestfalen/", "/region/koeln-bonn/", "/region/eifel-und-aachen/"};
    private static final String[] colors = new String[]{"#179470", "#c10e1a", "#009cdf", "#303880", "#d57d31", "#938011", "#612978", "#80b03e"};
    private static final String MAILTO_PREFIX = "mailto:";
    /**
     * onRequestPermissionsResult matches on this value to find the answer for a stored geolocation
     * prompt.
     */
    private static final int LOCATION_REQUEST_CODE = 1;

    private WebView mWebView;
    private RelativeLayout mOverlayLayout;
    private ProgressBar mProgressBar;
    private ProgressBar mSpinner;

    /**
     * While true, onProgressChanged leaves the overlay visible so it stays behind the error
     * dialog.
     */
    private boolean hasErrorOccurred;
    /**
     * False until the first page reaches 100%; it decides between the full-screen spinner and the
     * thin progress bar.
     */
    private boolean hasLoaded;

    /**
     * Pending geolocation request, held while the system permission dialog is open and cleared
     * once it is answered.
     */
    private String mGeolocationOrigin;
    private GeolocationPermissions.Callback mGeolocationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mOverlayLayout = findViewById(R.id.overlay_layout);
        mWebView = findViewById(R.id.web_view);
        mWebView.setFitsSystemWindows(true);
        mProgressBar = findViewById(R.id.progress_bar);
        mSpinner = findViewById(R.id.spinner);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        // Third-party cookies are set per WebView, so this call needs the view, unlike the global
        // setAcceptCookie below.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView.loadUrl(URL);

    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        // On the first load, progress 40 shows the spinner at 40 and hides the bar. After
        // hasLoaded is set, a later page at 60 shows the bar at 60 and hides the spinner.
        public void onProgressChanged(WebView view, int progress) {
            if (!hasLoaded) {
                mSpinner.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
                mSpinner.setProgress(progress);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
                mProgressBar.setProgress(progress);
                mSpinner.setVisibility(View.INVISIBLE);
            }

            // Indicators still update during an error, but the overlay must not be hidden while
            // the dialog is showing.
            if (hasErrorOccurred) return;

            if (progress == 100) {
                if (!hasLoaded) {
                    hasLoaded = true;
                }
                mOverlayLayout.setVisibility(View.GONE);
                findViewById(R.id.root).setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorWhite));
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // The WebView fills this message's data with the focused link under the key "url" and
            // delivers it to CreateWindowHandler. Returning false means no new window is created,
            // and resultMsg goes unused.
            Message href = new Message();
            href.setTarget(new CreateWindowHandler(MainActivity.this));
            view.requestFocusNodeHref(href);
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // The last argument, false, tells the WebView not to remember the decision, so each
            // origin is asked again in later sessions.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // you're good to call the callback already
                callback.invoke(origin, true, false);
            } else {
                // Kept so onRequestPermissionsResult can answer this prompt once the user decides.
                mGeolocationOrigin = origin;
                mGeolocationCallback = callback;

                // This returns true after an earlier denial, and then the explanation dialog is
                // shown before the system request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showRequestPermissionRationale();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_REQUEST_CODE);
                }
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            if (url.startsWith(MAILTO_PREFIX)) {
                Intent i = new Intent(Intent.ACTION_SENDTO)
                        .setData(uri);
                startActivity(Intent.createChooser(i, getString(R.string.send_mail_via)));
                return true;
            }

            // Both the www and the bare host count as the site, so either form stays in the
            // WebView.
            boolean isOwnSite = url.startsWith(URL) || url.startsWith("https://entdecke.nrw/");

            // getQueryParameter throws UnsupportedOperationException on an opaque URI, so the
            // hierarchical check must come first. A valid color in the query takes precedence over
            // the path-based color.
            if (isOwnSite && uri.isHierarchical()) {
                // For "?progressbarcolor=ff0000" the bar is tinted "#ff0000". Returning false lets
                // the WebView load the page itself.
                String colorString = uri.getQueryParameter(COLOR_QUERY);
                if (colorString != null) {
                    try {
                        int progressbarColor = Color.parseColor("#" + colorString);
                        mProgressBar.getProgressDrawable().setColorFilter(progressbarColor, PorterDuff.Mode.SRC_IN);
                        return false;
                    } catch (IllegalArgumentException e) {
                        // An invalid color falls back to the path-based color below.
                    }
                }
            }

            if (isOwnSite) {
                setProgressBarColorByPath(uri.getPath());
                return false;
            }

            // Any other link opens through a chooser, and returning true keeps the WebView from
            // loading it.
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setData(uri);
            startActivity(Intent.createChooser(i, getString(R.string.open_anbieter)));

            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failed host lookups of the page itself open the error dialog. Every other error
            // code, and any failed sub-resource, is ignored.
            switch (error.getErrorCode()) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                    if (request.isForMainFrame()) showError(error, request);
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // The callback is null if no prompt was pending, for example when permission was
                // requested from nowhere else.
                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, granted, false);
                }
                // Clearing both fields ensures the WebView callback is answered at most once.
                mGeolocationCallback = null;
                mGeolocationOrigin = null;
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void showError(WebResourceError error, WebResourceRequest request) {
        hasErrorOccurred = true;
        // Resetting this makes the next load show the full-screen spinner again, as on a first
        // start.
        hasLoaded = false;
        mOverlayLayout.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_text)
                .setTitle(R.string.error_title);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hasErrorOccurred = false;
                // Clearing the flag before reload lets the reloaded page hide the overlay when it
                // reaches 100%.
                mWebView.reload();
            }
        });
        builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hasErrorOccurred = false;
                // Takes the same path as the device back key: one page back in history, or leaving
                // the activity.
                onBackPressed();
            }
        });
        // Dismissed with the back key or by a tap outside, the next load may hide the overlay again.
        builder.setOnCancelListener(dialog -> hasErrorOccurred = false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRequestPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must tap OK. That tap always leads to a
        // permission request, and its result resolves the stored geolocation callback.
        builder
                .setMessage(R.string.location_explanation)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_REQUEST_CODE);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setProgressBarColorByPath(String path) {
        // The first matching prefix wins. "/region/koeln-bonn/x" matches index 6 and tints the bar
        // "#612978".
        for (int i = 0; i < pathPrefixes.length; i++) {
            if (path.startsWith(pathPrefixes[i])) {
                int progressbarColor = Color.parseColor(colors[i]);
                mProgressBar.getProgressDrawable().setColorFilter(progressbarColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        // With no match, the filter is removed so the drawable shows its default color.
        mProgressBar.getProgressDrawable().clearColorFilter();
    }

    // Opens links that request a new window in an external app
    private static class CreateWindowHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a finished activity in memory.
         */
        private final WeakReference<Activity> activityRef;

        public CreateWindowHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            // If the activity is already gone, the message is dropped.
            if (activity != null) {
                String url = msg.getData().getString("url");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            }
        }
    }
}
