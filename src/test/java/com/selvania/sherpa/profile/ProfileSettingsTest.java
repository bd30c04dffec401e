/*
 * Drives the Profile Settings screen of a logged-in user and checks what reaches the server: rider
 * type and skill level picks, the bio, the chime text or recorded chime, and the avatar from the
 * camera or the gallery. Each test starts from settings(), then acts through the small helpers
 * pick, chime, save and avatar. Those helpers wait for a "profileSettingsUpdated" broadcast or for
 * the screen stack before returning. Every check then reads the profile back from the server
 * through server(), so it sees what was saved rather than what the screen holds. The Media
 * provider answers the media store calls that the avatar paths make on the device.
 */
package com.selvania.sherpa.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.UserHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J21: the profile settings screen (action sheet, Profile Settings). */
public class ProfileSettingsTest extends UserHost {

	/** Rider type, skill level, chime text and bio are saved to the server; the pick screens close. */
	@Test
	public void settingsAreSaved() throws Exception {
		MainActivity activity = settings();
		pick(activity, R.id.rider_type_image_button, R.id.boarder_image_button);
		pick(activity, R.id.skill_level_image_button, R.id.expert_image_button);
		EditText bio = (EditText) top(activity).findViewById(R.id.biotext);
		bio.setText("powder hound");
		// Pressing Done on the bio is what sends the save, so the broadcast is awaited around that
		// action; the words of the bio come back as separate tags.
		assertTrue(awaitBroadcast("profileSettingsUpdated", () -> bio.onEditorAction(EditorInfo.IME_ACTION_DONE), 10000));
		AlertDialog chime = chime(activity);
		((EditText) chime.findViewById(R.id.chime_text)).setText("Yo");
		save(chime);
		ParseObject profile = server();
		assertEquals("boarder", profile.getString("rider_type"));
		assertEquals("expert", profile.getString("skill_level"));
		assertEquals(Arrays.asList("powder", "hound"), profile.getList("tags"));
		assertEquals("Yo", profile.getString("chime_text"));
	}

	/** A recorded chime is uploaded; Reset and Save remove it from the server and the device. */
	@Test
	public void recordedChimeSavedAndReset() throws Exception {
		MainActivity activity = settings();
		AlertDialog chime = chime(activity);
		chime.findViewById(R.id.audio_record_button).performClick();
		// The bytes written to temp_chime.aac between Record and Stop are the data the upload must
		// carry, checked byte for byte below.
		try (FileOutputStream microphone = new FileOutputStream(new File(activity.getFilesDir(), "temp_chime.aac"))) {
			microphone.write(new byte[] {9, 8, 7});
		}
		chime.findViewById(R.id.audio_stop_button).performClick();
		save(chime);
		assertArrayEquals(new byte[] {9, 8, 7}, server().getParseFile("chime").getData());
		// The dialog is opened again, because save() has closed the first one.
		chime = chime(activity);
		chime.findViewById(R.id.audio_reset_button).performClick();
		save(chime);
		// After Reset and Save the "chime" key is gone on the server, not just emptied.
		assertNull(server().get("chime"));
	}

	/** A camera picture and a gallery pick are scaled, cropped square and uploaded in both sizes. */
	@Test
	public void avatarFromCameraAndGallery() throws Exception {
		MainActivity activity = settings();
		Robolectric.setupContentProvider(Media.class, "media");
		File camera = picture(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		avatar(activity, 0, new Intent());
		// The camera's temporary file is removed once it is uploaded, while the gallery file below
		// must stay, since it belongs to the gallery.
		assertFalse(camera.exists());
		String firstLarge = server().getParseFile("avatar_large").getName();
		Media.picked = picture(new File(activity.getCacheDir(), "picked.jpg"));
		avatar(activity, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(Media.picked.exists());
		ParseObject profile = server();
		// A second upload must replace the large avatar file, so its name has to differ from the
		// first one.
		assertFalse(firstLarge.equals(profile.getParseFile("avatar_large").getName()));
		BufferedImage small = ImageIO.read(new ByteArrayInputStream(profile.getParseFile("avatar_small").getData()));
		BufferedImage large = ImageIO.read(new ByteArrayInputStream(profile.getParseFile("avatar_large").getData()));
		// Both picks, 400x300 at first, must come out square, at 145 for the small size and 320
		// for the large one.
		assertEquals(Arrays.asList(145, 145, 320, 320), Arrays.asList(small.getWidth(), small.getHeight(), large.getWidth(), large.getHeight()));
	}

	/** A gallery pick with no orientation stays upright; a photo tagged to turn left (8) is turned, not mirrored. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarIsTurnedUprightByItsOrientation() throws Exception {
		MainActivity activity = settings();
		Robolectric.setupContentProvider(Media.class, "media");
		Media.picked = picture(new File(activity.getCacheDir(), "picked.jpg"));
		avatar(activity, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		BufferedImage small = ImageIO.read(new ByteArrayInputStream(server().getParseFile("avatar_small").getData()));
		// The picture's top half is red, so an upright 145 square is red above its middle row: at
		// x=72, y=30 is red and y=115 is not.
		assertEquals(Arrays.asList(true, false), Arrays.asList(red(small, 72, 30), red(small, 72, 115)));
		File camera = picture(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		ExifInterface exif = new ExifInterface(camera.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
		exif.saveAttributes();
		avatar(activity, 0, new Intent());
		small = ImageIO.read(new ByteArrayInputStream(server().getParseFile("avatar_small").getData()));
		// Once turned, the red half lies on the left, so x=30 is red and x=115 is not at the
		// middle row y=72.
		assertEquals(Arrays.asList(true, false), Arrays.asList(red(small, 30, 72), red(small, 115, 72)));
	}

	private static boolean red(BufferedImage image, int x, int y) {
		Color color = new Color(image.getRGB(x, y));
		// Loose bounds, with red above 180 and green and blue below 80, let JPEG colour drift
		// still count as red.
		return color.getRed() > 180 && color.getGreen() < 80 && color.getBlue() < 80;
	}

	/** The device's media store: the camera's file scan and the gallery's picked file. */
	public static class Media extends ContentProvider {
		/**
		 * Must be set before a query arrives; query() reads its path with no null check.
		 */
		static File picked;

		public boolean onCreate() { return true; }

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any call gets the same single media item URI back under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row of one value is added, so the projection asked for must have exactly one
			// column, or MatrixCursor rejects the row.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {picked.getPath()});
			return cursor;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A logged-in user on the Profile Settings screen. */
	private static MainActivity settings() throws Exception {
		MainActivity activity = loggedIn();
		// Item 1 of the own profile's action sheet opens Profile Settings; the wait makes sure
		// that fragment is on top before any test taps it.
		sheet(activity, 1);
		assertTrue(runUntil(() -> activity.getCurrentTabInfo().getStack().peek() instanceof ProfileSettingsFragment, 5000));
		return activity;
	}

	private static void pick(MainActivity activity, int screenButton, int choice) {
		top(activity).findViewById(screenButton).performClick();
		// A condition that never holds lets 300 ms pass, so the pick screen is up before the
		// choice is tapped.
		runUntil(() -> false, 300);
		top(activity).findViewById(choice).performClick();
		// Picking closes the pick screen; the wait for ProfileSettingsFragment to be on top again
		// proves that.
		assertTrue(runUntil(() -> activity.getCurrentTabInfo().getStack().peek() instanceof ProfileSettingsFragment, 10000));
	}

	private static AlertDialog chime(MainActivity activity) {
		top(activity).findViewById(R.id.chime_image_button).performClick();
		// The wait's result is not checked, so a dialog that never shows turns up as a failed cast
		// or a stale dialog.
		runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps Save; waits for the profile to be saved on the server. */
	private static void save(AlertDialog chime) {
		assertTrue(awaitBroadcast("profileSettingsUpdated", () -> chime.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), 10000));
		// Save must also close the dialog, not only send the profile.
		assertFalse(chime.isShowing());
	}

	/** Taps the avatar, picks the item (0 camera, 1 gallery), returns the result; waits for the upload. */
	private static void avatar(MainActivity activity, int item, Intent result) {
		top(activity).findViewById(R.id.avatar_image_button).performClick();
		runUntil(() -> false, 300);
		// The avatar dialog lists the camera as item 0 and the gallery as item 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The request the app started is fed back with RESULT_OK and the given data, and the
		// upload is awaited through the broadcast.
		assertTrue(awaitBroadcast("profileSettingsUpdated", () -> shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result), 10000));
	}

	/** A 400x300 picture whose top half is red. */
	private static File picture(File file) throws Exception {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = image.createGraphics();
		pen.setColor(Color.RED);
		pen.fillRect(0, 0, 400, 150);
		// The red band covers rows 0 to 149, which is the top half of the 300 rows.
		ImageIO.write(image, "jpg", file);
		return file;
	}

	private static ParseObject server() throws Exception {
		// A fresh query by the current user's profile id, so each check sees the server's copy.
		return ParseQuery.getQuery("Profile").get(ParseUtility.sharedInstance.getCurrentUserProfileId());
	}
}
