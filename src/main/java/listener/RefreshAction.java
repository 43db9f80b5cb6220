/*
 * Reloads the WebView and clears the spinner through the activity's public webView and
 * refreshLayout fields. The spinner stops at once, not when the reload finishes, since nothing
 * here waits for the page.
 */
package listener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import my.app.pakcommodity.MyMainActivity;

/**
 * Pull to refresh: reloads the page that the activity's WebView shows and ends the spinner.
 */
public final class RefreshAction implements SwipeRefreshLayout.OnRefreshListener {
    private final MyMainActivity activity;

    // id is the caller's number for this action
    public RefreshAction(int id, MyMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.webView.reload();
        activity.refreshLayout.setRefreshing(false);
    }
}
