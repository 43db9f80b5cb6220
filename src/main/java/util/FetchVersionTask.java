/*
 * Reads the whole response for urls[0] into memory in 4096-byte chunks on AsyncTask's background
 * thread and decodes it as UTF-8. Every failure, including a bad URL, an error status or a missing
 * argument, is printed and becomes a null result.
 */
package util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * GETs the given URL in the background and hands back the body text, or null when the fetch fails.
 */
public final class FetchVersionTask extends AsyncTask<String, Void, String> {
    @Override
    protected final String doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
