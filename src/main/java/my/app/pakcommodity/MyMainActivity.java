/*
 * Shows the market site in a WebView and keeps one currentUrl that each resume reloads. That value
 * is updated as pages finish, by the permission result and by the deep-link path. Link taps go
 * through shouldOverrideUrlLoading, which sends links with social-site markers to outside apps and
 * holds blog-detail links in pendingBlogUrl until the storage permission is answered. It also
 * swallows schemes other than http(s) and loads the rest itself. onRequestPermissionsResult,
 * reached through request code 3009, then opens the held blog page or falls back to defaultUrl.
 * Each resume also consumes SplashScreen.pendingDeepLink and compares a remote version file
 * against 5.5, while onStart and onStop start and cancel the screenshot watcher.
 */
package my.app.pakcommodity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import org.json.JSONObject;

import listener.RefreshAction;

import screenshot.ScreenshotController;
import screenshot.ScreenshotTask;

import util.BackKeyListener;
import util.FetchVersionTask;
import util.UpdateClickListener;

public final class MyMainActivity extends AppCompatActivity implements ScreenshotController.ScreenshotListener {
    public static final int INITIAL_FLAG = 0;
    public WebView webView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Page reopened on every resume; onPageFinished overwrites it with each finished URL, and the
     * permission result sets it to the blog page or to defaultUrl.
     */
    public String currentUrl = "http://marketdata.example/";
    public ProgressBar progressBar;
    /**
     * Its job field holds the watcher coroutine that is launched in onStart and cancelled in
     * onStop.
     */
    public final ScreenshotController screenshotController = new ScreenshotController(this, this);
    /**
     * Fallback page after a denied permission or a request whose host is the literal text null,
     * and the host that deep links must match in isSiteUrl.
     */
    public final String defaultUrl = "http://marketdata.example/";
    /**
     * Blog-detail link waiting on the storage permission answer; it stays empty until the first
     * blog link is seen and is read only when request 3009 returns a result.
     */
    public String pendingBlogUrl = "";

    /**
     * Both screenshot callbacks open the same screenshot page, and the captured file name is not
     * used.
     */
    @Override
    public final void onScreenshotCaptured(String fileName) {
        webView.loadUrl("https://marketdata.example/mobile-screenshot");
    }

    @Override
    public final void onScreenshotRequested() {
        webView.loadUrl("https://marketdata.example/mobile-screenshot");
    }

    /**
     * Only forwards to the superclass; no request code is handled here.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 3009 is the code that both blog checks in the WebViewClient pass to requestPermissions; any
     * other code goes to the superclass.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        if (requestCode == 3009) {
            Integer grantResult;
            // Empty grantResults leave grantResult null, so an interrupted request takes the else
            // branch and loads the blog page.
            if (grantResults.length - 1 >= 0) {
                grantResult = grantResults[0];
            } else {
                grantResult = null;
            }
            // Only an explicit denial takes the fallback; a grant or an empty result loads the
            // blog page.
            if (grantResult != null && grantResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Please allow Storage Permission to view Blogs", Toast.LENGTH_SHORT).show();
                // Resetting currentUrl keeps the resume that follows the prompt from reopening the
                // blog page.
                this.currentUrl = this.defaultUrl;
                this.webView.loadUrl((this.defaultUrl));
                webView.loadUrl(this.currentUrl);
            } else {
                // onResume follows the prompt and reloads currentUrl, so it must be the blog page.
                this.currentUrl = this.pendingBlogUrl;
                this.webView.loadUrl((this.pendingBlogUrl));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_main);

        // Views are bound before the WebViewClient is installed because its callbacks read
        // progressBar; checkNotNullExpressionValue throws at once if the layout lacks one of these
        // ids.
        this.webView = this.findViewById(R.id.webView);
        Intrinsics.checkNotNullExpressionValue(this.webView, "findViewById(R.id.webView)");
        this.refreshLayout = this.findViewById(R.id.reload);
        Intrinsics.checkNotNullExpressionValue(this.refreshLayout, "findViewById(R.id.reload)");
        this.progressBar = this.findViewById(R.id.showLoadingOnPage);
        Intrinsics.checkNotNullExpressionValue(this.progressBar, "findViewById(R.id.showLoadingOnPage)");

        final WebView myWebView = this.webView;
        if (myWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myWebView");
            throw null;
        }

        final WebSettings settings = myWebView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "myWebView.settings");
        settings.setJavaScriptEnabled(true);

       myWebView.setWebViewClient( new WebViewClient() {

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Intrinsics.checkNotNull(url);
                MyMainActivity.this.currentUrl = url;
                View loadingView = MyMainActivity.this.progressBar ;
                if (loadingView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("showLoading");
                    throw null;
                }

                loadingView.setVisibility(View.GONE);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                View loadingView = MyMainActivity.this.progressBar;
                if (loadingView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("showLoading");
                    throw null;
                }
                loadingView.setVisibility(View.VISIBLE);
                //check if blog url and external storage permission not given
                 if (url != null){
                     // Both the URL and the path are lowercased with the default locale before
                     // matching, so a path written as /Blog-Detail/ matches too.
                     Locale locale = Locale.getDefault();
                     Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                     String lowerUrl = url.toLowerCase(locale);
                     Intrinsics.checkNotNullExpressionValue(lowerUrl, "this as java.lang.String).toLowerCase(locale)");
                     String blogPath = "/blog-detail/";
                     locale = Locale.getDefault();
                     Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                     String lowerBlogPath = blogPath.toLowerCase(locale);
                     Intrinsics.checkNotNullExpressionValue(lowerBlogPath, "this as java.lang.String).toLowerCase(locale)");
                     // Kotlin indexOf with ignoreCase false on two already lowercased strings acts
                     // as a case-insensitive contains; -1 means the path is absent.
                     if (StringsKt.indexOf(lowerUrl, lowerBlogPath, 0, false) != -1) {
                         pendingBlogUrl =(url);
                         // With permission already held nothing more happens and the page finishes
                         // loading as started.
                         if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                             ActivityCompat.requestPermissions(MyMainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3009);
                         }
                     }

                 }
            }

           @Override
           public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


               // A null request becomes the text null, passes the four marker checks, and then
               // fails at checkNotNull further down.
               String url = String.valueOf(request != null ? request.getUrl() : null);
               Locale locale = Locale.getDefault();
               Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");

               // Matching is by substring anywhere in the lowercased URL, so a site link that
               // merely carries a marker in its query string is also handed to an outside app.
               if (StringsKt.indexOf(url.toLowerCase(locale), "https://wa.me/".toLowerCase(locale), 0, false) != -1) {
                   System.out.println("I found the keyword Whatsapp");
                   // ACTION_VIEW with the link as data lets the system choose the app that opens
                   // it.
                   Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(url));
                   startActivity(webIntent);
                   return true;

               }else{
                   url = String.valueOf(request != null ? request.getUrl() : null);
                   locale = Locale.getDefault();
                   Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                   Locale currentLocale = locale;
                   if (StringsKt.indexOf(url.toLowerCase(currentLocale), "twitter.com".toLowerCase(currentLocale), 0, false) != -1) {
                       System.out.println("I found the keyword Twitter");
                       Intent webIntent = new Intent(Intent.ACTION_VIEW);
                       webIntent.setData(Uri.parse(url));
                       startActivity(webIntent);
                       return true;
                   }else{
                       url = String.valueOf(request != null ? request.getUrl() : null);
                       locale = Locale.getDefault();
                       Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                       currentLocale = locale;
                       if (StringsKt.indexOf(url.toLowerCase(currentLocale), "www.linkedin.com".toLowerCase(currentLocale), 0, false) != -1) {
                           System.out.println("I found the keyword LinkedIn");
                           Intent webIntent = new Intent(Intent.ACTION_VIEW);
                           webIntent.setData(Uri.parse(url));
                           startActivity(webIntent);
                           return true;
                       }else{
                           url = String.valueOf(request != null ? request.getUrl() : null);
                           locale = Locale.getDefault();
                           Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                           currentLocale = locale;
                           if (StringsKt.indexOf(url.toLowerCase(currentLocale), "www.facebook.com".toLowerCase(currentLocale), 0, false) != -1) {
                               System.out.println("I found the keyword facebook");
                               Intent webIntent = new Intent(Intent.ACTION_VIEW);
                               webIntent.setData(Uri.parse(url));
                               startActivity(webIntent);
                               return true;

                           }
                           else{

                               Intrinsics.checkNotNull(request);
                               //check if blog url is requested
                               url = request.getUrl().toString();
                               Intrinsics.checkNotNullExpressionValue(url, "request!!.url.toString()");
                               locale = Locale.getDefault();
                               Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                               currentLocale = locale;
                               url = url.toLowerCase(currentLocale);
                               Intrinsics.checkNotNullExpressionValue(url, "this as java.lang.String).toLowerCase(locale)");
                               locale = Locale.getDefault();
                               Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                               // Returning true for a blog link keeps the WebView from opening it
                               // now; it is loaded here when permission is already held, or later
                               // by onRequestPermissionsResult.
                               if (StringsKt.indexOf(url, "/blog-detail/".toLowerCase(locale), 0, false) != -1) {
                                   System.out.println("I found the keyword");
                                    pendingBlogUrl = request.getUrl().toString();
                                    Intrinsics.checkNotNullExpressionValue(pendingBlogUrl, "request.url.toString()");
                                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MyMainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3009);
                                    } else {
                                        webView.loadUrl((pendingBlogUrl));
                                    }
                                    return true;
                                } else {
                                    System.out.println("not found");
                                }
                               View loadingView = MyMainActivity.this.progressBar;
                               if (loadingView == null) {
                                   Intrinsics.throwUninitializedPropertyAccessException("showLoading");
                                   throw null;
                               }

                               loadingView.setVisibility(View.VISIBLE);
                               // Schemes other than http and https, such as mailto: or tel:, are
                               // swallowed: returning true leaves the current page unchanged.
                               if (request.getUrl() != null) {
                                   url = request.getUrl().toString();
                                   Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");
                                   if (!url.startsWith("http://")) {
                                       url = request.getUrl().toString();
                                       Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");
                                       if (!url.startsWith("https://")) {
                                           return true;
                                       }
                                   }
                               }

                               // A URL whose host parsed as the text null is swapped for
                               // defaultUrl; every other http(s) link is loaded explicitly.
                               if(request.getUrl().toString().equals("http://null/")) {
                                   webView.loadUrl(defaultUrl);
                               }else{
                                       webView.loadUrl(request.getUrl().toString());
                               }
                           }

                       }

                   }

               }

               return false;
           }
       });

        // Pull-to-refresh and key presses on the WebView are delegated to helper listeners that
        // receive this activity.
        refreshLayout.setOnRefreshListener(new RefreshAction(3,this));
        myWebView.setOnKeyListener(new BackKeyListener(this));

    }

    @Override
    public final void onBackPressed() {
        WebView currentWebView = this.webView;

        if (currentWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myWebView");
            throw null;
        }

        if (currentWebView.canGoBack()) {
            currentWebView = this.webView;
            if (currentWebView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myWebView");
                throw null;
            }

            currentWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Watch for screenshots on the main dispatcher while the activity is visible
        screenshotController.job = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(),
                CoroutineStart.DEFAULT, new ScreenshotTask(screenshotController, null));
    }

    @Override
    public final void onResume() {
        super.onResume();

        String pendingDeepLink = SplashScreen.pendingDeepLink;
        // The deep link is used only if it is http(s) on defaultUrl's host, and only on this
        // resume: later resumes reload currentUrl.
        SplashScreen.pendingDeepLink = "";
        // For example, a link on a different host, or one with an intent: scheme, is ignored and
        // currentUrl is reloaded instead.
        if (Intrinsics.areEqual(pendingDeepLink, "") || !isSiteUrl(pendingDeepLink)) {
            webView.loadUrl(currentUrl);
        } else {
            webView.loadUrl(pendingDeepLink);
        }

        FetchVersionTask task = new FetchVersionTask();

        try {
            // get() waits for the fetch on the calling thread, for 3 seconds at most. Any failure,
            // including a timeout, bad JSON or a non-numeric version, is caught below and no dialog
            // is shown.
            final String versionInfo = task.execute("https://marketdata.example/public/version.json").get(3, TimeUnit.SECONDS);

            // getString throws when latest_version is absent, and the catch below turns that into
            // no dialog as well.
            final JSONObject jsonObject = new JSONObject(versionInfo);
            String version = jsonObject.getString("latest_version");
            Intrinsics.checkNotNullExpressionValue(version, "version");
            // Versions are compared part by part as whole numbers, so "5.6" and "5.10" beat 5.5
            // and show the dialog. A missing part counts as 0.
            final String[] newVersion = version.split("\\.");

            // Built-in version of this app; the dialog appears whenever the remote latest_version
            // is higher than this.
            final String[] currentVersion = "5.5".split("\\.");

            int order = 0;
            // Integer.compare(current, latest) is negative when the remote part is larger, and the
            // loop stops at the first unequal part. Example: remote 5 against 5.5 gives 0 at i=0,
            // then 5 against a missing part counted as 0 at i=1, so order is 1 and no dialog is
            // shown.
            for (int i = 0; order == 0 && i < Math.max(newVersion.length, currentVersion.length); i++) {
                order = Integer.compare(i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0,
                        i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0);
            }

            if (order < 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Please update your app");
                // Not cancelable, so back presses and outside taps do not dismiss it; the update
                // button is its only button, and the dialog comes back on each resume while the
                // remote version stays higher.
                builder.setCancelable(false);
                builder.setMessage("This app version is no longer supported. Please update your app from the Play Store.");

                builder.setPositiveButton("UPDATE NOW", new UpdateClickListener(this));

                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses both URLs and compares their hosts ignoring case. Example: an https link on
     * defaultUrl's host passes, while an http link on another host or an intent: URI fails; a URI
     * with no host fails as well.
     */
    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String siteHost = Uri.parse(defaultUrl).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(siteHost);
    }

    @Override
    public final void onStop() {
        super.onStop();
        Job job = screenshotController.job;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();

    }
}
