/*
 * Plays a fixed transport-stream file from external storage in an NGLView, pausing while the
 * screen is touched and resuming on release. The player is obtained, set up and started on each
 * resume and released on each pause, so it exists only while the activity is in the foreground.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;

import io.vec.ngl.NGLPlayer;
import io.vec.ngl.NGLView;

public class VideoPlayer extends Activity {
	private NGLPlayer player;
	
	private NGLView previewView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_camera);
		previewView = (NGLView) findViewById(R.id.camera_preview);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		player.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		player = NGLPlayer.getInstance();
		player.setView(previewView);
		player.setDataSource(Environment.getExternalStorageDirectory() + "/Movies/badland.ts");
		player.prepare();
		player.start();
	}

	@Override
	  public boolean onTouchEvent(MotionEvent event) {
	    // Only finger down and finger up change playback; moves and other actions leave it as it
	    // is, and every event still goes on to the base class.
	    switch (event.getActionMasked()) {
	      case MotionEvent.ACTION_DOWN:
	        player.pause();
	        break;
	      case MotionEvent.ACTION_UP:
	        player.start();
	        break;
	    }
	    return super.onTouchEvent(event);
	  }
}
