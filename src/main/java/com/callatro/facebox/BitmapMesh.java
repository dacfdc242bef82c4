package com.callatro.facebox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapMesh {
	private static final int MAX_POINTER_COUNT = 2;
	private Bitmap         mBitmap = null;
	private final Matrix   mMatrix = new Matrix(); 
	private final Matrix   mInverse = new Matrix();
	private final float    mKey = 100000.0f;
	private float          mScaleX = 1.0f, mScaleY = 1.0f;
	private boolean        mShowEdges = false;
	
	 private Map<Integer, float[]> mLastPointMap = new HashMap<Integer, float[]> ();
	
	private final int     mWidth;
    private final int     mHeight;
    private final int     mCount;
    private final float[] mVerts;
    private final float[] mOrig;
    
    /**
     * mesh中的顶点
     *
     */
    public class Vertex {
    	public float x;
    	public float y;
    }
    
    /**
     * get mesh
     * @param bitmap
     * @param mw, mesh's width
     * @param mh, mesh's height
     */
    public BitmapMesh(Bitmap bitmap, int mw, int mh) {
    	mBitmap = bitmap;
    	mWidth = mw;
    	mHeight = mh;
    	// For example, a 20 x 20 mesh has 21 * 21 = 441 vertices and 882 floats.
    	mCount = (mWidth + 1) * (mHeight + 1);
    	mVerts = new float[mCount * 2];
    	mOrig  = new float[mCount * 2];
    	
    	constructBitmapMesh();	// construct mesh
    }
    
    public void move(float x, float y) {
    	Log.v("callatro","move");
		mMatrix.postTranslate(x, y);
    }
    
    public void scale(float sx, float sy) {
    	mScaleX = sx;
    	mScaleY = sy;
    	mMatrix.postScale(sx, sy);
    }

    /**
     * 载入顶点数据，长度必须为mVerts的长度
     * 
     * @param vertices
     *            mesh的顶点数据
     */
    public void loadVertices(float[] vertices) {
    	// The check runs only with assertions enabled. A shorter array leaves trailing vertices
    	// unchanged; a longer one throws ArrayIndexOutOfBoundsException.
    	assert (vertices.length == mVerts.length);
    	
    	for (int i = 0; i < vertices.length; ++i) {
    		mVerts[i] = vertices[i];
    	}	
    }
    
    
    /**
     * get mesh vertices
     * @return mVerts 
     */
    public float[] getVertices(){
		// This returns the live array, not a copy, so writes by the caller change the mesh
		// directly.
		return mVerts;	
	}

    /**
     * get mesh's number of vertices
     * @return number
     */
    public int getVertexCount() { 
    	return mCount; 
    }
    
    /**
     * reset mesh
     * 将mesh的顶点数据设定为mOrig的值（保存的是初始值）
     */
    public void reset() {
    	 for (int i = 0; i < mVerts.length; ++i) {
             mVerts[i] = mOrig[i];
         }
    }
    
    /**
     * set mesh's vertex value
     * @param index, 第index个顶点
     * @param vert, 顶点的值
     */
    public void setVertex(int index, Vertex vert) {
    	setVertex(index, vert.x, vert.y);
    }
    
    /**
     * set mesh's vertex value
     * @param xi, 顶点的x序号
     * @param yi, 顶点的y序号
     * @param vert, 顶点的值
     */
    public void setVertex(int xi, int yi, Vertex vert) {
    	// Row-major index: with mWidth 20, vertex (3, 2) is 21 * 2 + 3 = 45, and its x is at
    	// mVerts[90]. xi and yi are not range-checked.
    	int index = (mWidth + 1) * yi + xi;
    	setVertex(index, vert.x, vert.y);
    }
    
    /**
     * set vertex
     * @param index, 第几个顶点
     * @param x, 顶点的x坐标
     * @param y, 顶点的y坐标
     */
    public void setVertex(int index, float x, float y) {
    	setXY(mVerts, index, x, y);
    }
    
    /**
     * set vertex
     * @param xi, 顶点的x序号
     * @param yi, 顶点的y序号
     * @param x, 顶点的x坐标
     * @param y, 顶点的y坐标
     */
    public void setVertex(int xi, int yi, float x, float y) {
    	int index = (mWidth + 1) * yi + xi;
    	setVertex(index, x, y);
    }
    
    /**
     * get vertex 
     * @param index, 第几个index
     * @return Vertex(x, y), 顶点的坐标
     */
    public Vertex getVertex(int index) {
		// Returns a new Vertex; changing it does not affect the mesh.
		Vertex vert = new Vertex();
		vert.x = mVerts[index * 2 + 0];
		vert.y = mVerts[index * 2 + 1];
		return vert;
	}
    
    /**
     * get vertex
     * @param xi, x坐标的序号
     * @param yi, y坐标的序号
     * @return Vertex(x, y), 第(x序号， y序号)顶点的坐标
     */
    public Vertex getVertex(int xi, int yi) {
    	int index = (mWidth + 1) * yi + xi;
		return getVertex(index);
	}
    
    /**
     * get mesh's width
     * @return width
     */
    public int getWidth() {
    	return mWidth;
    }
    
    /**
     * get mesh's height
     * @return height
     */
    public int getHeight() {
    	return mHeight;
    }

    /**
     * set vertex's x, y
     * @param verts
     * @param index, 顶点序号
     * @param x, 顶点的x坐标
     * @param y, 顶点的y坐标
     */
    private void setXY(float[] verts, int index, float x, float y) {
    	verts[index * 2 + 0] = x;
    	verts[index * 2 + 1] = y;
    }

    private void constructBitmapMesh(){
    		int index = 0;
    	    final int mw = mWidth;
    	    final int mh = mHeight;
    	    final int bw = mBitmap.getWidth();
    	    final int bh = mBitmap.getHeight();
    	    
    	    for (int y = 0; y <= mh; y++) {
    	        // The float cast avoids integer division: bitmap height 800 with mh 20 gives 40.0
    	        // per row, and the last row lands exactly on the bitmap edge.
    	        float fy = (float)bh / mh * y;
    	        for (int x = 0; x <= mw; x++) {
    	            float fx = (float)bw / mw * x;
    	            setXY(mVerts, index, fx, fy);
    	            // mOrig is written only here, so reset() always returns to this evenly spaced
    	            // grid.
    	            setXY(mOrig, index, fx, fy);
    	            index += 1;
    	        }
    	    }
    }
    
    public void draw(Canvas canvas) {
        // The canvas takes mMatrix before drawing, matching the inverse used for touches.
        canvas.concat(mMatrix);
        canvas.drawBitmapMesh(mBitmap, mWidth, mHeight, mVerts, 0, null, 0, null);
        if (mShowEdges) {
            drawMesh(canvas);
        }
    }
    
    public void showEdges(boolean on){
    	mShowEdges = on;
    }
    
    private void drawMesh(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAlpha(100);
        for (int yi = 0; yi <= mHeight; ++yi) {
        	for (int xi = 0; xi < mWidth; ++xi) {
        		Vertex v0 = getVertex(xi, yi),
        			   v1 = getVertex(xi + 1, yi);
        		canvas.drawLine(v0.x, v0.y, v1.x, v1.y, paint);
        	}
        }
        for (int xi = 0; xi <= mWidth; ++xi) {
        	for (int yi = 0; yi < mHeight; ++yi) {
        		Vertex v0 = getVertex(xi, yi),
 			           v1 = getVertex(xi, yi + 1);
        		canvas.drawLine(v0.x, v0.y, v1.x, v1.y, paint);
        	}
        }
    }
    
    public boolean onTouchEvent(MotionEvent event) {
    	float[] lastpt = null;
    	int count;
    	boolean handled = false;
    	
    	// Refreshed on every event because move() and scale() may have changed mMatrix since the
    	// last one.
    	mMatrix.invert(mInverse);
    	
    	// Only the first two pointers are followed; extra fingers are ignored.
    	if (event.getPointerCount() > MAX_POINTER_COUNT)
    		count = MAX_POINTER_COUNT;
    	else
    		count = event.getPointerCount();

    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN: {
   			// re-set mLastPointMap map
   			Iterator<Map.Entry<Integer, float[]>> iter = mLastPointMap.entrySet().iterator();
    		while (iter.hasNext()) {
    			Map.Entry<Integer, float[]> ent = iter.next();
    			// Values are set to null rather than removed, so the first ACTION_MOVE for each
    			// pointer only records a position.
    			ent.setValue(null);
    		}
    		handled = true;
    		break;
    	}
    	
        case MotionEvent.ACTION_MOVE: {
        	// record the current event's pointers
        	for (int i = 0; i < count; ++i) {
        		int id = event.getPointerId(i);
        		float[] currpt = new float[2];
        		currpt[0] = event.getX(i);
        		currpt[1] = event.getY(i);
        		lastpt = mLastPointMap.get(id);
        		
        		// if no last point, record and return (wait for next event to do warp)
        		if (lastpt == null) {
        			// A warp needs a previous point, so the first move of a pointer only stores
        			// it.
        			mLastPointMap.put(id, currpt);
        		}
        		else {
        			// map the current points and last points to the right location
        			float[] cpt = new float[2], lpt = new float[2];
        			
        			cpt[0] = currpt[0];
        			cpt[1] = currpt[1];
        			
        			lpt[0] = lastpt[0];
        			lpt[1] = lastpt[1];
        			
        			// Both points are mapped back through the inverse of mMatrix, so the delta is
        			// in mesh units whatever the current move/scale. Copies are mapped because
        			// mapPoints overwrites its argument and currpt must stay in screen coordinates
        			// for the next event.
        			mInverse.mapPoints(cpt);
        			mInverse.mapPoints(lpt);
        			warp(cpt[0], cpt[1], cpt[0] - lpt[0], cpt[1] - lpt[1]);
            		mLastPointMap.put(id, currpt);
        		}
        	}
    		handled = true;
    		break;
        }
        case MotionEvent.ACTION_UP:
    		handled = true;
    		break;
    	default:
    		break;
    	}
    	return handled;
    }
    
    /**
     * 按与鼠标位置的距离，把mesh中不在边界上的顶点沿(moveX, moveY)方向移动，越近移动越多
     * @param cx, 鼠标位置x
     * @param cy, 鼠标位置y
     * @param moveX, x方向的移动量
     * @param moveY, y方向的移动量
     */
     public void warp(float cx, float cy, float moveX, float moveY) {
    	 // Pull is k / (dd * d), about 100000 / distance cubed. At 20 units it is 12.5 and gets
    	 // capped at 1; at 100 units it is 0.1. The cap is reached near 46 units. The 0.000001
    	 // terms keep the division finite when the touch lands exactly on a vertex.
    	 final float   k = mKey;
    	 final float[] src = mVerts;
    	 // Source and destination are the same array. Each vertex reads only its own coordinates
    	 // before writing them, so updating in place gives the same result as using a copy.
    	 final float[] dst = mVerts;
    	 
    	 for (int i = 0; i < mCount * 2; i += 2) {
    		 // the vertices on the mesh's boundary doesn't move
    		 if (isOnBoundaryVertex(i / 2))
    			 continue;
    		 
    		 final float x = src[i+0];
    		 final float y = src[i+1];
    		 final float dx = cx - x;
    		 final float dy = cy - y;
    		 float dd = dx*dx + dy*dy;
    		 float d = FloatMath.sqrt(dd);
    		 float pull = k / (dd + 0.000001f);

    		 pull /= (d + 0.000001f);

    		 // Pull is capped at 1, so a vertex moves at most one fifth of the drag delta. Farther
    		 // vertices move proportionally less.
    		 if (pull >= 1) {
    			 dst[i+0] = moveX / 5 + x;
    			 dst[i+1] = moveY / 5 + y;
    		 } 
    		 else {
    			 dst[i+0] = moveX * pull / 5 + x;
    			 dst[i+1] = moveY * pull / 5 + y;
    		 }
    	 }
    }
     
     /**
      * to see if the current vertex is on the mesh's boundary (should not be moved)
      * @param index
      * @return true, is on the boundary, if whose index is the first or last one of the row or column
      */
     private boolean isOnBoundaryVertex(int index) {
    	 // Boundary test for a row-major grid. The first row is indices 0..mWidth and the last row
    	 // is the final mWidth+1 indices. The first column has index % (mWidth+1) == 0 and the
    	 // last column has (index+1) % (mWidth+1) == 0.
    	 return (
    			 (index >= 0 && index <= mWidth) || 
    			 (index >= mCount - 1 - mWidth && index <= mCount - 1) ||
    			 (index % (mWidth + 1) == 0) ||
    			 ((index + 1) % (mWidth + 1) == 0));
     }
};
