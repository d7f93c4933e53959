/*
 * Fixes EXIF rotation in photos and scales large ones down, writing the result as a new JPEG in
 * the public Pictures directory. compress works synchronously and returns the new path, the input
 * path unchanged, or null on any error; compressAsync runs it as a medium-priority job and hands
 * the path to a listener. Images at most 1280 pixels wide are only rotated, and only when needed;
 * wider ones are scaled to fit a 1280 by 720 box in their orientation, then rotated.
 */
package ru.velronex.shobla.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.jobs.Priority;

public class PhotoCompressor {

    /* INTERFACE */
    public static interface BitmapCompressListener {
        /**
         * Receives null when compression failed.
         */
        void onBitmapCompressed(String newPath);
    }

    /* CONSTANTS */
    private static final int SIZE_1280 = 1280;
    private static final int SIZE_720 = 720;

    public static final void compressAsync(final String fileName, final BitmapCompressListener listener) {
        ShoblaApplication.getInstance().addJobToQueue(new Job(new Params(Priority.MID)) {

            @Override
            public void onAdded() {

            }

            @Override
            public void onRun() throws Throwable {
                String newPath = PhotoCompressor.compress(fileName);
                if (listener != null) listener.onBitmapCompressed(newPath);
            }

            @Override
            protected void onCancel() {

            }

            @Override
            protected boolean shouldReRunOnThrowable(Throwable throwable) {
                // Errors inside compress are already caught and turned into null, so only a
                // throwing listener reaches here, and that is not retried.
                return false;
            }
        });
    }

    public static final String compress(final String fileName) {
        String path = null;
        try {
            // Read before decoding; a missing file throws here, so compress returns null.
            int angle = getAngle(fileName);
            // BitmapFactory returns null for an undecodable file, and the width check then throws,
            // so compress returns null.
            Bitmap originalBmp = BitmapFactory.decodeFile(fileName);
            // Only width is compared, so a tall 1000×4000 image takes this branch and is never
            // scaled.
            if (originalBmp.getWidth() <= PhotoCompressor.SIZE_1280) {
                // Hands back the caller's own path, so deleting the result with deleteFile would
                // remove the original file.
                if (angle == 0) return fileName;

                // small enough, only fix the orientation
                File rotatedFile = PhotoCompressor.createFile();
                FileOutputStream rotatedStream = new FileOutputStream(rotatedFile);
                // Quality 100 keeps JPEG loss to a minimum.
                PhotoCompressor.rotateBitmap(originalBmp, angle).compress(Bitmap.CompressFormat.JPEG, 100, rotatedStream);
                rotatedStream.close();
                return rotatedFile.getAbsolutePath();
            }

            // else compress
            File newFile = PhotoCompressor.createFile();
            FileOutputStream stream = new FileOutputStream(newFile);

            // The photo is scaled to fit a 1280×720 or 720×1280 box, keeping its ratio. For
            // example, 4000×3000 becomes 960×720.
            int width, height;
            // Strictly greater, so a square image gets the portrait box: 2000×2000 has scale
            // min(720/2000, 1280/2000) = 0.36 and becomes 720×720.
            if (originalBmp.getWidth() > originalBmp.getHeight()) {
                width = PhotoCompressor.SIZE_1280;
                height = PhotoCompressor.SIZE_720;
            } else {
                width = PhotoCompressor.SIZE_720;
                height = PhotoCompressor.SIZE_1280;
            }

            float scale = Math.min((float) width / originalBmp.getWidth(), (float) height / originalBmp.getHeight());
            // With filtering off, sampling is nearest-neighbour, which is faster but rougher than
            // bilinear.
            Bitmap b = Bitmap.createScaledBitmap(originalBmp, Math.round(originalBmp.getWidth() * scale),
                    Math.round(originalBmp.getHeight() * scale), false);
            // The box is chosen from the stored pixels, before rotation: a 4000×3000 image tagged
            // 90 is scaled to 960×720, then rotated to 720×960.
            if (angle != 0) {
                PhotoCompressor.rotateBitmap(b, angle).compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } else {
                b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            stream.close();

            // Frees both bitmaps' pixel memory once the JPEG has been written.
            b.recycle();
            originalBmp.recycle();

            path = newFile.getAbsolutePath();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return path;
    }

    private static final int getAngle(String fileName) throws IOException {
        ExifInterface exif = new ExifInterface(fileName);
        // A missing tag defaults to no rotation. Only the three rotations map to 90, 180 and
        // 270. Mirrored values give 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int angle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            angle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            angle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            angle = 270;

        return angle;
    }

    private static Bitmap rotateBitmap(Bitmap b, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // Filtering smooths the rotation; a 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    /**
     * createTempFile adds a random number before ".jpg", so two calls in the same second still get
     * distinct names; it throws IOException when the file cannot be created in the Pictures
     * directory.
     */
    public static final File createFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return image;
    }

    /**
     * Errors are caught and delete's boolean result is ignored, so a missing file is passed over
     * without notice.
     */
    public static final void deleteFile(final String path) {
        try {
            File f = new File(path);
            f.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
