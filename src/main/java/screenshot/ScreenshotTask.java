/*
 * Runs as a coroutine body whose invokeSuspend is entered twice. On the first entry observer is
 * null, so it registers a ContentObserver on external images and suspends in awaitCancellation. On
 * the second entry, when the job is cancelled, it unregisters the observer and rethrows the
 * cancellation. Each change report runs onImageAdded on the main thread, which checks the storage
 * permission and then reads only the newest image's display name to choose the listener callback.
 */
package screenshot;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DelayKt;

/**
 * The coroutine body of the controller's job: it watches the device's image store until the job is
 * cancelled, then stops watching.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ScreenshotTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final ScreenshotController controller;
    private ContentObserver observer;

    public ScreenshotTask(ScreenshotController controller, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.controller = controller;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // A fresh instance per launch starts with observer null, so each run takes the first
        // branch of invokeSuspend.
        return (Continuation) new ScreenshotTask(controller, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return new ScreenshotTask(controller, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    protected final Object invokeSuspend(Object result) {
        final ContentResolver resolver = controller.context.getContentResolver();
        if (observer == null) {
            // A job cancelled before it started comes here with its cancellation
            ResultKt.throwOnFailure(result);
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onImageAdded(resolver);
                }
            };
            // true also reports changes on descendant URIs, such as the row URI of a newly
            // inserted image.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            // Suspends until the job is cancelled, then resumes here with the cancellation
            return DelayKt.awaitCancellation(this);
        }
        // Unregistering before rethrowing means a cancelled job never leaves the observer
        // registered, even though the job ends with an exception.
        resolver.unregisterContentObserver(observer);
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    private void onImageAdded(ContentResolver resolver) {
        if (ContextCompat.checkSelfPermission(controller.context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            controller.listener.onScreenshotRequested();
            return;
        }
        // With _id DESC the first row has the highest _id, taken as the newest image: after
        // IMG_0001.jpg (_id 1) and Screenshot_0002.png (_id 2), only row 2 is read. Lowercasing
        // with Locale.ROOT makes the match case-insensitive whatever the device language, so
        // Screenshot_0002.png matches.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, MediaStore.Images.Media._ID + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && name.toLowerCase(Locale.ROOT).contains("screenshot")) {
                    controller.listener.onScreenshotCaptured(name);
                }
            }
        }
    }
}
