/*
 * Records microphone audio to an AMR narrow-band file through one static MediaRecorder shared by
 * all callers. startRecording prepares the recorder on the calling thread and starts it on the
 * game's GL thread. stopRecording and cancelRecording release the recorder. setCurrentActivity
 * must be called first so the GL thread can be reached.
 */
package cn.com.selnotix.kits;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import cn.com.selnotix.lma.lma;

import java.io.IOException;

public class LMRecordManager {
	private static lma currentActivity = null;

	private static MediaRecorder recorder;

	public static void setCurrentActivity(lma activity) {
		currentActivity = activity;
	}

	public static void startRecording(String fileName) {

		System.out.println("start:RERORD :" + fileName);

		try {

			// A recorder left over from an earlier call is stopped and released, so only one
			// recording exists at a time.
			if (recorder != null) {
				System.out.println("start:RERORD :0");
				recorder.stop();
				recorder.release();
				recorder = null;

				System.out.println("start:RERORD :1");

			}
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: source, output format, encoder, file, then prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			recorder.setOutputFile(fileName);

			recorder.prepare();

			// 只启动这一次准备好的录音：在此之前被停止、取消或重新开始的，不再启动
			final MediaRecorder prepared = recorder;
			// Starting is deferred to the GL thread, so startRecording returns before recording
			// actually begins.
			currentActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					System.out.println("start:RERORD :2");
					if (recorder == prepared) {
						prepared.start();
					}
					System.out.println("start:RERORD :3");
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}

	}

	public static void stopRecording(String fileName) {
		// Logs the file's playable length, measured before the recorder is stopped.
		Log.e("TAG", "record duration:" + duration(fileName));
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	public static void cancelRecording() {
		try {
			if (recorder != null) {
				// reset discards the recorder state before release; this method does not delete
				// the partial file.
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures the length in milliseconds by preparing a throwaway MediaPlayer on the file; any
	 * exception gives 0.
	 */
	private static float duration(String fileName) {
		MediaPlayer mMediaPlayer = null;
		float millis = 0;
		try {

			mMediaPlayer = new MediaPlayer();
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fileName);

			mMediaPlayer.prepare();
			millis = mMediaPlayer.getDuration();
			mMediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
			millis = 0;
		}

		Log.e("TAG", "record duration:" + millis);
		return millis;
	}

}
