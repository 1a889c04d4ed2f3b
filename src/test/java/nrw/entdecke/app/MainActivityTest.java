/*
 * Robolectric tests for an activity that shows a website in a WebView. They cover its WebView
 * settings, the loading overlay and progress bar, back navigation, link routing and progress-bar
 * tinting, new-window links, the location permission flow, and the network error dialog. Each test
 * gets a freshly launched activity from launch(). The helpers call the WebViewClient and
 * WebChromeClient that the activity installed on the WebView, as the browser engine would.
 * Assertions then read back view state, started intents, shown dialogs, the shadow's call counters
 * and the geolocation answers collected in locationAnswers.
 */
package nrw.entdecke.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The tests idle the main looper after clicks, cancels and posted messages, so any work queued
 * there has run before the next assertion.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Start URL the activity must load, also used as the URL of the simulated failing requests in
     * receiveError.
     */
    private static final String SITE = "https://www.entdecke.nrw/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Holds each allow flag passed to the geolocation callback, in call order, so its size shows
     * how often a prompt was answered. JUnit creates a new instance per test, so it starts empty
     * each time.
     */
    private final List<Boolean> locationAnswers = new ArrayList<>();

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the WebView is configured
        // and the first load requested before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The shadow records loaded URLs, goBack and reload counts and the installed clients,
        // which the helpers below call directly.
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheSite() {
        assertEquals(SITE, shadowWebView.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // getGeolocationEnabled exists only on Robolectric's RoboWebSettings, hence the cast.
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertTrue(android.webkit.CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void firstLoadShowsTheOverlayAndLaterLoadsOnlyTheProgressBar() {
        // Until the first load finishes, the full-screen overlay and spinner cover the page, and
        // the root view has no background yet.
        progress(40);
        assertVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        assertNull(activity.findViewById(R.id.root).getBackground());

        progress(100);
        // After the first completion the spinner is only INVISIBLE, not GONE, while the overlay is
        // GONE and the root turns white.
        assertVisibility(View.GONE, View.INVISIBLE, View.GONE);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor());

        // A later load shows just the thin progress bar and never brings the overlay back.
        progress(30);
        assertVisibility(View.GONE, View.INVISIBLE, View.VISIBLE);
        progress(100);
        assertVisibility(View.GONE, View.INVISIBLE, View.GONE);
    }

    @Test
    public void backStepsThroughHistoryAndLeavesWhenNoneIsLeft() {
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1, proving goBack is not called when there is no history; the
        // activity finishes instead.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownSiteLinksStayAndTintTheProgressBar() {
        // A false return from shouldOverrideUrlLoading means the WebView keeps the load. The
        // parameter value 303880 is read as hex, giving the tint #303880.
        assertFalse(open("https://www.entdecke.nrw/region/muensterland/?progressbarcolor=303880"));
        assertTint(Color.parseColor("#303880"));

        // The host without www still counts as the own site; with no parameter, the test expects
        // the tint #612978 for this page.
        assertFalse(open("https://entdecke.nrw/region/koeln-bonn/orte?seite=2"));
        assertTint(Color.parseColor("#612978"));

        assertFalse(open(SITE + "veranstaltungen/"));
        // A page with no expected tint must leave every layer without a color filter, so the
        // previous tint is cleared.
        assertTint(null);

        // The value blau cannot be parsed as hex, and the test expects #009cdf for this page
        // instead.
        assertFalse(open("https://www.entdecke.nrw/region/niederrhein/?progressbarcolor=blau"));
        assertTint(Color.parseColor("#009cdf"));
    }

    @Test
    public void mailLinkOpensAChooserAndIsNotLoaded() {
        // A true return means the activity handled the link itself, here by starting a chooser
        // that wraps ACTION_SENDTO.
        assertTrue(open("mailto:info@example.org"));
        assertChooser(Intent.ACTION_SENDTO, "mailto:info@example.org", R.string.send_mail_via);
    }

    @Test
    public void linkOffTheSiteOpensAChooserAndIsNotLoaded() {
        // Any host other than the site counts as off-site and goes to a chooser titled with
        // open_anbieter.
        assertTrue(open("https://example.org/anbieter"));
        assertChooser(Intent.ACTION_VIEW, "https://example.org/anbieter", R.string.open_anbieter);
    }

    @Test
    public void newWindowLinkIsOpenedWithActionView() {
        // The browser engine's part: requestFocusNodeHref puts the link into the message and sends it.
        WebView engine = new WebView(activity) {
            @Override
            public void requestFocusNodeHref(Message href) {
                href.getData().putString("url", "https://example.org/neu");
                href.sendToTarget();
            }
        };
        // The arguments are isDialog false, isUserGesture true and a null result message. The
        // false return means no new WebView is created; the activity only asks the engine for the
        // link's href.
        assertFalse(chrome().onCreateWindow(engine, false, true, null));
        // sendToTarget only queues the message; idling the main looper delivers it so the activity
        // can start the ACTION_VIEW intent.
        ShadowLooper.idleMainLooper();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/neu", intent.getDataString());
    }

    @Test
    public void locationPromptIsGrantedAtOnceWhenThePermissionIsHeld() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        askForLocation();
        assertEquals(List.of(true), locationAnswers);
        // With the permission already held, the callback is answered true at once and no runtime
        // request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationPromptIsAnsweredOnceWithThePermissionResult() {
        askForLocation();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Without the permission, the answer waits for the runtime permission result.
        assertTrue(locationAnswers.isEmpty());

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // A second result for the same request adds nothing, so each prompt is answered exactly
        // once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(List.of(true), locationAnswers);

        askForLocation();
        // A new prompt answered with an empty results array counts as a denial and records false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(List.of(true, false), locationAnswers);
    }

    @Test
    public void locationRationaleComesBeforeThePermissionRequest() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        askForLocation();
        // When a rationale is due, the explanation dialog comes first and no permission request is
        // made until OK is clicked.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = latestDialog(R.string.location_explanation);
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void hostLookupFailureShowsTheErrorDialogOverTheOverlay() {
        // Finishing the first load hides the overlay, so the test can see the error bring it back.
        progress(100);
        // ERROR_CONNECT and a host lookup failure in a subframe are both ignored; only a
        // main-frame host lookup failure shows the dialog.
        receiveError(WebViewClient.ERROR_CONNECT, true);
        receiveError(WebViewClient.ERROR_HOST_LOOKUP, false);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());

        receiveError(WebViewClient.ERROR_HOST_LOOKUP, true);
        AlertDialog dialog = latestDialog(R.string.error_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_layout).getVisibility());
        progress(100);
        // While the error dialog is open, a finished load does not hide the overlay.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_layout).getVisibility());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button reloads; the retried load then shows the overlay and spinner again
        // and hides the overlay on completion.
        assertEquals(1, shadowWebView.getReloadInvocations());
        progress(50);
        assertVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        progress(100);
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());

        receiveError(WebViewClient.ERROR_HOST_LOOKUP, true);
        shadowWebView.setCanGoBack(true);
        // The neutral button steps back in history when the WebView can go back.
        click(latestDialog(R.string.error_text), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // Dismissed with the back key or outside it, the dialog lets the next load hide the overlay.
        receiveError(WebViewClient.ERROR_HOST_LOOKUP, true);
        latestDialog(R.string.error_text).cancel();
        // The cancel handling reaches the activity only after the looper is idled, so this must
        // come before the next progress report.
        ShadowLooper.idleMainLooper();
        progress(100);
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_layout).getVisibility());
    }

    private WebChromeClient chrome() {
        return shadowWebView.getWebChromeClient();
    }

    private void progress(int percent) {
        // Stands in for the engine's progress reports; 100 marks a finished load.
        chrome().onProgressChanged(webView, percent);
    }

    private boolean open(String url) {
        // Simulates a user tap on a main-frame link.
        return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private void askForLocation() {
        // The callback records only the allow flag; origin and retain are ignored.
        chrome().onGeolocationPermissionsShowPrompt("https://www.entdecke.nrw",
                (origin, allow, retain) -> locationAnswers.add(allow));
    }

    private void receiveError(int code, boolean mainFrame) {
        // Only the error code and the main-frame flag vary; the activity's error handling is
        // driven by these two.
        shadowWebView.getWebViewClient().onReceivedError(webView, request(SITE, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "";
            }
        });
    }

    /**
     * Expected visibilities are given in the order overlay, spinner, progress bar.
     */
    private void assertVisibility(int overlay, int spinner, int progressBar) {
        assertEquals(overlay, activity.findViewById(R.id.overlay_layout).getVisibility());
        assertEquals(spinner, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(progressBar, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    private void assertTint(Integer color) {
        // Every layer of the progress drawable must carry a SRC_IN filter of the given color, or
        // no filter when color is null.
        ColorFilter expected = color == null ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        LayerDrawable drawable = (LayerDrawable) ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgressDrawable();
        for (int i = 0; i < drawable.getNumberOfLayers(); i++) {
            assertEquals(expected, drawable.getDrawable(i).getColorFilter());
        }
    }

    private void assertChooser(String action, String data, int title) {
        // getNextStartedActivity consumes the intent, so each call checks the next one that was
        // started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser must wrap the real intent, whose action and data are the ones the link
        // produced.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        assertEquals(data, target.getDataString());
    }

    private AlertDialog latestDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must still be showing and carry the given message text before a test clicks
        // or cancels it.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs any work the button's handler posted to the main looper, such as a reload or
        // going back.
        ShadowLooper.idleMainLooper();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary. It is always a
        // user-gesture GET with no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
