/*
 * Checks BitmapMesh.warp's falloff on a 200x200 bitmap. The vertex under the finger moves a fifth
 * of the drag, a farther one moves by an inverse-cube pull, and the edge rows and columns stay
 * put. reset then brings back the even grid.
 */
package com.callatro.facebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapMeshTest {
	@Test
	public void warpPullsNearVerticesMostAndKeepsBoundary() {
		// 200 x 200 under 20 x 20: vertex (xi, yi) starts at (10 xi, 10 yi).
		BitmapMesh mesh = new BitmapMesh(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), 20, 20);
		// The array is cloned so the final comparison holds whether or not getVertices hands out
		// the live array.
		float[] grid = mesh.getVertices().clone();
		mesh.warp(100, 100, 50, 0);

		// Under the finger the pull is capped: one fifth of the drag.
		assertEquals(110, mesh.getVertex(10, 10).x, 0.001);
		assertEquals(100, mesh.getVertex(10, 10).y, 0.001);
		// 113 units away the pull is about 100000 / 113^3.
		float far = mesh.getVertex(2, 2).x - 20;
		// Vertex (2, 2) starts at (20, 20). hypot(80, 80) is about 113.1, so the pull is 50 *
		// 100000 / 1448154 / 5, about 0.69 units.
		assertEquals(50 * 100000 / Math.pow(Math.hypot(80, 80), 3) / 5, far, 0.001);
		// Boundary vertices stay, however near.
		assertEquals(0, mesh.getVertex(0, 10).x, 0);
		assertEquals(100, mesh.getVertex(10, 0).x, 0);
		assertEquals(200, mesh.getVertex(20, 10).x, 0);
		assertEquals(100, mesh.getVertex(10, 20).x, 0);

		mesh.reset();
		assertArrayEquals(grid, mesh.getVertices(), 0);
	}
}
