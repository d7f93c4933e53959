/*
 * Blurs a bitmap with RenderScript's intrinsic blur on a job-queue worker and shows the result in
 * an ImageView. asyncDoBlurAndSetImage wraps doBlur in a medium-priority job, and the finished
 * bitmap is handed back with view.post so it is set on the UI thread.
 */
package ru.velronex.shobla.ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.jobs.Priority;

public class BlurUtil {

    /**
     * Blur radius in pixels; ScriptIntrinsicBlur accepts values above 0 and up to 25.
     */
    private static final float RADIUS = 7.0f;

    public static final void asyncDoBlurAndSetImage(final ImageView view, final Bitmap image) {
        final Job job = new Job(new Params(Priority.MID)) {
            @Override
            public void onAdded() {
            }

            @Override
            public void onRun() throws Throwable {
                // Runs on the job queue's worker thread, off the UI thread.
                final Bitmap result = doBlur(ShoblaApplication.getInstance(), image);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(result);
                    }
                });
            }

            @Override
            protected void onCancel() {

            }

            // A failed blur is not retried, and the view keeps its current image.
            @Override
            protected boolean shouldReRunOnThrowable(Throwable throwable) {
                return false;
            }
        };
        ShoblaApplication.getInstance().addJobToQueue(job);
    }

    /**
     * TargetApi only silences lint; ScriptIntrinsicBlur itself requires API 17, so callers on
     * older devices would fail here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static final Bitmap doBlur(Context context, Bitmap image) {
        // Drawing the source onto a new ARGB_8888 bitmap gives the blur a 32-bit input whatever
        // the source's config, and the same bitmap later receives the result.
        final Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(image, 0, 0, paint);
        final RenderScript rs = RenderScript.create(context);
        final Allocation inputAlloc = Allocation.createFromBitmap(rs, outputBitmap);
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, inputAlloc.getElement());
        // The blur reads neighbouring pixels, so it writes into its own allocation, not the input.
        final Allocation blurredAlloc = Allocation.createTyped(rs, inputAlloc.getType());
        blur.setInput(inputAlloc);
        blur.setRadius(RADIUS);
        blur.forEach(blurredAlloc);
        blurredAlloc.copyTo(outputBitmap);
        // A fresh RenderScript context is created and destroyed on every call.
        rs.destroy();
        return outputBitmap;
    }

}
