/*
 * Bundles what a ScreenshotTask reads: the context for its content resolver and permission check,
 * and the listener it calls on the main thread. job is assigned from outside, and cancelling it is
 * what makes the task stop watching.
 */
package screenshot;

import android.content.Context;

import kotlinx.coroutines.Job;

/**
 * Tells its listener of screenshots taken while its job (a ScreenshotTask) runs.
 */
public final class ScreenshotController {
    final Context context;
    final ScreenshotListener listener;
    public Job job;

    public ScreenshotController(Context context, ScreenshotListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface ScreenshotListener {
        // A new image in the store is a screenshot named fileName
        void onScreenshotCaptured(String fileName);

        // A new image came that can't be read without the storage permission
        void onScreenshotRequested();
    }
}
