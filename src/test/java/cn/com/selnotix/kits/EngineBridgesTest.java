/*
 * Robolectric tests that launch the lma activity before each test, tear it down afterwards, and
 * check the bridges between Java and the engine. Calls into the engine are read back as log lines
 * under tags such as cocos2dcpp and Cocos2dxHelper. The log is cleared after launch, so only each
 * test's own lines count. awaitGlThread and blockGlThread queue work on the activity's GL thread
 * to wait for, or hold back, what the bridges post there.
 */
package cn.com.selnotix.kits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import cn.com.selnotix.lma.lma;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Network state, voice play and record, edit box, picked picture: the bridges the engine calls or is called through; the test plays the engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgesTest {
	private ActivityController<lma> controller;
	private lma activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(lma.class).setup();
		activity = controller.get();
		ShadowLog.clear();
	}

	@After
	public void close() {
		// Runs the rest of the lifecycle so each test's activity is destroyed before the next one
		// launches.
		controller.pause().stop().destroy();
	}

	/**
	 * Returns the messages logged under the tag, in logging order.
	 */
	private static List<String> messages(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private void awaitGlThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Once this marker has run, work queued on the GL thread before it has had its turn. The
		// await fails the test after five seconds.
		activity.runOnGLThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Keeps the GL thread busy until the returned latch is counted down. */
	private CountDownLatch blockGlThread() {
		CountDownLatch gate = new CountDownLatch(1);
		activity.runOnGLThread(() -> {
			try {
				// The wait is bounded, so a test that never opens the gate frees the GL thread
				// after five seconds. The interrupt flag is restored if the wait is interrupted.
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return gate;
	}

	private void connectivityChange(State wifi, State mobile) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks are reported as available with the given state. The broadcast reaches the
		// app's receiver only once the main looper is idled.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				DetailedState.valueOf(wifi.name()), ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				DetailedState.valueOf(mobile.name()), ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangeIsStoredAndHandedToEngineOnce() {
		SharedPreferences settings = activity.getSharedPreferences("pushSetting", Context.MODE_PRIVATE);
		// the last state is static: start from a known one that is not Wi-Fi
		connectivityChange(State.DISCONNECTED, State.CONNECTED);
		ShadowLog.clear();
		// With Wi-Fi connected, the state is stored as WIFI and the engine is told.
		connectivityChange(State.CONNECTED, State.CONNECTED);
		assertEquals("WIFI", settings.getString("WORK_STATUS", null));
		connectivityChange(State.CONNECTED, State.CONNECTED);
		// A second identical change is not handed on again, so there is still one engine call.
		assertEquals(List.of("getNetWorkState WIFI"), messages("cocos2dcpp"));
		// With Wi-Fi dropped and mobile still connected, a second call carries 2G/3G, and that
		// value is stored.
		connectivityChange(State.DISCONNECTED, State.CONNECTED);
		assertEquals(List.of("getNetWorkState WIFI", "getNetWorkState 2G/3G"), messages("cocos2dcpp"));
		assertEquals("2G/3G", settings.getString("WORK_STATUS", null));
	}

	@Test
	public void voicePlaysLouderWhenQuietAndEngineIsToldWhenDone() throws Exception {
		String path = new File(activity.getCacheDir(), "voice.amr").getPath();
		// The player shadow reports a 1000 ms clip that is ready without delay, so completion
		// comes 1000 ms after the start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		LMVoicePlay.play(path);
		// A music volume of 4 is left as it is, while 2 is raised to 10 during playback, as the
		// following lines check.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		LMVoicePlay.play(path);
		assertTrue(LMVoicePlay.isPlaying());
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// completion, then 100 ms later the GL thread stops and tells the engine
		CountDownLatch gate = blockGlThread();
		// 1200 ms covers the 1000 ms clip and the 100 ms delay, but the busy GL thread has not yet
		// told the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(List.of(), messages("cocos2dcpp"));
		gate.countDown();
		awaitGlThread();
		assertFalse(LMVoicePlay.isPlaying());
		assertEquals(List.of("onVoiceFinished " + path), messages("cocos2dcpp"));
	}

	private static ShadowMediaRecorder recorder() {
		// Reads LMRecordManager's private static recorder field by reflection; it is null once the
		// recorder is released.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(LMRecordManager.class, "recorder");
		return recorder == null ? null : shadowOf(recorder);
	}

	@Test
	public void recorderStartsOnGlThreadStopsAndCancels() throws Exception {
		String file = new File(activity.getCacheDir(), "record.amr").getPath();
		// Registers a 1500 ms length for the file, which the stop below reports as record
		// duration:1500.0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1500, 0));
		CountDownLatch gate = blockGlThread();
		// The recorder is configured and prepared at once, while starting it waits for the GL
		// thread, which the gate holds busy.
		LMRecordManager.startRecording(file);
		ShadowMediaRecorder recorder = recorder();
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		assertEquals(file, recorder.getOutputPath());
		// held until the busy GL thread gets to it
		assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
		gate.countDown();
		awaitGlThread();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		LMRecordManager.stopRecording(file);
		// Stopping releases the recorder and clears the static field.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertNull(recorder());
		assertTrue(messages("TAG").contains("record duration:1500.0"));

		LMRecordManager.startRecording(file);
		awaitGlThread();
		recorder = recorder();
		// Cancelling a recorder that has actually started also releases it and clears the field.
		LMRecordManager.cancelRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertNull(recorder());

		// stopped before the busy GL thread gets to it: never started, and the GL thread goes on
		gate = blockGlThread();
		LMRecordManager.startRecording(file);
		recorder = recorder();
		LMRecordManager.stopRecording(file);
		gate.countDown();
		awaitGlThread();
		// The recorder stays released after the queued start has had its turn, and awaitGlThread
		// returning shows the GL thread went on.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	public void editBoxHandsTextAndReturnKeyToEngineWhileWatching() {
		LinearLayout layout = new LinearLayout(activity);
		activity.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
		LMEditText edit = new LMEditText(activity);
		layout.addView(edit);
		// The four arguments become the left margin, top margin, width and height of the
		// LinearLayout params, as the next check shows.
		edit.setFrameRect(10, 20, 300, 40);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
		assertEquals(List.of(10, 20, 300, 40), List.of(params.leftMargin, params.topMargin, params.width, params.height));

		// These four values are expected to give a signed number input class combined with a
		// password text variation, no extract UI and a Done action.
		edit.setFeature(2, 0, 1, 4);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, edit.getImeOptions());

		// The token comes back as the last field of each engine call.
		edit.token = 7;
		edit.beginWatchEvent();
		edit.setText("12345");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.endWatchEvent();
		edit.setText("9");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Only the two calls made while watching are expected, both carrying 1234 and token 7. The
		// text and Done sent after endWatchEvent produce none.
		assertEquals(List.of("setEditTextDialogResult 1234 0 7", "setEditTextDialogResult 1234 2 7"),
				messages("Cocos2dxHelper"));

		// A font file that cannot be loaded is only logged; size 18 and the colour 255, 0, 0 still
		// apply.
		edit.setTextFeature("missing.ttf", 18, 255, 0, 0);
		assertTrue(messages("LMEditText").contains("error to create ttf type face: missing.ttf"));
		assertEquals(18f, edit.getPaint().getTextSize(), 0);
		assertEquals(Color.RED, edit.getCurrentTextColor());
	}

	@Test
	public void pickedPictureIsSavedAndHandedToEngine() throws Exception {
		// Mounted external storage lets the picture be written under SelnotixKK.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		activity.startActivityForResult(camera, 2);
		// A cancelled result must not reach the engine, even with a bitmap attached.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, data);
		assertEquals(List.of(), messages("cocos2dcpp"));

		activity.startActivityForResult(camera, 2);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, data);
		List<String> calls = messages("cocos2dcpp");
		assertEquals(1, calls.size());
		// The logged call holds the method name, the saved path and the request code, separated by
		// spaces.
		String[] call = calls.get(0).split(" ");
		assertEquals("onImageSelected", call[0]);
		assertEquals("2", call[2]);
		File picture = new File(call[1]);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "SelnotixKK"), picture.getParentFile());
		byte[] bytes = Files.readAllBytes(picture.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds encoded JPEG data and not
		// raw pixels.
		assertEquals(List.of((byte) 0xFF, (byte) 0xD8), List.of(bytes[0], bytes[1]));
		// The delete must succeed, and it leaves no picture behind for later runs.
		assertTrue(picture.delete());
	}
}
