/*
 * Drives the profile editor's photo block, whose three slots each show add or delete through their
 * button2 background. It covers picking from the gallery or camera, cropping, uploading and
 * deleting, and checks the results against the server's photo list. It also covers actions
 * answered after the activity is gone, recreating the activity between crops and retrying slots
 * that failed to load. PhotoCompressor's sizing and EXIF turning are tested directly, and
 * MediaScanner answers the media provider call that the camera path makes.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.utils.PhotoCompressor;
import ru.velronex.shobla.ui.fragments.ProfileEditFragment;
import ru.velronex.shobla.ui.fragments.ProfileFragment;

public class ProfilePhotoTest extends SearchSteps {

	@Test
	public void slotsLoadAddFromGalleryAndDelete() throws Exception {
		User me = signIn("Poser");
		serverPhoto(me, true);
		// The non-current photo's id is kept so the check below can confirm that exactly this
		// photo was deleted.
		long other = serverPhoto(me, false).get("id").asLong();
		View slots = openPhotoSlots();
		// The three slots are icon, icon1 and icon2. The two filled slots show delete and the free
		// third slot shows add.
		assertEquals(R.drawable.profile_photo_delete, mark(slots, android.R.id.icon));
		assertEquals(R.drawable.profile_photo_delete, mark(slots, android.R.id.icon1));
		assertEquals(R.drawable.profile_photo_add, mark(slots, android.R.id.icon2));

		click(slots, android.R.id.icon2);
		// Item 0 of the source dialog is the gallery. Item 1, used further down, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pickFromGallery(jpeg(File.createTempFile("gallery", ".jpg"), 300, 400));
		// Profile photos are cropped tall: the request carries a 9:16 aspect, and the crop comes
		// back as 1440x2560.
		Intent cropped = crop(1440, 2560);
		assertEquals(9, cropped.getIntExtra("aspect_x", 0));
		assertEquals(16, cropped.getIntExtra("aspect_y", 0));
		waitUntil("three photos", () -> photos(me).size() == 3);
		waitUntil("third slot filled", () -> mark(slots, android.R.id.icon2) == R.drawable.profile_photo_delete);
		JsonNode added = photos(me).get(2);
		assertEquals(false, added.get("is_current").asBoolean());
		BufferedImage img = ImageIO.read(new URL(added.get("main").asText()));
		// The server keeps a 720x1280 main image rather than the 1440x2560 crop.
		assertEquals("720x1280", img.getWidth() + "x" + img.getHeight());

		// Tapping a filled slot deletes its photo, and that slot then offers add again.
		click(slots, android.R.id.icon1);
		waitUntil("deleted", () -> mark(slots, android.R.id.icon1) == R.drawable.profile_photo_add);
		assertEquals(2, photos(me).size());
		// The two photos left are the main one and the new upload.
		for (JsonNode p : photos(me)) assertTrue(p.get("id").asLong() != other);
		// Back on the own profile, the photo list must show the new upload in the second place.
		main.get().onBackPressed();
		ListView own = (ListView) find(ProfileFragment.class).getView().findViewById(R.id.fragment_profile_viewpager);
		waitUntil("own profile shows the new photo", () -> own.getAdapter() != null && own.getCount() == 2
				&& ((UserPhotoListItem) own.getItemAtPosition(1)).id == added.get("id").asLong());
	}

	@Test
	public void deleteAnsweredAfterLeavingTheEditorIsDone() throws Exception {
		User me = signIn("Quitter");
		serverPhoto(me, true);
		serverPhoto(me, false);
		click(openPhotoSlots(), android.R.id.icon1);
		// The activity is destroyed before the delete answers. The wait then checks that the
		// server still removes the photo.
		main.pause().stop().destroy();
		waitUntil("deleted", () -> photos(me).size() == 1);
		settle(500);
	}

	@Test
	public void screenRecreatedBetweenTheCropsCropsThePickedPhotoAgain() throws Exception {
		signIn("Turner");
		View slots = openPhotoSlots();
		click(slots, android.R.id.icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File picture = jpeg(File.createTempFile("gallery", ".jpg"), 300, 400);
		pickFromGallery(picture);
		// This is the first crop request, started before the activity is rebuilt.
		ShadowActivity.IntentForResult first = nextForResult();
		// The activity is recreated while the crop screen is open, so what was picked must survive
		// the recreation.
		main.recreate();
		settle(100);
		Uri out = first.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), 90, 160);
		// Answering the first crop on the new activity must lead to a second crop of the
		// originally picked file.
		shadowOf(main.get()).receiveResult(first.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		assertEquals(Uri.fromFile(picture), nextForResult().intent.getData());
	}

	@Test
	public void mainSlotFromCameraTakesTwoCropsAndBecomesCurrent() throws Exception {
		User me = signIn("Selfie");
		long old = serverPhoto(me, true).get("id").asLong();
		View slots = openPhotoSlots();
		// Tapping the filled main slot first deletes its photo, so the slot then offers add.
		click(slots, android.R.id.icon);
		waitUntil("main slot emptied", () -> mark(slots, android.R.id.icon) == R.drawable.profile_photo_add);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		// A camera activity is registered so the image-capture intent resolves. MediaScanner is
		// installed under the media authority for the scan that the camera path requests.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		click(slots, android.R.id.icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult shot = nextForResult();
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app gave the camera a file output. The test writes a 1000x800 shot there and answers
		// with no data intent.
		jpeg(new File(out.getPath()), 1000, 800);
		shadowOf(main.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// The main slot takes two crops. The tall 90x160 crop becomes the main image (height 160),
		// and the wide 160x90 crop becomes the square image (height 90).
		assertEquals(16, crop(90, 160).getIntExtra("aspect_y", 0));
		assertEquals(9, crop(160, 90).getIntExtra("aspect_y", 0));
		waitUntil("uploaded", () -> photos(me).size() == 1 && photos(me).get(0).get("id").asLong() != old);
		JsonNode p = photos(me).get(0);
		// A photo added through the main slot becomes the current photo.
		assertTrue(p.get("is_current").asBoolean());
		assertEquals(160, ImageIO.read(new URL(p.get("main").asText())).getHeight());
		assertEquals(90, ImageIO.read(new URL(p.get("square").asText())).getHeight());
		waitUntil("main slot filled", () -> mark(slots, android.R.id.icon) == R.drawable.profile_photo_delete);
	}

	@Test
	public void slotsThatFailedToLoadAreRetried() throws Exception {
		User me = signIn("Offline");
		serverPhoto(me, true);
		String token = me.access_token;
		// With a wrong token the slot load fails, so the retry view appears and the slots stay
		// invisible.
		app.getCurrentUser().access_token = "expired";
		View slots = openEdit();
		View retry = slots.findViewById(R.id.view_photoview_empty);
		waitUntil("retry offered", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, slots.findViewById(android.R.id.icon).getVisibility());
		// With the token restored, tapping button1 on the retry view loads the slots again.
		app.getCurrentUser().access_token = token;
		click(retry, android.R.id.button1);
		waitUntil("slots", () -> slots.findViewById(android.R.id.icon).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, retry.getVisibility());
		assertEquals(R.drawable.profile_photo_delete, mark(slots, android.R.id.icon));
	}

	/** The device's media provider, as far as a camera request with a file output needs it (a scan). */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers any call, whatever the method name, with a file Uri built from arg under
			// EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The other operations aren't used by these tests, so they return null or zero.
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void compressorKeepsSmallPhotosShrinksLargeOnesAndTurnsByExif() throws Exception {
		// A 1280x2000 photo comes back as the same path. 4000x3000 becomes 960x720, and 1500x3000
		// becomes 640x1280.
		String small = jpeg(new File(app.getCacheDir(), "small.jpg"), 1280, 2000).getPath();
		assertEquals(small, PhotoCompressor.compress(small));
		assertSize(960, 720, PhotoCompressor.compress(jpeg(new File(app.getCacheDir(), "wide.jpg"), 4000, 3000).getPath()));
		assertSize(640, 1280, PhotoCompressor.compress(jpeg(new File(app.getCacheDir(), "tall.jpg"), 1500, 3000).getPath()));
		// Under the EXIF standard, orientation 6 turns 200x100 into 100x200 and 3 (a half turn)
		// keeps 200x100. 8 turns 2000x1000 and shrinks it to 640x1280.
		assertSize(100, 200, PhotoCompressor.compress(turned(200, 100, "6")));
		assertSize(200, 100, PhotoCompressor.compress(turned(200, 100, "3")));
		assertSize(640, 1280, PhotoCompressor.compress(turned(2000, 1000, "8")));
	}

	private String turned(int w, int h, String orientation) throws Exception {
		// Only the orientation tag is set, so the pixels stay unturned and the compressor must
		// apply the turn itself.
		String path = jpeg(File.createTempFile("exif", ".jpg", app.getCacheDir()), w, h).getPath();
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		exif.saveAttributes();
		return path;
	}

	private static void assertSize(int w, int h, String path) throws Exception {
		BufferedImage img = ImageIO.read(new File(path));
		assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
	}

	private View openPhotoSlots() {
		View slots = openEdit();
		// The slots become visible only after the photo list has loaded.
		waitUntil("slots", () -> slots.findViewById(android.R.id.icon).getVisibility() == View.VISIBLE);
		return slots;
	}

	/** The photo slots of the profile editor, opened from the own profile. */
	private View openEdit() {
		openMain();
		// The route is the main screen's profile button, then the profile's edit button.
		click(container().getView(), R.id.fragment_main_screen_btn_profile);
		click(waitFor(ProfileFragment.class).getView(), R.id.fragment_profile_edit);
		return waitFor(ProfileEditFragment.class).getView().findViewById(R.id.fragment_profile_photo_block);
	}

	private static int mark(View slots, int slot) {
		// Reads the drawable the slot's button2 background was created from, which tells add from
		// delete.
		return shadowOf(slots.findViewById(slot).findViewById(android.R.id.button2).getBackground()).getCreatedFromResId();
	}

	private static JsonNode photos(User u) {
		try {
			return api("GET", "/photos?by_user_id=" + u.id, u.access_token);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
