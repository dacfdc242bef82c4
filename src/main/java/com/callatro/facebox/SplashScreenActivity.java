/*
 * Shows a full-screen splash image chosen by display height, then opens FaceEditorActivity after
 * two seconds or on a tap, whichever comes first. A Timer thread sends message 1000 to the
 * main-thread handler, which calls startApplication. The click path cancels the timer and drops
 * any pending message, and startApplication does nothing once the activity is finishing. Back is
 * consumed, so the splash cannot be left that way.
 */
package com.callatro.facebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {
	
	/**
	 * A Timer cannot schedule again once cancelled, which fits the single launch each splash
	 * instance makes.
	 */
	Timer mTimer = new Timer();
	
	Handler handler = new Handler() 
    {   
        public void handleMessage(Message msg) 
        {    
            switch (msg.what) 
            {    
                case 1000:
                	startApplication();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Runs on the Timer's own thread, so it only sends a message, and the activity is started on
	 * the main thread by handler.
	 */
	TimerTask task = new TimerTask() 
    { 
        public void run() 
        {   
        	Message message = new Message();    
            message.what = 1000;   
            handler.sendMessage(message);   
        } 
    };   
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splashscreen);
        
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        Log.v("callatro", "dm.density = " + String.valueOf(dm.density));
        Log.v("callatro", "dm.densityDpi = " + String.valueOf(dm.densityDpi));
        Log.v("callatro", "dm.widthPixels = " + String.valueOf(dm.widthPixels));
        Log.v("callatro", "dm.heightPixels = " + String.valueOf(dm.heightPixels));
        Log.v("callatro", "dm.xdpi = " + String.valueOf(dm.xdpi));
        Log.v("callatro", "dm.ydpi = " + String.valueOf(dm.ydpi));
        Log.v("callatro", "display.getWidth() = " + String.valueOf(display.getWidth()));
        Log.v("callatro", "display.getHeight() = " + String.valueOf(display.getHeight()));
        
        int resImage = 0;
        // Only exact heights match: 800 and 854 get their own images, and any other height, such
        // as 480, falls back to the default splash.
        if(display.getHeight() == 800){
        	resImage = R.drawable.splashscreen_wvga800;
        }
        else if(display.getHeight() == 854){
        	resImage = R.drawable.splashscreen_wvga854;
        }
        else{
        	resImage = R.drawable.splashscreen;
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.ImageView);
        imageView.setImageResource(resImage);
        imageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		        // Cancelling first, and dropping the message the task may already have sent, keeps
		        // it from launching the editor a second time.
		        mTimer.cancel();
		        handler.removeMessages(1000);
				startApplication();
			}
        });
        
        // Fires once, 2000 ms after onCreate.
        mTimer.schedule(task, 2000);
	}
	
	/**
	 * A rotation destroys this splash and makes a new one with its own timer, so this one's timer
	 * stops here.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
		handler.removeMessages(1000);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is consumed; repeats and other keys return false and are left
        // unhandled here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }
	
	private void startApplication(){
		// A second tap comes while the splash is finishing; the editor is already started.
		if (isFinishing()) return;
        Intent i = new Intent(this, FaceEditorActivity.class);
        startActivity(i);
	    // Finishing removes the splash, so Back from the editor does not return to it.
	    finish();
	}
}
