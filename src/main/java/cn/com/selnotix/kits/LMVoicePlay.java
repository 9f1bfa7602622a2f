/*
 * Plays one voice file at a time through a single static MediaPlayer and tells native code when it
 * ends. play reuses or creates the player. When a clip completes, stopPlay runs on the GL thread
 * after a short delay. stopPlay releases the player and calls the native onVoiceFinished with the
 * same path. setCurrentActivity must be called before play.
 */
package cn.com.selnotix.kits;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import cn.com.selnotix.lma.lma;

import java.io.IOException;

public class LMVoicePlay {
	static lma currentActivity = null;
	private static MediaPlayer ourMediaPlayer = null;
	public static void setCurrentActivity(lma c){
		currentActivity = c;
	}
	public static void play(final String path){
		System.out.println( "media play " + path );

		int currentVolume ;
		if (ourMediaPlayer == null)
			ourMediaPlayer = new MediaPlayer();
		// reset returns a reused player to its idle state, so a new data source can be set even
		// while a previous clip is still playing.
		ourMediaPlayer.reset();
		try {
			ourMediaPlayer.setDataSource(path);
			// prepare is synchronous, so play blocks until the file is ready.
			ourMediaPlayer.prepare();
			ourMediaPlayer.start();

			AudioManager mAudioManager=(AudioManager) currentActivity. getSystemService(Context.AUDIO_SERVICE);
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			System.out.println("currentVolume :"+currentVolume);
			// A music stream volume of 3 or below is raised to 10 and the system volume UI is
			// shown, so a near-silent voice becomes audible; louder settings are left alone.
			if(currentVolume <=3){
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC ,10,AudioManager.FLAG_SHOW_UI);
			}

			ourMediaPlayer
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					System.out.println("ourMediaPlayer Completion");
					// The Handler binds to the looper of the thread running this callback. After
					// the 100 ms delay, the work moves to the GL thread, so onVoiceFinished is
					// called from there.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							currentActivity.runOnGLThread(new Runnable(){
								@Override
								public void run() {
									System.out.println("RESULT:PATH:" + path);
									stopPlay(path);
								}
							});

						}
					}, 100);
				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	public static void stopPlay(String path) {
		// Does nothing when no player exists, so onVoiceFinished fires at most once for each
		// player.
		if (ourMediaPlayer != null) {
			System.out.println( "media stop " + path );
			ourMediaPlayer.stop();
			ourMediaPlayer.release();
			ourMediaPlayer = null;

			onVoiceFinished(path);
		}
	}
	public static boolean isPlaying() {

		if (ourMediaPlayer == null)
			return false;
		boolean isplay = false;
		try {
			isplay = ourMediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println( "media isPlaying " + isplay );
		return isplay;
	}

	public static native void onVoiceFinished(String path);
}
