/*
 * Shows every face style stored in the database as a grid of previews and returns the chosen
 * style's mesh vertices to the caller. onCreate decodes the temporary photo and builds a mesh over
 * it. It then starts a worker thread that reads each database row, warps the photo by that row's
 * vertices and hands the result to the main thread through mHandler. The adapter's item list is
 * changed only on the main thread, where the worker posts each addition followed by an update
 * message. A tap returns the vertices with RESULT_OK and finishes, a long press offers deletion,
 * and onDestroy stops the worker before closing the database.
 */
package com.callatro.facebox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FaceSelectorActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * What mHandler receives so the grid re-reads its list after a style has been added.
	 */
	private static final int MSG_UPDATE_ADAPTER = 1000;
	
	private static final int WAITING_DIALOG = 1;
	/**
	 * Photo every preview is drawn from, so each preview has the width and height of this image.
	 */
	private static final String mTempFile = "/sdcard/.facebox/temp.jpg";
	
	private GridView mGridView = null;
	private FaceStyleAdapter mAdapter = null;
	/**
	 * Read by the worker thread for every row; the one mesh is reloaded with each row's vertices
	 * before it draws.
	 */
	private Bitmap mOrigBitmap = null;
	private BitmapMesh mBitmapMesh = null;
	private DBHelper mDBHelper = null;
	private ProgressDialog mWaitingDialog = null;
	/**
	 * Worker running CreateAdapterTask, kept so onDestroy can interrupt and join it.
	 */
	private Thread mLoader = null;
	
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case MSG_UPDATE_ADAPTER:
    			mAdapter.notifyDataSetChanged();
    			break;
    		default:
    			break;
    		}
    	}
    };
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** set window attributes */
        setTitle("Select a face style");
        /** full screen */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.faceselector);
        
        mGridView = (GridView) findViewById(R.id.GridView);
        mAdapter = new FaceStyleAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        registerForContextMenu(mGridView);

        // These must exist before the loader starts, because the worker draws from this bitmap and
        // mesh.
        mOrigBitmap = BitmapFactory.decodeFile(mTempFile);
        mBitmapMesh = new BitmapMesh(mOrigBitmap, MeshView.MESH_SIZE, MeshView.MESH_SIZE);
        mDBHelper = new DBHelper(this);
	    /**
	     * create and iterate through every saved "face styles" in database, add their 
	     * previews to grid view
	     */
	    showDialog(WAITING_DIALOG);
        mLoader = new Thread(new CreateAdapterTask());
        mLoader.start();
	}
	public void onResume() {
        super.onResume();
	}

    public void onDestroy() {
        super.onDestroy();
        // The loader stops after its current row; the database closes once it has ended.
        mLoader.interrupt();
        try {
        	mLoader.join();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        mDBHelper.closeDatabase();
    }
	
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case WAITING_DIALOG:
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setMessage(getResources().getText(R.string.msg_loading_faces));
            mWaitingDialog.setIndeterminate(true);
            // Cancelable, so Back only hides the dialog while loading goes on; the worker
            // dismisses it once the rows are done.
            mWaitingDialog.setCancelable(true);
            dialog = mWaitingDialog;
            break;
        default:
            break;
        }
        return dialog;
    }

	public class CreateAdapterTask implements Runnable{
		public void run(){
			createAdapter();
		}
	}
	
	/**
	 * Runs on the worker thread started in onCreate, until onDestroy interrupts it. Each row
	 * becomes one grid item, in cursor order, added on the main thread.
	 */
	private void createAdapter(){
        Cursor cursor = mDBHelper.query();
        cursor.moveToFirst();
        while(!cursor.isAfterLast() && !Thread.currentThread().isInterrupted()){
        	// columns: 0 = id, 1 = face name, 4 = vertices blob
        	int dbid = cursor.getInt(0);
        	String name = cursor.getString(1);
        	// Blob bytes become floats four at a time, so a 16-byte blob gives four floats.
        	float[] verts = FloatUtil.getFloatArray(cursor.getBlob(4));
        	if(verts != null){
	    		mBitmapMesh.loadVertices(verts);
	            // Each style gets its own bitmap of the photo's size, so previews already handed
	            // to the grid are not drawn over by the next row.
	            Bitmap bitmap = Bitmap.createBitmap(mOrigBitmap.getWidth(), mOrigBitmap.getHeight(), 
	            		Bitmap.Config.RGB_565);
	            Canvas canvas = new Canvas(bitmap);
	            mBitmapMesh.draw(canvas);
	            // The grid reads the list on the main thread, so the style is added there.
	            mHandler.post(new Runnable(){
	            	public void run(){
	            		mAdapter.addFaceStyle(dbid, name, bitmap, verts);
	            	}
	            });
	            // Sent after the post to the same main-thread queue, so the grid refreshes only
	            // after the add has run.
	            mHandler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
        	}
        	cursor.moveToNext();
        }
        // Reached after the last row or on interrupt, so the dialog closes either way.
        mWaitingDialog.dismiss();
        cursor.close();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent == mGridView){
        	FaceStyleAdapter.FaceStyleItem item = 
        		(FaceStyleAdapter.FaceStyleItem)mAdapter.getItem(position);
        	Intent it = new Intent(this, FaceEditorActivity.class);
        	// The extra carries the same array that was decoded from the style's row.
        	it.putExtra("vertices", item.vertices);
        	setResult(Activity.RESULT_OK, it);
        	this.finish();
        }
	}
	
  public void onCreateContextMenu(ContextMenu menu, View v, 
	  	ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 0, 0, "Delete");
  }
  public boolean onContextItemSelected(MenuItem item) {
      // "Delete" is the only item: the long-pressed style leaves the database and the grid.
      int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
      // The row is deleted by the item's dbid before the item leaves the list, since removing it
      // first would shift position onto the next style.
      mDBHelper.deleteMeshVertices(((FaceStyleAdapter.FaceStyleItem)mAdapter.getItem(position)).dbid);
      mAdapter.mItems.remove(position);
      mAdapter.notifyDataSetChanged();
      return true;
  }
	
	
	public class FaceStyleAdapter extends BaseAdapter{
        private Context mContext = null;
        private ArrayList<FaceStyleItem> mItems = new ArrayList<FaceStyleItem>();
        
        public FaceStyleAdapter(Context c){
        	this.mContext = c;
        }
        
        public void addFaceStyle(int dbid, String name, Bitmap preview, float[] vertices){
        	FaceStyleItem item = new FaceStyleItem();
        	item.dbid = dbid;
        	item.preview = preview;
        	item.name = name;
        	item.vertices = vertices;
        	mItems.add(item);
        }
        
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever a style is deleted.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, and convertView is not reused.
			View view = View.inflate(mContext, R.layout.faceselectorgriditem, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.GridItemImageView);
			TextView textView = (TextView)view.findViewById(R.id.GridItemTextView);
			imageView.setImageBitmap(mItems.get(position).preview);
			textView.setText(mItems.get(position).name);
			return view;
		}
		
		public class FaceStyleItem{
			/** database id */
			public int dbid = -1;
			public Bitmap preview = null;
			public String name = null;
			public float[] vertices = null;
		}
	}
}
