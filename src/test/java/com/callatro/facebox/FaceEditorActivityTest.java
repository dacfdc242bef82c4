/*
 * Drives FaceEditorActivity under Robolectric through its buttons, menu and dialogs, then checks
 * the mesh, the drawn pictures and the files and intents that result. setUp makes /sdcard and
 * builds a fresh editor with its MeshView. Helpers fake a finger drag, render the view, build the
 * unwarped grid and drain the main looper so posted work and dialogs settle. Style tests save
 * meshes into DBHelper's table through the menu, open FaceSelectorActivity with the intent the
 * editor started, and feed its result back to the editor.
 */
package com.callatro.facebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;

/** The editor's features, face styles (saved, picked and deleted in the selector) among them. */
@RunWith(RobolectricTestRunner.class)
public class FaceEditorActivityTest {
	/**
	 * The editor uses this file for gallery picks, camera captures, sending and the selector.
	 * Tests write or delete it to control what the editor reads.
	 */
	static final File TEMP = new File("/sdcard/.facebox/temp.jpg");
	FaceEditorActivity editor;
	MeshView meshView;

	@Before
	public void setUp() {
		// The directory is made before the editor is built, because the paths the editor uses lie
		// under /sdcard.
		new File("/sdcard").mkdirs();
		editor = Robolectric.buildActivity(FaceEditorActivity.class).setup().get();
		meshView = (MeshView) editor.findViewById(R.id.MeshView);
	}

	/** A down, moves from (x, y) to the right and down, and an up, as a finger makes them. */
	private static void drag(MeshView view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves, for i = 0 to 4, step 10 pixels on each axis, so the finger travels from (x,
		// y) to (x + 40, y + 40). The first move repeats the down point.
		for (int i = 0; i <= 4; ++i)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 10 * i, y + 10 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 40, y + 40, 0));
	}

	private static Bitmap drawn(MeshView view) {
		// The bitmap is sized to the view, not to the picture, so it captures whatever the view
		// draws, warp included.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static float[] evenGrid(MeshView view) {
		// A new BitmapMesh over the same picture gives the even grid that the editor's mesh holds
		// before any drag or after a reset.
		return new BitmapMesh(view.getBitmap(), MeshView.MESH_SIZE, MeshView.MESH_SIZE).getVertices();
	}

	private static void writeJpeg(OutputStream out, int color) throws Exception {
		// A solid 60x90 picture. Its size differs from the display, so loading it shows whether
		// the editor rescales.
		Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/** What the view draws at the picture's centre is near the given colour (JPEG blurs colours). */
	private static void assertShows(MeshView view, int color) {
		// The pixel is taken at the picture's centre, measured from the view's top-left corner,
		// and each channel may differ by up to 24.
		int pixel = drawn(view).getPixel(view.getBitmap().getWidth() / 2, view.getBitmap().getHeight() / 2);
		int[] got = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
		int[] want = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; ++i)
			assertEquals(want[i], got[i], 24);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Button handlers may post work, so the looper is drained before the test looks at the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		// Showing a dialog may pass through the main looper, so the looper is drained before
		// asking for the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void editorShowsDefaultPhotoAndTip() throws Exception {
		Bitmap photo = meshView.getBitmap();
		// The default photo is scaled to the full display, both width and height.
		assertEquals(editor.getWindowManager().getDefaultDisplay().getWidth(), photo.getWidth());
		assertEquals(editor.getWindowManager().getDefaultDisplay().getHeight(), photo.getHeight());
		// The default picture is identified by its centre colour; defaultPhotoFollowsDisplayHeight
		// expects other colours for other display heights.
		assertShows(meshView, 0xffe65100);
		assertArrayEquals(evenGrid(meshView), meshView.getMesh().getVertices(), 0);

		// The tip shows only after a wait, so the test waits 700 ms and then runs what the main
		// looper holds.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Click and drag the photo.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void defaultPhotoFollowsDisplayHeight() {
		// The qualifiers set the display to 480x800 dp. setUp runs again so a new editor reads the
		// changed display.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		setUp();
		assertShows(meshView, 0xffb71c1c);
		// Only the height changes, from 800 to 854, yet a different picture shows. So the default
		// photo is chosen by display height.
		RuntimeEnvironment.setQualifiers("w480dp-h854dp");
		setUp();
		assertShows(meshView, 0xff1565c0);
	}

	@Test
	public void dragWarpsInnerVerticesNearFinger() {
		Bitmap before = drawn(meshView);
		float[] grid = evenGrid(meshView);
		drag(meshView, 160, 240);
		// A 20x20 mesh has 21 vertices per row, stored as x, y pairs. Vertex (xi, yi) therefore
		// has its x at index 2 * (21 * yi + xi): 440 for (10, 10) and 420 for (0, 10). A delta of
		// 1 requires the inner vertex to move by more than one unit.
		float[] verts = meshView.getMesh().getVertices();
		// Vertex (10, 10) lies under the finger; (0, 10) is on the boundary.
		assertNotEquals(grid[2 * (21 * 10 + 10)], verts[2 * (21 * 10 + 10)], 1);
		assertEquals(grid[2 * (21 * 10)], verts[2 * (21 * 10)], 0);
		// Comparing the renders shows that the warp reaches the drawing, not only the vertex
		// array.
		assertFalse(drawn(meshView).sameAs(before));
	}

	@Test
	public void reloadPutsMeshBackOnGrid() {
		drag(meshView, 160, 240);
		editor.findViewById(R.id.Button_Reload).performClick();
		// After the Reload button the vertices must equal the even grid exactly, with a delta of
		// 0.
		assertArrayEquals(evenGrid(meshView), meshView.getMesh().getVertices(), 0);
	}

	@Test
	public void openImageShowsGalleryPictureOrError() throws Exception {
		editor.findViewById(R.id.Button_Open_Image).performClick();
		// The chooser wraps a GET_CONTENT request for any image that asks for a crop written to
		// TEMP.
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		assertEquals("true", gallery.getStringExtra("crop"));
		assertEquals(Uri.fromFile(TEMP), gallery.getParcelableExtra("output"));

		writeJpeg(new FileOutputStream(TEMP), Color.GREEN);
		// The result intent is empty: the editor reads the picture from TEMP, which was written
		// just before.
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertShows(meshView, Color.GREEN);
		// Gallery pictures are scaled to the display width, like the default photo.
		assertEquals(editor.getWindowManager().getDefaultDisplay().getWidth(), meshView.getBitmap().getWidth());

		// Bytes that are not a JPEG make decoding fail. The editor then shows an error dialog and
		// keeps the previous picture.
		FileOutputStream out = new FileOutputStream(TEMP);
		out.write("no image".getBytes());
		out.close();
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertEquals(editor.getString(R.string.msg_loading_image_error_dialog),
				shadowOf(latestDialog()).getMessage().toString());
		assertShows(meshView, Color.GREEN);
	}

	/** A media store that takes no image, as when storage is unavailable. */
	public static class FullMediaProvider extends MediaProvider {
		public Uri insert(Uri uri, ContentValues values) {
			// A null Uri from insert is how this provider refuses to store an image.
			return null;
		}
	}

	@Test
	public void shootCropsCaptureAndShowsIt() throws Exception {
		// Registers the MediaProvider stub under authority "media", so the capture output and the
		// crop input go through it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		editor.findViewById(R.id.Button_Shoot).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera writes its photo to EXTRA_OUTPUT, which leads to the temp file.
		TEMP.delete();
		writeJpeg(editor.getContentResolver().openOutputStream(
				(Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.GREEN);
		assertTrue(TEMP.exists());

		// The result is null because the capture lands in EXTRA_OUTPUT; the editor needs no data
		// back and starts the crop next.
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(editor).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's input is a copy stored through the media provider, and its width of 60 shows
		// it is the capture unchanged.
		Bitmap stored = BitmapFactory.decodeStream(editor.getContentResolver().openInputStream(crop.getData()));
		assertEquals(60, stored.getWidth());

		Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		// The cropped picture comes back as a Bitmap in the "data" extra.
		shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertShows(meshView, Color.BLUE);

		// A cancelled crop shows the uncropped capture.
		shadowOf(editor).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertShows(meshView, Color.GREEN);

		// Where the media store takes no image, the crop starts with none and its failure shows
		// the capture.
		Robolectric.setupContentProvider(FullMediaProvider.class, "media");
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		crop = shadowOf(editor).getNextStartedActivity();
		assertNull(crop.getData());
		shadowOf(editor).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertShows(meshView, Color.GREEN);
	}

	@Test
	public void saveWritesWarpedPhotoToExportFolder() {
		// Save writes to /sdcard/facebox under the name typed in the dialog. The file is deleted
		// first, so decoding it proves this run wrote it.
		File saved = new File("/sdcard/facebox/mine.jpg");
		saved.delete();
		drag(meshView, 160, 240);
		editor.findViewById(R.id.Button_Save).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("mine");
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// The saved file has the picture's width, since snapshoot renders at the bitmap's size,
		// not the view's.
		assertEquals(meshView.getBitmap().getWidth(), picture.getWidth());
		assertTrue(ShadowToast.showedToast(saved.getPath() + " saved"));
	}

	@Test
	public void sendSharesTempFile() {
		TEMP.delete();
		editor.findViewById(R.id.Button_Send).performClick();
		// The click writes the picture to TEMP before it returns, so the file can be decoded at
		// once.
		assertEquals(meshView.getBitmap().getHeight(), BitmapFactory.decodeFile(TEMP.getPath()).getHeight());

		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(TEMP), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Sent from my facebox, enjoy!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Sent from my facebox, enjoy!", send.getStringExtra("sms_body"));
	}

	@Test
	public void helpShowsRawHelpText() {
		shadowOf(editor).clickMenuItem(R.id.itemHelp);
		TextView text = (TextView) shadowOf(latestDialog()).getView().findViewById(R.id.HelpTextView);
		// The \\A delimiter makes next() return the whole resource in one piece.
		Scanner help = new Scanner(editor.getResources().openRawResource(R.raw.help)).useDelimiter("\\A");
		assertEquals(help.next(), text.getText().toString());
	}

	@Test
	public void backAsksBeforeQuitting() {
		// Back opens a confirm dialog. The negative button keeps the editor open, and the positive
		// one finishes it.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());

		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
	}

	/** Warps from the even grid by a drag at (x, y) and saves the mesh as a style by the menu. */
	float[] saveStyle(String name, float x, float y) {
		// The mesh is reset first, so each saved style differs from the even grid by one drag
		// only.
		meshView.resetMesh();
		drag(meshView, x, y);
		shadowOf(editor).clickMenuItem(R.id.itemSaveMesh);
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The array is cloned so later drags or resets cannot change the returned copy, even if
		// the mesh shares its array.
		return meshView.getMesh().getVertices().clone();
	}

	/** Opens the selector from the editor's Face button and waits for its worker thread. */
	FaceSelectorActivity openSelector(Intent[] started) throws Exception {
		editor.findViewById(R.id.Button_Load_Face).performClick();
		// The started intent is kept in started[0], so the caller can hand the selector's result
		// back to the editor with receiveResult.
		started[0] = shadowOf(editor).getNextStartedActivity();
		assertEquals(FaceSelectorActivity.class.getName(), started[0].getComponent().getClassName());
		// Only create() runs at first. The loading dialog shows while the selector's worker thread
		// reads the styles, and start, resume and visible follow once it closes.
		ActivityController<FaceSelectorActivity> controller = Robolectric.buildActivity(FaceSelectorActivity.class, started[0]).create();
		FaceSelectorActivity selector = controller.get();
		// The loop polls up to 100 times at 50 ms each, about 5 seconds in all, while the loading
		// dialog is still showing.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog().isShowing(); ++i) {
			// The worker hands each style to the main thread, so the list holds still until it runs.
			int count = grid(selector).getAdapter().getCount();
			Thread.sleep(50);
			assertEquals(count, grid(selector).getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The test fails if the worker has not finished within the polling window.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		controller.start().resume().visible();
		return selector;
	}

	private static GridView grid(FaceSelectorActivity selector) {
		GridView grid = (GridView) selector.findViewById(R.id.GridView);
		// A GridView has no children until it is measured and laid out, so grid() does both at a
		// fixed 480x800 before each use.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		return grid;
	}

	@Test
	public void saveFaceStyleStoresMesh() {
		float[] verts = saveStyle("smile", 160, 240);
		// Columns: 1 is the name, 2 and 3 the mesh width and height, and 4 the vertices as a float
		// blob with the lowest byte first.
		Cursor cursor = new DBHelper(editor).query();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("smile", cursor.getString(1));
		assertEquals(20, cursor.getInt(2));
		assertEquals(20, cursor.getInt(3));
		assertArrayEquals(verts, FloatUtil.getFloatArray(cursor.getBlob(4)), 0);
		assertArrayEquals(verts, new DBHelper(editor).fetchMeshVertices("smile"), 0);
		// An unknown name gives null rather than an empty array.
		assertNull(new DBHelper(editor).fetchMeshVertices("frown"));
	}

	@Test
	public void pickedStyleWarpsEditorMesh() throws Exception {
		saveStyle("smile", 160, 240);
		// The two drags are made at different places, so the styles' vertices and thumbnails
		// differ.
		float[] frown = saveStyle("frown", 100, 100);
		meshView.resetMesh();
		Intent[] started = new Intent[1];
		FaceSelectorActivity selector = openSelector(started);
		// The editor writes TEMP before it starts the selector.
		assertTrue(TEMP.exists());

		GridView grid = grid(selector);
		assertEquals(2, grid.getCount());
		// The styles are listed in the order they were saved, so "frown" comes second.
		assertEquals("frown", ((TextView) grid.getChildAt(1).findViewById(R.id.GridItemTextView)).getText().toString());
		Bitmap first = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.GridItemImageView)).getDrawable()).getBitmap();
		Bitmap second = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.GridItemImageView)).getDrawable()).getBitmap();
		assertFalse(first.sameAs(second));

		// Clicking a style finishes the selector with RESULT_OK. Feeding its result intent back
		// makes the editor take exactly that style's vertices.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		shadowOf(editor).receiveResult(started[0], Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		assertArrayEquals(frown, meshView.getMesh().getVertices(), 0);
	}

	@Test
	public void selectorWithNoStyleIsEmpty() throws Exception {
		assertEquals(0, grid(openSelector(new Intent[1])).getCount());
	}

	@Test
	public void leavingSelectorWhileLoadingLetsLoaderEnd() throws Exception {
		final ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// An exception thrown on another thread, such as the selector's worker, lands in crashes
		// instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		saveStyle("smile", 160, 240);
		editor.findViewById(R.id.Button_Load_Face).performClick();
		// The selector is created and destroyed at once, while its worker may still be loading.
		Robolectric.buildActivity(FaceSelectorActivity.class, shadowOf(editor).getNextStartedActivity()).create().destroy();
		// This gives the worker time to run to its end after the activity is gone.
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(old);
		// Comparing strings shows any caught exception in the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void deleteRemovesLongPressedStyle() throws Exception {
		saveStyle("smile", 160, 240);
		saveStyle("frown", 100, 100);
		GridView grid = grid(openSelector(new Intent[1]));
		// A long press opens a list dialog. Item 0 deletes the style from both the grid and the
		// table.
		grid.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, grid.getCount());
		Cursor cursor = new DBHelper(editor).query();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("frown", cursor.getString(1));
	}
}
