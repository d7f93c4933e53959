/*
 * Static helpers shared across screens: one-time image loader setup, alert, progress and toast
 * display, and lookups of system bar heights and drawables. The dialog helpers check for a null or
 * finishing Activity before touching a window, so they can be called from late callbacks. A
 * progress dialog belongs to its caller until dismissed. Toasts appear only in debug builds.
 */
package ru.velronex.shobla.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;

public class Utils {

	/**
	 * Disc cache cap in bytes: 5 * 1024 * 1024 = 5,242,880, about 5 MB.
	 */
	private static final int DEFAULT_CACHE_SIZE = 5 * 1024 * 1024;

	public static final void initImageLoader(Context context) {
		// RGB_565 uses two bytes per pixel instead of four, halving bitmap memory but dropping
		// alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.build();
		// Files go to the app's own cache directory and are removed once their total passes
		// DEFAULT_CACHE_SIZE.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.discCache(new TotalSizeLimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), DEFAULT_CACHE_SIZE))
				.defaultDisplayImageOptions(options)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
	}


	public static final void showError(Activity act, String text) {
		// The title is the localized error string and there is no listener, so OK only closes the
		// dialog.
		showError(act, act.getResources().getString(R.string.error), text, null);
	}

	public static final void showError(Activity act, String title, String text, DialogInterface.OnClickListener listener) {
		if (act != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
			alertDialog.setMessage(text);
			alertDialog.setTitle(title);
			alertDialog.setPositiveButton(android.R.string.ok, listener);
			// Showing on a finishing Activity can throw a window token error, so the dialog is
			// dropped instead.
			if (!act.isFinishing()) {
				alertDialog.show();
			}
		}
	}

	public static final ProgressDialog showProgressDialog(Activity act) {
		return showProgressDialog(act, act.getString(R.string.loading));
	}

	/**
	 * кстати возвращаемый диалог нужно будет закрыть, вызвав метод dismissDialog(dialog)
	 */
	public static final ProgressDialog showProgressDialog(Activity act, String message) {
		ProgressDialog dialog = new ProgressDialog(act);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}


	public static final void dismissDialog(Dialog dialog) {
		// Null or hidden dialogs are skipped; dismiss can still throw once the owning window is
		// gone, so any Throwable is printed rather than reaching the caller.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Unlike dismissDialog, this does nothing while the Activity is finishing, and it neither
     * checks isShowing nor catches exceptions.
     */
    public static void closeDialog(Activity act, Dialog dialog){
        if(act != null && !act.isFinishing()){
            if(dialog != null){
                dialog.dismiss();
            }
        }
    }
    public static void showDialog(Activity act, Dialog dialog){
        if(act != null && !act.isFinishing()){
            if(dialog != null){
                dialog.show();
            }
        }
    }

	public static void showDefaultToast(Context context, final int text, final int duration) {
		showDefaultToast(context, context.getString(text), duration);
	}

	public static void showDefaultToast(Context context, final String text, final int duration) {
		// Without the debug flag the call is silently ignored.
		if (ShoblaApplication.DEBUG) {
			Toast toast = Toast.makeText(context, text, duration);
			toast.getView().findViewById(android.R.id.message)
					.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			toast.show();
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimension, so the result stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static final int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Works through the application instance, so no Context is needed; API 21+ passes the app
	 * theme.
	 */
	public static final Drawable getDrawable(int id) {
		ShoblaApplication app = ShoblaApplication.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return app.getResources().getDrawable(id, app.getTheme());
		} else {
			// prior to L
			return app.getResources().getDrawable(id);
		}

	}

}
