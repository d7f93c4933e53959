package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.soundcloud.android.crop.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.velronex.shobla.model.LastSearchRequest;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.ui.activities.FragmentManagerActivity;
import ru.velronex.shobla.ui.fragments.MainScreenContainerFragment;
import ru.velronex.shobla.ui.fragments.SearchFragment;

/** Steps shared by the tests of search, profiles, photos, posts and purchases. */
abstract class SearchSteps extends AppHarness {
	protected ActivityController<FragmentManagerActivity> main;
	/** A word no other test's users carry, to find this test's users and posts by text. */
	protected final String tag = "t" + UUID.randomUUID().toString().substring(0, 8);

	/** The main screen as the app shows it after sign-in. */
	protected FragmentManagerActivity openMain() {
		main = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
		settle(100);
		return main.get();
	}

	/** The search page of the main screen, where the app starts after sign-in. */
	protected View openSearch() {
		openMain();
		return waitFor(SearchFragment.class).getView();
	}

	protected MainScreenContainerFragment container() {
		return (MainScreenContainerFragment) main.get().getSupportFragmentManager()
				.findFragmentByTag(MainScreenContainerFragment.class.getName());
	}

	/** The page or screen of that class now attached, or null. */
	@SuppressWarnings("unchecked")
	protected <F extends Fragment> F find(Class<F> c) {
		FragmentManager fm = main.get().getSupportFragmentManager();
		for (Fragment f : fm.getFragments()) {
			if (c.isInstance(f)) return (F) f;
			if (f != null) for (Fragment g : f.getChildFragmentManager().getFragments())
				if (c.isInstance(g)) return (F) g;
		}
		return null;
	}

	protected <F extends Fragment> F waitFor(Class<F> c) {
		waitUntil(c.getSimpleName(), () -> find(c) != null && find(c).getView() != null);
		return find(c);
	}

	/** A JPEG of that size, as a gallery or camera gives it. */
	protected static File jpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** A photo added on the server by that user's own device. */
	protected static JsonNode serverPhoto(User u, boolean current) throws Exception {
		String b = "----b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend.example/api/photos?access_token="
				+ u.access_token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		byte[] img = Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg"), 40, 40).toPath());
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"photo[is_current]\"\r\n\r\n" + current
					+ "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"photo[main]\"; filename=\"p.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			o.write(img);
			o.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		}
		return JSON.readTree(c.getInputStream());
	}

	/** A post by that user on the server, with a new photo of theirs. */
	protected static void serverPost(User u, String body) throws Exception {
		api("POST", "/posts", u.access_token, "post[body]", body, "post[photo_id]",
				serverPhoto(u, false).get("id").asText(), "post[latitude]", "55.75", "post[longitude]", "37.62");
	}

	/** The search text the screen restores, as left by an earlier visit. */
	protected static void rememberQuery(String query) {
		LastSearchRequest r = LastSearchRequest.restore();
		r.query = query;
		r.save();
	}

	/** The next screen the app started for a result, once it has started one. */
	protected ShadowActivity.IntentForResult nextForResult() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		waitUntil("a screen started for a result",
				() -> (r[0] = shadowOf(main.get()).getNextStartedActivityForResult()) != null);
		return r[0];
	}

	/** Answers the gallery the app opened with that picture. */
	protected void pickFromGallery(File picture) {
		ShadowActivity.IntentForResult pick = nextForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/** Answers the crop screen as the crop library does: a w x h JPEG at the output it was given. */
	protected Intent crop(int w, int h) throws Exception {
		ShadowActivity.IntentForResult crop = nextForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), w, h);
		shadowOf(main.get()).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		return crop.intent;
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** A finger's tap on the middle of the view, given to the window as the screen gives it. */
	protected static void tapOnScreen(View target) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
