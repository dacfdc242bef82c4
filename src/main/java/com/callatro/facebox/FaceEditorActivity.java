/*
 * Full-screen editor that shows a photo in a MeshView for warping and sends buttons and menu items
 * to image loading, saving and sharing. Gallery, camera, crop and face-selector screens are
 * started with startActivityForResult, and onActivityResult dispatches on the request code. A
 * camera capture leads into a crop request, and the crop result, or its failure, loads the image
 * into the view. mTempFile is the shared hand-off file for picker output, camera output, share
 * snapshots and the selector preview, and onDestroy deletes it. Mesh vertices are saved by name
 * through DBHelper and come back from the selector as a "vertices" extra.
 */
package com.callatro.facebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class FaceEditorActivity 
	extends Activity 
	implements View.OnClickListener, View.OnFocusChangeListener{

	/**
	 * onActivityResult tells the four child screens apart only by these codes, so each must stay
	 * distinct.
	 */
	private static final int   REQUEST_LOAD_IMAGE        = 100;
	private static final int   REQUEST_CAPTURE_IMAGE     = 101;
	private static final int   REQUEST_CROP_IMAGE        = 102;
	private static final int   REQUEST_LOAD_FACE_STYLE   = 103;
	/**
	 * The work directory holds mTempFile and the export directory receives images named in the
	 * file-name dialog; onCreate creates each if it is missing.
	 */
	private static final String mWorkDirPath          	 = "/sdcard/.facebox";
	private static final String mExportDirPath           = "/sdcard/facebox";
	private File   mWorkDir      = new File(mWorkDirPath);
	private File   mExportDir    = new File(mExportDirPath);
	private File   mTempFile     = new File(mWorkDirPath + "/temp.jpg");
	MeshView       mMeshView;
	private	DBHelper mDBHelper   = null; 
	private Dialog   mQueryFileNameDlg = null;
	
	/**
	 * The handler is built when the activity is constructed, on the UI thread, so the toast for
	 * message 1 is shown there even though the timer posts from its own thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(FaceEditorActivity.this, "Click and drag the photo.", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * This runs on the Timer's background thread, so it only posts message 1 to the handler rather
	 * than showing the toast itself.
	 */
	TimerTask mShowTipTask = new TimerTask() {
		public void run() {
			Message message = new Message();      
	        message.what = 1;      
	        mHandler.sendMessage(message);  
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Display display;
        
        // A window feature must be requested before setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        
        display = getWindowManager().getDefaultDisplay();

        setContentView(R.layout.faceeditor);
        
        mMeshView = (MeshView)findViewById(R.id.MeshView);
        // A display 800 or 854 pixels high gets a default image for that height, and any other
        // height gets the generic one; the view also receives the display size.
        final int displayHeight = display.getHeight();
        if (displayHeight == 800)
        	mMeshView.openImage(getResources().openRawResource(R.raw.defaultimage800), display.getWidth(), display.getHeight());
        else if (displayHeight == 854)
        	mMeshView.openImage(getResources().openRawResource(R.raw.defaultimage854), display.getWidth(), display.getHeight());
        else
        	mMeshView.openImage(getResources().openRawResource(R.raw.defaultimage), display.getWidth(), display.getHeight());
        
        // The database opened here stays open until onDestroy closes it.
        mDBHelper = new DBHelper(this);
        
        findViewById(R.id.Button_Open_Image).setOnClickListener(this);
        findViewById(R.id.Button_Open_Image).setOnFocusChangeListener(this);
        findViewById(R.id.Button_Shoot).setOnClickListener(this);
        findViewById(R.id.Button_Shoot).setOnFocusChangeListener(this);
        findViewById(R.id.Button_Reload).setOnClickListener(this);
        findViewById(R.id.Button_Reload).setOnFocusChangeListener(this);
        findViewById(R.id.Button_Load_Face).setOnClickListener(this);
        findViewById(R.id.Button_Load_Face).setOnFocusChangeListener(this);
        findViewById(R.id.Button_Save).setOnClickListener(this);
        findViewById(R.id.Button_Save).setOnFocusChangeListener(this);
        findViewById(R.id.Button_Send).setOnClickListener(this);
        findViewById(R.id.Button_Send).setOnFocusChangeListener(this);
        
        // mkdir creates only the last directory of the path.
        if (!mWorkDir.exists())
        	mWorkDir.mkdir();
        if (!mExportDir.exists())
        	mExportDir.mkdir();
        
        // The tip is scheduled once, 500 ms after creation.
        new Timer().schedule(mShowTipTask, 500);
    }
    
    public void onResume() {
    	super.onResume();
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	
    	mDBHelper.closeDatabase();
    	// delete temporary file
    	if (mTempFile.exists())
    		mTempFile.delete();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main, menu);
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	
    	switch (item.getItemId()) {
    	case R.id.itemSaveMesh:
    		showQueryFaceNameDialogAndSave();
    		result = true;
    		break;
    	case R.id.itemHelp:
    		help();
    		result = true;
    		break;
    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}
    	return result;
    }
    
    /**
     * Trace for a camera photo: capture returns RESULT_OK and calls cropImage; a finished crop
     * returns a bitmap under "data" that is opened; a cancelled crop takes the failure branch and
     * opens the uncropped file the camera wrote to mTempFile.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Display display;
        boolean ret;
    	
    	display = getWindowManager().getDefaultDisplay();
        
        if (resultCode == RESULT_OK) { 
        	switch (requestCode) {
        	case REQUEST_LOAD_IMAGE:
        		ret = mMeshView.openImage(mTempFile.getAbsolutePath(), display.getWidth(), display.getHeight());
            	if (!ret) showImageLoadingErrorDialog();
            	break;
        	case REQUEST_CROP_IMAGE:
        		// cropImage sets return-data, so the cropped bitmap comes back inline; when there
        		// are no extras, nothing is loaded.
        		Bundle extras = data.getExtras();
        		if (extras != null) {
        			Bitmap bm = (Bitmap)extras.getParcelable("data"); 
        			mMeshView.openImage(bm, display.getWidth(), display.getHeight());
        		}	
        		break;
        	case REQUEST_CAPTURE_IMAGE:
        		cropImage();
        		break;
        	case REQUEST_LOAD_FACE_STYLE:
        		// The selector's array replaces the current vertices; loadVertices asserts that
        		// its length matches the mesh.
        		mMeshView.getMesh().loadVertices(data.getFloatArrayExtra("vertices"));
        		break;
        	} 		
   	     }
        else { // fail to get image
        	// Of the failed results, only a failed crop has a fallback; a cancelled gallery pick
        	// or capture leaves the current image in place.
        	switch (requestCode) {
        	case REQUEST_CROP_IMAGE: // fail to crop image
        		ret = mMeshView.openImage(mTempFile.getAbsolutePath(), display.getWidth(), display.getHeight());
            	if (!ret) showImageLoadingErrorDialog();
            	break;
        	case REQUEST_CAPTURE_IMAGE:
        		break;
        	case REQUEST_LOAD_IMAGE:
        		break;
        	}
        }
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Open_Image:
			openImageFromGallery();
			break;
		case R.id.Button_Shoot:
			captureImage();
			break;
		case R.id.Button_Reload:
			mMeshView.resetMesh();
			break;
		case R.id.Button_Load_Face:
			selectFaceStyle();
			break;
		case R.id.Button_Save:
			showQueryFileNameDialogAndSave();
			break;
		case R.id.Button_Send:
			sendImage();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.Button_Open_Image:
			Log.v("callatro", "Open_Image" + String.valueOf(hasFocus));
			break;
		
		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// if user clicks the back 
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		Dialog quitDlg = new AlertDialog.Builder(this)
    		.setTitle(R.string.title_query_quit_dialog)
    		.setMessage(R.string.msg_query_quit_dialog)
    		.setPositiveButton(R.string.yes, 
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				FaceEditorActivity.this.finish();		
    			}	
    		})
    		.setNegativeButton(R.string.no, null)
    		.create();
    		quitDlg.show();
    		result = true;
        }
    	return result;
    }
	
	/**
	 * The picker is asked to crop to the display's aspect and write into mTempFile, which is why
	 * REQUEST_LOAD_IMAGE reads that file rather than the intent data.
	 */
	private void openImageFromGallery() {
    	Display display = getWindowManager().getDefaultDisplay();
    	Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
        				
        intentFromGallery.setType("image/*");
        intentFromGallery.putExtra("crop", "true");
        intentFromGallery.putExtra("aspectX", display.getWidth());
        intentFromGallery.putExtra("aspectY", display.getHeight());
        intentFromGallery.putExtra("output", Uri.fromFile(mTempFile));
        intentFromGallery.putExtra("noFaceDetection", true);

        Intent wrapperIntent = Intent.createChooser(intentFromGallery, null);
        startActivityForResult(wrapperIntent, REQUEST_LOAD_IMAGE);	
    }
	
	private void captureImage() {
    	Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
        intentFromCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intentFromCapture, REQUEST_CAPTURE_IMAGE);	
    }
	
	/**
	 * insertImage makes the captured file available as a content Uri for the crop screen; when it
	 * gives null, the intent is sent with no data.
	 */
	private void cropImage() {
    	Display display = getWindowManager().getDefaultDisplay();
    	Intent cropIntent = new Intent("com.android.camera.action.CROP");
    	try {
			// insertImage adds the captured file to the media store and returns the content Uri
			// the crop action reads, or null where the store takes no image.
			String url = MediaStore.Images.Media.insertImage(getContentResolver(), mTempFile.getAbsolutePath(), null, null);
			if (url != null) cropIntent.setData(Uri.parse(url));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	// Using the display width and height as the aspect makes the crop match the screen shape.
    	cropIntent.putExtra("crop", "true");                                   
    	cropIntent.putExtra("aspectX", display.getWidth());
    	cropIntent.putExtra("aspectY", display.getHeight());
    	cropIntent.putExtra("noFaceDetection", true);
    	cropIntent.putExtra("return-data", true);
    	
    	startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
    }
	
	private void sendImage() {
		// The snapshot must be written to mTempFile before the share intent points at it through a
		// file Uri.
		mMeshView.snapshoot(mTempFile.getAbsolutePath());

		Intent smsIntent = new Intent(Intent.ACTION_SEND);  
		smsIntent.setType("image/jpeg");  
		smsIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mTempFile.getAbsolutePath()));
		// The same caption goes in both extras so that receivers reading either key get the text.
		smsIntent.putExtra(Intent.EXTRA_TEXT, "Sent from my facebox, enjoy!");
		smsIntent.putExtra("sms_body", "Sent from my facebox, enjoy!");
		startActivity(Intent.createChooser(smsIntent, "Share image"));
	}
	
	private void showQueryFileNameDialogAndSave() {
		final EditText input = new EditText(this);
		
		mQueryFileNameDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.title_query_file_name_dialog)
		.setView(input)
		.setPositiveButton(R.string.ok, 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			// The typed text is used as-is as the file name under the export directory;
    			// exportImage's result is shown in the toast.
    			String saveFileName = input.getText().toString();
    			saveFileName = mExportDirPath + "/" + saveFileName;

    		    String ret = mMeshView.exportImage(saveFileName);
    			Toast.makeText(getApplicationContext(), String.valueOf(ret) + " saved", Toast.LENGTH_LONG).show();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		mQueryFileNameDlg.show();
	}
	
	private void showQueryFaceNameDialogAndSave() {
		final EditText input = new EditText(this);
		
		Dialog queryFaceNameDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.title_query_face_name_dialog)
		.setView(input)
		.setPositiveButton(R.string.ok, 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			// save mesh data into database
    			float [] verts; // mesh's vertices
    			int      width, height;
    			BitmapMesh mesh;
    			
    			// getVertices returns the mesh's live array, so it is written out at this moment
    			// along with the grid width and height needed to use it.
    			mesh      = mMeshView.getMesh();
    			width     = mesh.getWidth();
    			height    = mesh.getHeight();
    			verts     = mesh.getVertices();
    			
    			// The typed text becomes the row name, and the table accepts duplicates.
    			mDBHelper.insertMeshVertices(input.getText().toString(), width, height, verts);	
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		queryFaceNameDialog.show();
	}
	
	private void showImageLoadingErrorDialog() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.msg_loading_image_error_dialog)
		.setPositiveButton(R.string.ok, null)
		.create()
		.show();
	}
	
	private void selectFaceStyle() {
		
		// The current bitmap is written to mTempFile at JPEG quality 30 before the selector is
		// started.
		Bitmap   bitmap   = mMeshView.getBitmap();
		
		try {
			FileOutputStream out = new FileOutputStream(mTempFile);  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out); 
			
			Intent i = new Intent(this, FaceSelectorActivity.class);
			
			startActivityForResult(i, REQUEST_LOAD_FACE_STYLE);
			
			// startActivityForResult returns at once, so the stream is closed right after the
			// launch request, not after the selector finishes.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	private void help() {
    	LayoutInflater inflater = LayoutInflater.from(this);
    	View           v = inflater.inflate(R.layout.help, null);
		TextView       tv = (TextView) v.findViewById(R.id.HelpTextView);
		
		// The help text comes from a raw resource and is shown in a scrollable layout inflated
		// above.
		tv.setText(Stream2String(getResources().openRawResource(R.raw.help)));
		
		Dialog dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.title_help_dialog)
		.setIcon(R.drawable.icon)
		.setView(v)
		.setPositiveButton(R.string.ok, 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}	
		})
		.create();
		dlg.show();
	}

	 /**
	  * Reads the stream line by line and adds "\n" after each line, so line endings become "\n"
	  * and the text always ends with one. On IOException, whatever was read so far is returned,
	  * and the stream is closed in every case.
	  */
	 private String Stream2String(InputStream is) {
		StringBuilder out = new StringBuilder();
		BufferedReader in;
		
		in = new BufferedReader(new InputStreamReader(is), 16384);
		try {
			String line;
			while ((line = in.readLine()) != null) {
		        out.append(line + "\n");
		    }
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toString();   
	}
}
