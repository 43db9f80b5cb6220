/*
 * Forwards every launch to MyMainActivity and finishes itself, so the splash does not stay in the
 * back stack. When the launching intent carries a data URI, its text goes into the static
 * pendingDeepLink, which MyMainActivity's onResume reads once and clears. The same text is also
 * passed as an id extra.
 */
package my.app.pakcommodity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("CustomSplashScreen")
public final class SplashScreen extends AppCompatActivity {
    // Deep link URL that the main activity opens on its next resume
    public static String pendingDeepLink = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so that a link from an earlier launch is not reused when this intent
        // carries none.
        pendingDeepLink = "";
        // An intent with neither extras nor data opens the main activity as it is.
        if (this.getIntent().getExtras() == null && this.getIntent().getData() == null) {

            final Intent intent = new Intent(this, MyMainActivity.class);
            this.startActivity(intent);
            this.finish();


        } else {

            final Uri uri = this.getIntent().getData();
            // Extras without a data URI take the plain path, the same as an intent with nothing
            // attached.
            if(uri != null){

                Bundle bundle = new Bundle();
                bundle.putString("id", uri.toString());
                pendingDeepLink = uri.toString();
                Intrinsics.checkNotNullExpressionValue(pendingDeepLink,"uri.toString()");
                final Intent intent = new Intent(this, MyMainActivity.class);
                intent.putExtras(bundle);
                this.startActivity(intent);
                this.finish();

            }else{
                final Intent intent = new Intent(this, MyMainActivity.class);
                this.startActivity(intent);
                this.finish();
            }
        }
    }
}
