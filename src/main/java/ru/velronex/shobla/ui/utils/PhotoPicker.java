/*
 * Lets the user pick a gallery image or take a camera photo, crops it with the Crop library,
 * compresses the result and uploads it as a multipart request to the photos endpoint. The hosting
 * Activity must forward its onActivityResult calls here, and must call saveState and restoreState
 * so the camera file path, the first crop output and the crop step survive recreation. For the
 * main-photo category two crops run in sequence from the same source, first 9:16 and then 16:9,
 * and both results are uploaded; other categories use a single crop. Upload results go to the
 * listener set with setListener, and the crop and compressed files are deleted after the response.
 */
package ru.velronex.shobla.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import com.soundcloud.android.crop.Crop;
import ru.velronex.shobla.utils.PhotoCompressor;
import ru.velronex.shobla.utils.Utils;
import ru.velronex.shobla.utils.internet.MultipartRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class PhotoPicker {

    /**
     * Bundle keys shared by saveState and restoreState; they must match between the two calls or a
     * recreated screen loses its place in the crop sequence.
     */
    public static final String PARAM_FIRST_CROP_PHOTO_PATH = "first_photo_path";
    public static final String PARAM_PHOTO_PATH = "photo_path";
    public static final String PARAM_STATE = "state";

    /**
     * Main-photo crop steps: UNKNOWN means no crop has started, FIRST_CROP means the 9:16 crop is
     * running, and SECOND_CROP means the 16:9 crop is running and its result triggers the upload.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_FIRST_CROP = 1;
    private static final int STATE_SECOND_CROP = 2;

    /**
     * Multipart part names and the flag field sent with each upload. The main-photo path sends the
     * vertical crop as the main part and the horizontal crop for the other two; other categories
     * send one file under all three.
     */
    private static final String KEY_ORIGINAL = "photo[main]";
    private static final String KEY_SQUARE = "photo[square]";
    private static final String KEY_LIST = "photo[list]";
    private static final String PARAM_IS_MAIN = "photo[is_current]";

    public static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Scheme prefixes used both to classify incoming URIs in getFromMediaUri and to rebuild file
     * URIs from plain paths.
     */
    private static final String PREFIX_FILE = "file://";
    private static final String PREFIX_CONTENT = "content://";

    /**
     * Passed to withAspect as width then height, so (9, 16) gives a portrait crop and (16, 9) a
     * landscape one.
     */
    private static final int ASPECT_9 = 9;
    private static final int ASPECT_16 = 16;

    private JacksonRequestListener<UserPhotoListItem> mListener;
    /**
     * Source image for cropping. For the camera it is set before the capture intent starts, so
     * saveState must keep it across recreation or the result cannot find the file.
     */
    private Uri mPhotoPath;
    /**
     * Output of the first (9:16) main-photo crop, held while the second crop runs and then
     * uploaded as the main part.
     */
    private Uri mFirstCropFile;

    /**
     * The category chooses the crop shape in beginCrop: MAIN_PHOTO runs two crops, OTHER_PHOTO a
     * single 9:16 crop, and any other value, such as POST, a single 16:9 crop.
     */
    public static final int CATEGORY_MAIN_PHOTO = 3;
    public static final int CATEGORY_OTHER_PHOTO = 4;
    public static final int CATEGORY_POST = 5;

    private int mCropCategory = CATEGORY_MAIN_PHOTO;
    private int mCropState = STATE_UNKNOWN; //only for the two-step main photo crop

    public final void setListener(JacksonRequestListener<UserPhotoListItem> listener) {
        mListener = listener;
    }

    public final void setCategory(int category) {
        mCropCategory = category;

    }

    /**
     * Only keys present in the bundle overwrite fields, so a null bundle or a missing key leaves
     * the current value in place.
     */
    public final void restoreState(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(PARAM_PHOTO_PATH)) {
                mPhotoPath = Uri.parse(bundle.getString(PARAM_PHOTO_PATH));
            }

            if (bundle.containsKey(PARAM_STATE)) {
                mCropState = bundle.getInt(PARAM_STATE);
            }

            if (bundle.containsKey(PARAM_FIRST_CROP_PHOTO_PATH)) {
                mFirstCropFile = Uri.parse(bundle.getString(PARAM_FIRST_CROP_PHOTO_PATH));
            }
        }
    }

    /**
     * The crop step is always written, but the two URIs only when they are set, so restoreState
     * then keeps whatever it already had for them.
     */
    public final void saveState(Bundle bundle) {
        if (bundle != null) {
            if (mPhotoPath != null) {
                bundle.putString(PARAM_PHOTO_PATH, mPhotoPath.toString());
            }
            if (mFirstCropFile != null) {
                bundle.putString(PARAM_FIRST_CROP_PHOTO_PATH, mFirstCropFile.toString());
            }

            bundle.putInt(PARAM_STATE, mCropState);
        }
    }

    /**
     * Clears any earlier crop sequence first so a new pick starts at the first crop step. Item 0
     * of the dialog opens the gallery picker and any other item opens the camera.
     */
    public final void showPickImageDialog(final Activity context) {
        mCropState = STATE_UNKNOWN;
        mPhotoPath = null;
        mFirstCropFile = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.photopicker_dialog_title);
        builder.setItems(R.array.photopicker_dialog, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Crop.pickImage(context);
                } else {
                    dispatchTakePictureIntent(context);
                }
            }
        });

        Utils.showDialog(context, builder.create());
    }


    /**
     * Does nothing when no activity handles the capture intent or the output file cannot be
     * created. Otherwise the camera writes to the file given in EXTRA_OUTPUT, and that file URI is
     * stored in mPhotoPath for onActivityResult.
     */
    public void dispatchTakePictureIntent(Activity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                if(photoFile == null){
                    return;
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
                return;
            }

            // Continue only if the File was successfully created
            mPhotoPath = Uri.fromFile(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoPath);
            activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * beginCrop uses the same factory for crop destinations, so every crop output and camera
     * capture lands in a file from PhotoCompressor.
     */
    public File createImageFile() throws IOException {
        return PhotoCompressor.createFile();
    }


    /**
     * Results with any code other than RESULT_OK are ignored and leave the state as it was. For
     * main photos, a crop result in FIRST_CROP stores that output and crops the original
     * mPhotoPath again, while a result in any other state goes to upload.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (mCropCategory == CATEGORY_MAIN_PHOTO) {
                if (mCropState == STATE_FIRST_CROP) {
                    mFirstCropFile = Crop.getOutput(data);
                    beginCrop(activity, mPhotoPath);
                } else {
                    uploadPhotoToServer(activity, Crop.getOutput(data));
                }
            } else {
                uploadPhotoToServer(activity, Crop.getOutput(data));
            }

        } else if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // mPhotoPath keeps the converted file URI so the second main-photo crop can start from
            // the same image.
            beginCrop(activity, mPhotoPath = getFromMediaUri(activity, activity.getContentResolver(), data.getData()));
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Some camera apps return a URI in the result data. When none is returned, the image
            // is in the file passed as EXTRA_OUTPUT, and its path is rebuilt into a file URI.
            if (data != null && data.getData() != null) {
                beginCrop(activity, mPhotoPath = data.getData());
            } else {
                beginCrop(activity, mPhotoPath = Uri.parse(PREFIX_FILE + mPhotoPath.getPath()));
            }

        }
    }

    /**
     * Shows a progress dialog, then chains PhotoCompressor callbacks and queues a multipart upload
     * from the last one. The main-photo branch reads mFirstCropFile, so it runs only after the
     * first crop has been stored.
     */
    private final void uploadPhotoToServer(final Activity activity, final Uri photoUri) {
        final Dialog dialog = Utils.showProgressDialog(activity);
        final String croppedFilePath = photoUri.getPath();
        if (mFirstCropFile != null || mCropCategory != CATEGORY_MAIN_PHOTO) {

            if (mCropCategory == CATEGORY_MAIN_PHOTO) {

                final String verticalPhotoPath = mFirstCropFile.getPath();

                // The vertical crop is compressed first and the horizontal one inside its
                // callback, so both compressed paths exist before the request is built.
                PhotoCompressor.compressAsync(verticalPhotoPath, new PhotoCompressor.BitmapCompressListener() {

                    @Override
                    public void onBitmapCompressed(final String verticallCompressedFile) {
                        Log.e("uri", "original = " + verticallCompressedFile);

                        PhotoCompressor.compressAsync(croppedFilePath, new PhotoCompressor.BitmapCompressListener() {

                            @Override
                            public void onBitmapCompressed(final String croppedCompressedFile) {
                                Log.e("uri", "cropped = " + croppedCompressedFile);

                                User _user = ShoblaApplication.getInstance().getCurrentUser();
                                String _url = "https://api.example/api/photos?access_token=" + _user.access_token;
                                MultipartRequest<UserPhotoListItem> request = new MultipartRequest<UserPhotoListItem>(_url, new JacksonRequestListener<UserPhotoListItem>() {

                                    @Override
                                    public void onResponse(UserPhotoListItem response, int httpStatusCode, VolleyError error) {
                                        // Resets the crop step so the next main-photo pick starts
                                        // over at the 9:16 crop, whether the upload succeeded or
                                        // failed.
                                        mCropState = STATE_UNKNOWN;

                                        Utils.closeDialog(activity, dialog);
                                        // release() drops the listener when the screen closes first.
                                        if (mListener != null) mListener.onResponse(response, httpStatusCode, error);
                                        // Removes the two compressed copies and both crop outputs.
                                        // The picked or captured source image is not among them.
                                        PhotoCompressor.deleteFile(verticallCompressedFile);
                                        PhotoCompressor.deleteFile(verticalPhotoPath);
                                        PhotoCompressor.deleteFile(croppedCompressedFile);
                                        PhotoCompressor.deleteFile(croppedFilePath);
                                    }

                                    @Override
                                    public JavaType getReturnType() {
                                        return mListener.getReturnType();
                                    }

                                });

                                request.addImage(KEY_ORIGINAL, verticallCompressedFile);
                                request.addImage(KEY_SQUARE, croppedCompressedFile);
                                request.addImage(KEY_LIST, croppedCompressedFile);
                                // Sends the string "true" to mark this upload as the current main
                                // photo; the other branch sends "false".
                                request.addParam(PARAM_IS_MAIN, "true");

                                ShoblaApplication.getInstance().addToRequestQueue(request);
                            }
                        });

                    }
                });
            } else {

                // Non-main categories have only one crop, so the single compressed file fills all
                // three parts.
                PhotoCompressor.compressAsync(croppedFilePath, new PhotoCompressor.BitmapCompressListener() {

                    @Override
                    public void onBitmapCompressed(final String croppedCompressedFile) {
                        Log.e("uri", "cropped = " + croppedCompressedFile);

                        User _user = ShoblaApplication.getInstance().getCurrentUser();
                        String _url = "https://api.example/api/photos?access_token=" + _user.access_token;
                        MultipartRequest<UserPhotoListItem> request = new MultipartRequest<UserPhotoListItem>(_url, new JacksonRequestListener<UserPhotoListItem>() {

                            @Override
                            public void onResponse(UserPhotoListItem response, int httpStatusCode, VolleyError error) {
                                Utils.closeDialog(activity, dialog);
                                if (mListener != null) mListener.onResponse(response, httpStatusCode, error);
                                PhotoCompressor.deleteFile(croppedCompressedFile);
                                PhotoCompressor.deleteFile(croppedFilePath);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return mListener.getReturnType();
                            }

                        });

                        request.addImage(KEY_ORIGINAL, croppedCompressedFile);
                        request.addImage(KEY_SQUARE, croppedCompressedFile);
                        request.addImage(KEY_LIST, croppedCompressedFile);
                        request.addParam(PARAM_IS_MAIN, "false");

                        ShoblaApplication.getInstance().addToRequestQueue(request);
                    }
                });
            }

        }

    }

    /**
     * Each crop writes to a new file. The step is advanced only after the destination file exists,
     * so a failure there leaves the step unchanged; any throwable is logged and no crop starts. A
     * main-photo call in SECOND_CROP starts nothing.
     */
    private void beginCrop(Activity activity, Uri source) {
        try {
            Uri destination = Uri.fromFile(createImageFile());
            if (mCropCategory == CATEGORY_MAIN_PHOTO) {
                if (mCropState == STATE_UNKNOWN) {
                    mCropState = STATE_FIRST_CROP;
                    Crop.of(source, destination).withAspect(ASPECT_9, ASPECT_16).start(activity);
                } else if (mCropState == STATE_FIRST_CROP) {
                    mCropState = STATE_SECOND_CROP;
                    Crop.of(source, destination).withAspect(ASPECT_16, ASPECT_9).start(activity);
                }
            } else if (mCropCategory == CATEGORY_OTHER_PHOTO) {
                Crop.of(source, destination).withAspect(ASPECT_9, ASPECT_16).start(activity);
            } else {
                Crop.of(source, destination).withAspect(ASPECT_16, ASPECT_9).start(activity);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Turns a picker result into a file URI. File URIs pass through unchanged, content URIs are
     * resolved through a media column, and any other scheme or an empty lookup gives null.
     */
    @Nullable
    public static Uri getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.toString().startsWith(PREFIX_FILE)) {
            return uri;
        }
        if (uri.toString().startsWith(PREFIX_CONTENT)) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;
                    // URIs from the gallery3d provider are read from the DISPLAY_NAME column
                    // instead of DATA.
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    }
                    if (columnIndex != -1) {
                        String picturePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(picturePath)) {
                            return Uri.parse(PREFIX_FILE + picturePath);
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {
                // When the provider rejects the column query, the content is copied into a local
                // temp file instead. The finally block still closes the cursor after that copy
                // returns.
                return getFromMediaUriPfd(context, resolver, uri);
            } catch (SecurityException ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached for other schemes, after a SecurityException, or when the cursor is empty, the
        // column is missing or the path is empty.
        return null;
    }

    /**
     * createTempFile uses the suffix as given, so the names are "image", a generated part, then
     * "tmp" with no dot, placed in the app cache directory.
     */
    private static String getTempFilename(Context context) throws IOException {
        File outputDir = context.getCacheDir();
        File outputFile = File.createTempFile("image", "tmp", outputDir);
        return outputFile.getAbsolutePath();
    }

    /**
     * Copies the stream behind a read-only descriptor into a cache temp file in 4096-byte chunks
     * and returns that file's URI, or null on IOException. The finally block closes all three
     * resources whatever the outcome.
     */
    @Nullable
    private static Uri getFromMediaUriPfd(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            input = new FileInputStream(fd);

            String tempFilename = getTempFilename(context);
            output = new FileOutputStream(tempFilename);

            int read;
            byte[] bytes = new byte[4096];
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            return Uri.parse(PREFIX_FILE + tempFilename);
        } catch (IOException ignored) {
            // nothing we can do
        } finally {
            closeSilently(input);
            closeSilently(output);
            closeSilently(pfd);
        }
        return null;
    }

    /**
     * Swallows every Throwable from close, including runtime ones, so cleanup in finally blocks
     * never replaces the result being returned.
     */
    public static void closeSilently(@Nullable Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // ignore close failures
        }
    }

    /**
     * Clears only the listener and the source URI; mFirstCropFile and the crop step stay as they
     * were.
     */
    public final void release() {
        mListener = null;
        mPhotoPath = null;
    }


}
