package com.callatro.facebox;

import static com.callatro.facebox.FaceEditorActivityTest.click;
import static com.callatro.facebox.FaceEditorActivityTest.drag;
import static com.callatro.facebox.FaceEditorActivityTest.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Jobs 9 to 11: face styles saved from the editor, picked and deleted in the selector. */
@RunWith(RobolectricTestRunner.class)
public class FaceStyleTest {
	FaceEditorActivity editor;
	MeshView meshView;

	@Before
	public void setUp() {
		new File("/sdcard").mkdirs();
		editor = Robolectric.buildActivity(FaceEditorActivity.class).setup().get();
		meshView = (MeshView) editor.findViewById(R.id.MeshView);
	}

	/** Warps from the even grid by a drag at (x, y) and saves the mesh as a style by the menu. */
	float[] saveStyle(String name, float x, float y) {
		meshView.resetMesh();
		drag(meshView, x, y);
		shadowOf(editor).clickMenuItem(R.id.itemSaveMesh);
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return meshView.getMesh().getVertices().clone();
	}

	/** Opens the selector from the editor's Face button and waits for its worker thread. */
	FaceSelectorActivity openSelector(Intent[] started) throws Exception {
		editor.findViewById(R.id.Button_Load_Face).performClick();
		started[0] = shadowOf(editor).getNextStartedActivity();
		assertEquals(FaceSelectorActivity.class.getName(), started[0].getComponent().getClassName());
		FaceSelectorActivity selector = Robolectric.buildActivity(FaceSelectorActivity.class, started[0]).setup().get();
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog().isShowing(); ++i) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		return selector;
	}

	static GridView grid(FaceSelectorActivity selector) {
		GridView grid = (GridView) selector.findViewById(R.id.GridView);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		return grid;
	}

	@Test
	public void saveFaceStyleStoresMesh() {
		float[] verts = saveStyle("smile", 160, 240);
		Cursor cursor = new DBHelper(editor).query();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("smile", cursor.getString(1));
		assertEquals(20, cursor.getInt(2));
		assertEquals(20, cursor.getInt(3));
		assertArrayEquals(verts, FloatUtil.getFloatArray(cursor.getBlob(4)), 0);
	}

	@Test
	public void pickedStyleWarpsEditorMesh() throws Exception {
		saveStyle("smile", 160, 240);
		float[] frown = saveStyle("frown", 100, 100);
		meshView.resetMesh();
		Intent[] started = new Intent[1];
		FaceSelectorActivity selector = openSelector(started);
		assertTrue(new File("/sdcard/.facebox/temp.jpg").exists());

		GridView grid = grid(selector);
		assertEquals(2, grid.getCount());
		assertEquals("frown", ((TextView) grid.getChildAt(1).findViewById(R.id.GridItemTextView)).getText().toString());
		Bitmap first = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.GridItemImageView)).getDrawable()).getBitmap();
		Bitmap second = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.GridItemImageView)).getDrawable()).getBitmap();
		assertFalse(first.sameAs(second));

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
	public void deleteRemovesLongPressedStyle() throws Exception {
		saveStyle("smile", 160, 240);
		saveStyle("frown", 100, 100);
		GridView grid = grid(openSelector(new Intent[1]));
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
