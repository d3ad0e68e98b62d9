/*
 * Plays one sound at a time through a single Android MediaPlayer, from a raw resource id, a raw
 * resource name or a file path, making up to retryCount load-and-start attempts per call.
 * loadResource and loadPath keep the player when the same source is asked for again and otherwise
 * replace it, attaching listeners that release it and report completion; startPlayback then
 * prepares, seeks, sets speed and starts, releasing the player on any failure so the next attempt
 * rebuilds it. Completion is reported both as a Handler message whose what is completeMessage and
 * through completionListener.onClick(null). The player does not enforce a range end: playRange
 * records stopPosition, and the caller must keep polling checkStopPosition to stop there.
 */
package com.elnelor.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.IOException;

public class anAudio {
	Context context;
	private MediaPlayer mediaPlayer =null;
	/**
	 * 1 after a start, 0 after stop(); checkStopPosition does nothing while it is 0.
	 */
	private int playState=0 ;
	private int lastResId;
	/**
	 * Only one source is remembered: loadResource clears lastPath and loadPath zeroes lastResId,
	 * and playRange reloads from whichever is set.
	 */
	private String lastPath;
	private int retryCount=3 ;
	Handler handler;
	/**
	 * Start offset in milliseconds for every later start, not only playRange; the play methods
	 * leave it as it is, so a value from an earlier range carries over. 0 means from the
	 * beginning.
	 */
	public int seekPosition=0 ;
	/**
	 * 0 or less turns the check in checkStopPosition off.
	 */
	public int stopPosition=0;
	public float playbackSpeed=1.0f;
	// The reader sets the speed as playbackRate, the other screens as playbackSpeed; both start
	// at 1, so their product is the one that was set.
	public float playbackRate=1.0f;
	public View.OnClickListener completionListener;
	public static int completeMessage=2000;
	public anAudio(Context context, Handler h) {
		this.context = context;
		this.handler = h;
		this.completionListener=null;
		
	}
	void sendMessage(int what) {
		if (this.handler==null) return;
		Message message = new Message();				
		message.what = what; 
    	message.obj = "";
    	this.handler.sendMessage(message);
	}
	
	
	void loadResource(int resId) {
		if (resId==0) return;
		
		// A reused player must leave the started state; stopped is a state from which
		// startPlayback may prepare it again.
		if (this.mediaPlayer != null) this.mediaPlayer.stop();
		// The same id with a live player keeps that player; otherwise the old one is released
		// before MediaPlayer.create builds a new one.
		if (this.mediaPlayer == null || lastResId != resId) {
			if (this.mediaPlayer != null) this.mediaPlayer.release();
			this.mediaPlayer = MediaPlayer.create(this.context, resId);
			
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// The error listener may have released it already.
						if (mediaPlayer != null) mediaPlayer.release();
						// Nulling the field makes the next play or playRange load the source
						// again.
						mediaPlayer = null;						
						sendMessage(completeMessage);
						if (completionListener != null) completionListener.onClick(null);
					}catch(Exception e){ e.printStackTrace(); }
				}			
			});
			
			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						mediaPlayer.release();
						mediaPlayer = null;						
					}catch(Exception e){ e.printStackTrace(); }
					// Returning false makes MediaPlayer also call the completion listener, which
					// is why that listener allows a null field.
					return false;
				}			
			});

		}
	
			
		lastResId = resId;
		lastPath = null;
	}
	
	void loadPath(String resPath) {
		if (resPath.length()==0) return;
		
		if (this.mediaPlayer != null) this.mediaPlayer.stop();
		if (this.mediaPlayer == null || !resPath.equals(lastPath)) {
			if (this.mediaPlayer != null) this.mediaPlayer.release();
			// A new player is idle; setDataSource failures are only printed, so startPlayback's
			// prepare then throws and its catch discards the player.
			this.mediaPlayer = new MediaPlayer();
			
			try {
				this.mediaPlayer.setDataSource(resPath);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// The error listener may have released it already.
						if (mediaPlayer != null) mediaPlayer.release();
						mediaPlayer = null;						
						sendMessage(completeMessage);
						if (completionListener != null) completionListener.onClick(null);
					}catch(Exception e){ e.printStackTrace(); }
				}			
			});
		
			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						mediaPlayer.release();
						mediaPlayer = null;						
					}catch(Exception e){ e.printStackTrace(); }
					return false;
				}			
			});
	
		}
		
		lastPath = resPath;
		// A file player is not prepared yet, so startPlayback must not stop it.
		lastResId = 0;
	}
	
	private boolean startPlayback() {
		try {
			// MediaPlayer.create returns an already prepared player, and prepare is refused in
			// that state, so resource players are stopped first.
			if (lastResId != 0) if (this.mediaPlayer != null) this.mediaPlayer.stop();
			this.mediaPlayer.prepare();
			if (seekPosition!=0) this.mediaPlayer.seekTo(seekPosition);
			// Applies the product of the two speed fields, e.g. playbackRate 1.5 with
			// playbackSpeed 1 gives 1.5; below API 23 no speed is set.
			if (Build.VERSION.SDK_INT >= 23) this.mediaPlayer.setPlaybackParams(this.mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed*playbackRate));
			this.mediaPlayer.start();			
			playState = 1;
		}catch(Exception e){ 
			if (this.mediaPlayer != null) {
				// An idle player or one in error refuses stop.
				try { this.mediaPlayer.stop(); } catch (IllegalStateException ise) { }
				this.mediaPlayer.release();
				this.mediaPlayer=null;
			}
			e.printStackTrace(); 
			return false;
		}
		return true;
	}
		
	public void playResourceId(int resId) {
		// Each attempt reloads the source; with retryCount 3, two failures then a success mean
		// three loads, and three failures leave nothing playing.
		for (int i=0; i < retryCount; i++) {
			loadResource(resId);		
			if (startPlayback()) break;
		}
	}
	
	public void playResourceName(String resName) {
		// 0 means no raw resource by that name, so nothing is loaded.
		int resId=anUtils.getRawId(resName);
		if (resId==0) return;
		for (int i=0; i < retryCount; i++) {
			loadResource(resId);		
			if (startPlayback()) break;
		}
	}
	
	public void playFile(String path) {		
		for (int i=0; i < retryCount; i++) {
			loadPath(path);			
			if (startPlayback()) break;
		}
	}
	
	
	/**
	 * A raw resource with this name wins over the file dir+resName. If neither exists, nothing
	 * plays.
	 */
	public void playFileInDir(String dir,String resName) {
		int resId=anUtils.getRawId(resName);
		for (int i=0; i < retryCount; i++) {
			if (resId!=0) loadResource(resId);
			else {
				// A missing file ends the call at once instead of using up the retries.
				if (!FileCls.fileExists(dir+resName)) return;
				loadPath(dir+resName);
			}
			if (startPlayback()) break;
		}
	}
	
	
	public void playRange(int seekPos , int stopPos) {
		// An empty range leaves both positions and the player untouched.
		if (seekPos==stopPos) return;
		seekPosition=seekPos;
		stopPosition=stopPos;
		for (int i=0; i < retryCount; i++) {
			// A player released on completion or failure is loaded again from its source.
			if (this.mediaPlayer == null) {
				// With no source recorded the player stays null, prepare throws inside
				// startPlayback and every attempt fails.
				if (lastResId != 0) loadResource(lastResId);
				else if (lastPath != null) loadPath(lastPath);
			}
			if (startPlayback()) break;
		}
		playState = 1;
	}
	
	public void stop() {
		// The player is kept, so a later playRange restarts it without a reload.
		if (this.mediaPlayer !=null) {this.mediaPlayer.stop();}
		playState = 0;
	}
	
	
	public int getCurrentPosition() {
		// Also 0 after completion or an error, since both release the player.
		if (this.mediaPlayer == null) return 0;
		return this.mediaPlayer.getCurrentPosition();
	}
	
	public float getDuration() {
		if (this.mediaPlayer==null) return 0;
		return this.mediaPlayer.getDuration();
	}
	
	
	public boolean checkStopPosition() {
		if (playState == 0) return false;
		if (stopPosition<=0) return false;
		// E.g. after playRange(5000, 8000), polls return false until the position reaches 8000;
		// then playback stops, both completion signals fire and playState drops to 0, so later
		// polls return false.
		if (getCurrentPosition() >= stopPosition) {
			stop();
			sendMessage(completeMessage);
			if (this.completionListener!=null) this.completionListener.onClick(null);
			return true;
		}
		return false;
	}
	

	public boolean hasPlayer() {
		return this.mediaPlayer!=null;
	}

}
