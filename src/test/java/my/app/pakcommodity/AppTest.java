/*
 * Robolectric tests launch the app through SplashScreen into MyMainActivity. They then call
 * WebViewClient callbacks and listeners directly and read ShadowWebView's last loaded URL to check
 * link routing, the storage-permission flow, refresh, Back, the update dialog and screenshot
 * detection. The site folder and HTTPS server are static: the first setUp starts SiteStub and
 * later tests reuse it, while each setUp registers a fresh MediaStoreStub and removes
 * version.json.
 */
package my.app.pakcommodity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpsServer;
import media.MediaStoreStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * This is the expected first page for launcher starts. Checks that it is still the last loaded
     * URL show that a test's action loaded nothing.
     */
    private static final String HOME = "http://marketdata.example/";
    private static final String SCREENSHOT_PAGE = "https://marketdata.example/mobile-screenshot";
    /**
     * Static so the HTTPS server on port 443 starts only once, in the first setUp, and later tests
     * reuse it instead of binding the port again.
     */
    private static Path site;
    private static HttpsServer server;

    @Before
    public void setUp() throws Exception {
        if (site == null) {
            // Started in the test's own environment, whose TLS provider it then shares
            site = Files.createDirectories(Files.createTempDirectory("site").resolve("public")).getParent();
            server = SiteStub.start(site);
        }
        // Registered anew for each test, so the in-memory image table starts empty and inserts
        // from addImage reach this stub through the media authority.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // Without the file the site answers 404, so a test sees an update dialog only after its
        // own serveVersion.
        Files.deleteIfExists(site.resolve("public/version.json"));
    }

    /** Starts SplashScreen with the intent, as Android would, and the MyMainActivity that it starts. */
    private static ActivityController<MyMainActivity> start(Intent intent) {
        // setup() runs create, start and resume. The splash screen is expected to finish and start
        // the next activity at once, which getNextStartedActivity reads back.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // MyMainActivity gets exactly the intent the splash screen started, so these tests also
        // check what the splash screen passes on.
        return Robolectric.buildActivity(MyMainActivity.class, next).setup();
    }

    private static ActivityController<MyMainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static ShadowWebView web(MyMainActivity activity) {
        return shadowOf(activity.webView);
    }

    private static WebViewClient client(MyMainActivity activity) {
        return web(activity).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherOpensTheSiteInTheWebView() {
        MyMainActivity activity = launch().get();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getParent() instanceof SwipeRefreshLayout);
    }

    @Test
    public void deepLinkOpensSitePagesOnly() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marketdata.example/rates"))
                .addCategory(Intent.CATEGORY_BROWSABLE).putExtra("from", "link");
        // Resolves the target through the manifest's intent filters, so the test fails with a
        // NullPointerException if no activity declares this link.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(target.packageName, target.name);
        ActivityController<MyMainActivity> controller = start(link);
        assertEquals("https://marketdata.example/rates", web(controller.get()).getLastLoadedUrl());
        // Opened once: coming back shows where the user went since
        client(controller.get()).onPageFinished(controller.get().webView, HOME + "silver");
        // Pause and resume reload the page last finished (silver) rather than the link's rates
        // page, so the link's URL is used only on the first load.
        controller.pause().resume();
        assertEquals(HOME + "silver", web(controller.get()).getLastLoadedUrl());
        // A link without extras opens too
        assertEquals("https://marketdata.example/rates",
                web(start(new Intent(link).replaceExtras((Bundle) null)).get()).getLastLoadedUrl());

        // This is the same intent with another host. The expected result is HOME, so links to
        // other sites are not opened in the WebView.
        link.setData(Uri.parse("https://elsewhere.example/rates"));
        assertEquals(HOME, web(start(link).get()).getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsProgressAndBecomesCurrentUrl() {
        ActivityController<MyMainActivity> controller = launch();
        MyMainActivity activity = controller.get();
        client(activity).onPageStarted(activity.webView, HOME + "gold", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client(activity).onPageFinished(activity.webView, HOME + "gold");
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        controller.pause().resume();
        assertEquals(HOME + "gold", web(activity).getLastLoadedUrl());
    }

    @Test
    public void socialLinksOpenOutsideApps() {
        MyMainActivity activity = launch().get();
        for (String url : new String[]{"https://wa.me/123", "https://twitter.com/a", "https://www.linkedin.com/in/a", "https://www.facebook.com/a"}) {
            // Each of these hosts must be taken out of the WebView: the call returns true, an
            // ACTION_VIEW intent carries the same URL, and the WebView stays on HOME.
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertEquals(HOME, web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void blogPagesNeedTheStoragePermission() {
        String blog = HOME + "blog-detail/1";
        ActivityController<MyMainActivity> controller = launch();
        MyMainActivity activity = controller.get();
        // Tapping a blog link without the permission blocks the load and requests the permission
        // with request code 3009.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(blog)));
        assertEquals(3009, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(HOME, web(activity).getLastLoadedUrl());

        // A grantResults value of -1 is PERMISSION_DENIED, so a toast is expected and currentUrl
        // falls back to HOME.
        activity.onRequestPermissionsResult(3009, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("Please allow Storage Permission to view Blogs", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, activity.currentUrl);
        // The prompt pauses the activity; the result comes before it resumes
        controller.pause();
        activity.onRequestPermissionsResult(3009, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        controller.resume();
        assertEquals(blog, web(activity).getLastLoadedUrl());

        // With the permission already granted, the override still returns true but loads the blog
        // directly, with no request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.webView.loadUrl(HOME);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(blog)));
        assertEquals(blog, web(activity).getLastLoadedUrl());

        MyMainActivity started = launch().get();
        // launch() ran with the permission granted above, so it is denied again. A load started
        // for a blog page must also trigger the request, not only a tapped link.
        shadowOf(started.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        client(started).onPageStarted(started.webView, blog, null);
        assertEquals(3009, shadowOf(started).getLastRequestedPermission().requestCode);
    }

    @Test
    public void otherLinksLoadWhenTheyAreWebLinks() {
        MyMainActivity activity = launch().get();
        // A web link on the site loads in the WebView. The mailto link returns true and loads
        // nothing, leaving news as the last page.
        client(activity).shouldOverrideUrlLoading(activity.webView, request("https://marketdata.example/news"));
        assertEquals("https://marketdata.example/news", web(activity).getLastLoadedUrl());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("mailto:desk@marketdata.example")));
        assertEquals("https://marketdata.example/news", web(activity).getLastLoadedUrl());
        // A URL whose host is the text null is expected to send the WebView back to HOME.
        client(activity).shouldOverrideUrlLoading(activity.webView, request("http://null/"));
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsAndStops() {
        MyMainActivity activity = launch().get();
        // Set first so the final assert shows the listener itself cleared the spinner. The
        // listener is read by reflection because the layout exposes only a setter.
        activity.refreshLayout.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.refreshLayout, "mListener");
        listener.onRefresh();
        assertEquals(1, web(activity).getReloadInvocations());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void backGoesToThePreviousPageThenLeaves() {
        MyMainActivity activity = launch().get();
        // Two entries make canGoBack true once: the first Back pops to HOME and is consumed, and
        // the second returns false with one entry left.
        web(activity).pushEntryToHistory(HOME);
        web(activity).pushEntryToHistory(HOME + "oil");
        // The listener that View.dispatchKeyEvent calls (Robolectric's WebView does not pass keys on)
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(activity.webView, "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(activity.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, activity.webView.getUrl());

        assertFalse(keys.onKey(activity.webView, KeyEvent.KEYCODE_BACK, back));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void serveVersion(String body) throws Exception {
        Files.write(site.resolve("public/version.json"), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionAsksForTheUpdate() throws Exception {
        // 5.6 is newer than the installed version (5.5 shows no dialog in the next test), so a
        // dialog that can't be cancelled appears.
        serveVersion("{\"latest_version\":\"5.6\"}");
        MyMainActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is handled through the dialog's handler on the main looper, so it
        // runs only when the looper is idled.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=my.app.pakcommodity"));

        // 5.10 must also count as newer than 5.5. Compared as text, or as the decimal 5.1, it
        // would be older, so the parts are expected to be compared as whole numbers, 10 over 5.
        serveVersion("{\"latest_version\":\"5.10\"}");
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noUpdateDialogForSameVersionBadJsonNoFileOrSlowSite() throws Exception {
        // A same version, bad JSON, a 404 and a late answer each get a launch here. The single
        // assertNull at the end covers all four, since any dialog shown would be the latest.
        serveVersion("{\"latest_version\":\"5.5\"}");
        launch();
        serveVersion("{latest_version");
        launch();
        Files.delete(site.resolve("public/version.json"));
        launch();
        // A newer version that comes too late does not hold the screen
        CountDownLatch answer = new CountDownLatch(1);
        // A context for the exact path takes precedence over SiteStub's "/" context. Its handler
        // holds the answer for up to 20 seconds, until the latch is released.
        server.createContext("/public/version.json", exchange -> {
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"latest_version\":\"5.6\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        launch();
        answer.countDown();
        server.removeContext("/public/version.json");
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void addImage(MyMainActivity activity, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Insert notifications reach the task's observer through a main-looper Handler, so idling
        // runs onImageAdded before the caller checks the WebView.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenshotsOpenTheScreenshotPageWhileVisible() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MyMainActivity> controller = launch();
        MyMainActivity activity = controller.get();
        // IMG_0001.jpg lacks the word screenshot, so nothing loads. Screenshot_0002.png matches
        // case-insensitively, and the screenshot page loads.
        addImage(activity, "IMG_0001.jpg");
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        addImage(activity, "Screenshot_0002.png");
        assertEquals(SCREENSHOT_PAGE, web(activity).getLastLoadedUrl());

        activity.webView.loadUrl(HOME);
        controller.pause().stop();
        // Idling after stop lets queued main-thread work run, so the insert below is expected to
        // find no active watcher and leave HOME loaded.
        ShadowLooper.idleMainLooper();
        addImage(activity, "Screenshot_0003.png");
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void newImageWithoutPermissionRequestsTheScreenshotPage() {
        // No permission is granted in this test, so even an ordinary image name leads to
        // onScreenshotRequested and the screenshot page.
        MyMainActivity activity = launch().get();
        addImage(activity, "IMG_0004.jpg");
        assertEquals(SCREENSHOT_PAGE, web(activity).getLastLoadedUrl());
    }
}
