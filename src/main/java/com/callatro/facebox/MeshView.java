/*
 * Holds a picture scaled by openImage and a 20x20 BitmapMesh built over it. onDraw paints the
 * mesh, touches go to the mesh and then trigger a redraw, and snapshoot renders the mesh into a
 * new bitmap of the picture's size and writes it as a JPEG. openImage must succeed once before
 * drawing, touching, resetting or saving, since those use mMesh or mBitmap, which start null.
 */
package com.callatro.facebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows a picture scaled to the given size under a 20x20 BitmapMesh. Drags warp the mesh.
 */
public class MeshView extends View {
	// FaceSelectorActivity warps the same picture with a mesh of this size and the saved vertices.
	static final int MESH_SIZE = 20;
	private Bitmap     mBitmap = null;
	private BitmapMesh mMesh   = null;

	public MeshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean openImage(InputStream is, int w, int h) {
		return openImage(BitmapFactory.decodeStream(is), w, h);
	}

	/**
	 * Returns false when the file holds no image.
	 */
	public boolean openImage(String path, int w, int h) {
		return openImage(BitmapFactory.decodeFile(path), w, h);
	}

	public boolean openImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null)
			return false;
		// The picture is scaled to exactly w x h whatever its shape, so a 60x90 image opened at
		// 480x800 becomes 480x800.
		mBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// A new mesh replaces the old one, so any warp is lost when a picture opens.
		mMesh = new BitmapMesh(mBitmap, MESH_SIZE, MESH_SIZE);
		invalidate();
		return true;
	}

	public BitmapMesh getMesh() {
		return mMesh;
	}

	/**
	 * The scaled picture, without the warp.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void resetMesh() {
		mMesh.reset();
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		mMesh.draw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mMesh.onTouchEvent(event);
		// The view redraws after every event, handled or not, so the drawing follows the finger.
		invalidate();
		return handled;
	}

	/**
	 * Writes the warped picture to path as a JPEG.
	 */
	public boolean snapshoot(String path) {
		// The bitmap has the picture's size, not the view's, so the saved file matches getBitmap's
		// dimensions.
		Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		mMesh.draw(new Canvas(bitmap));
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to open or write the file gives false instead of an exception.
			return false;
		}
		return true;
	}

	/**
	 * Writes the warped picture to name + ".jpg" and returns that path, or null when it fails.
	 */
	public String exportImage(String name) {
		String path = name + ".jpg";
		return snapshoot(path) ? path : null;
	}
}
