/*
 * Consumes a Back key only on its release and only while the WebView can go back. Down events, and
 * Back with an empty history, return false, so the activity's own back handling then runs and the
 * user leaves.
 */
package util;

import android.view.KeyEvent;
import android.view.View;

import my.app.pakcommodity.MyMainActivity;

/**
 * Back on the WebView goes to its previous page; with no history the key is left to the activity.
 */
public final class BackKeyListener implements View.OnKeyListener {
    private final MyMainActivity activity;

    public BackKeyListener(MyMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && activity.webView.canGoBack()) {
            activity.webView.goBack();
            return true;
        }
        return false;
    }
}
