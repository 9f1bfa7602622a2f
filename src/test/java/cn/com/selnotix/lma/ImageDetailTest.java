/*
 * Tests the image detail screen end to end, the bitmap saver on its own, and the zoom listener's
 * pan and pinch arithmetic under Robolectric. The touch helper builds multi-pointer MotionEvents,
 * which the first test feeds to the zoom view and the third feeds straight to a
 * SimpleZoomListener. The first test borrows UpdateTest.await to wait for the activity's ZoomState
 * to appear. Saving depends on the shadowed external storage state, so each test sets that state
 * before it saves.
 */
package cn.com.selnotix.lma;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import cn.com.selnotix.common.FileUtils;
import cn.com.selnotix.imagedetail.DetailImageActivity;
import cn.com.selnotix.imagedetail.SimpleZoomListener;
import cn.com.selnotix.imagedetail.ZoomState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Image detail, saving a bitmap, zoom arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailTest {
	/**
	 * ACTION_POINTER_DOWN with pointer index 1 in the index bits, so the event reads as a second
	 * finger going down and getActionIndex gives 1.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/** A touch event with one pointer per x, y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// Values are taken in x, y pairs, and pointer ids run from 0. For example,
		// touch(ACTION_MOVE, 150, 100, 190, 100) gives pointer 0 at (150, 100) and pointer 1 at
		// (190, 100).
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times, meta and button state, device, edge flags, source and flags are
		// all 0, and both precisions are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void detailImageShowsPansZoomsSavesAndCloses() throws Exception {
		lma activity = Robolectric.buildActivity(lma.class).setup().get();
		// The save button at the end writes to external storage, so storage is marked mounted
		// before the detail screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A 40x20 PNG in the cache directory; its path is handed to the detail activity as the
		// "BitmapPath" extra.
		File image = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DetailImageActivity detail = Robolectric.buildActivity(DetailImageActivity.class,
				new Intent(activity, DetailImageActivity.class).putExtra("BitmapPath", image.getPath())).setup().get();
		// The field is read by reflection and polled, with the main looper idled, because it can
		// still be null right after setup.
		ZoomState state = UpdateTest.await(() -> ReflectionHelpers.getField(detail, "mZoomState"));
		// A fresh view sits centred at pan 0.5, 0.5 with zoom 1. Joining the three values into one
		// string shows all of them if the check fails.
		assertEquals("0.5 0.5 1.0", state.getPanX() + " " + state.getPanY() + " " + state.getZoom());
		View view = detail.findViewById(R.id.zoomView);
		Canvas canvas = new Canvas();
		view.draw(canvas);
		// Robolectric's shadow Canvas records drawn bitmaps in its description; finding the file
		// path there shows the view drew the loaded file.
		assertTrue(shadowOf(canvas).getDescription().contains(image.getPath()));

		view.dispatchTouchEvent(touch(ACTION_DOWN, 100, 100));
		// Dragging one finger right by 50 px moves the pan centre the other way, so panX falls
		// below 0.5.
		view.dispatchTouchEvent(touch(ACTION_MOVE, 150, 100));
		assertTrue(state.getPanX() < 0.5f);
		view.dispatchTouchEvent(touch(SECOND_DOWN, 150, 100, 170, 100));
		// The two fingers go from 20 px apart to 40 px apart, which zooms in.
		view.dispatchTouchEvent(touch(ACTION_MOVE, 150, 100, 190, 100));
		assertTrue(state.getZoom() > 1f);

		detail.findViewById(R.id.filesaveBtn).performClick();
		// The success toast text is the evidence that the save went through.
		assertEquals(detail.getString(R.string.photosavesuccess), ShadowToast.getTextOfLatestToast());
		// The back key, sent straight to the activity, finishes it.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void saveBitmapWritesJpegOnlyWithStorage() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// While storage is not mounted, saveBitmapToSDCard returns null instead of a path.
		assertNull(new FileUtils().saveBitmapToSDCard("kk.jpg", bitmap));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// When storage is mounted, the file goes into a SelnotixKK folder under external storage,
		// and its path is the return value.
		File file = new File(Environment.getExternalStorageDirectory(), "SelnotixKK/kk.jpg");
		assertEquals(file.getPath(), new FileUtils().saveBitmapToSDCard("kk.jpg", bitmap));
		// FF D8 is the JPEG start-of-image marker, so the bitmap is written as JPEG whatever
		// extension the name carries.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 2));
	}

	@Test
	public void zoomListenerPansAgainstDragAndZoomsByPinch() {
		ZoomState state = new ZoomState();
		SimpleZoomListener listener = new SimpleZoomListener(RuntimeEnvironment.getApplication());
		listener.setZoomState(state);
		View view = new View(RuntimeEnvironment.getApplication());
		// A 200x100 layout gives the sizes that drag distances are measured against.
		view.layout(0, 0, 200, 100);
		listener.onTouch(view, touch(ACTION_DOWN, 100, 50));
		// The expected values match a start at 0.5 moved against the drag by 40/200 = 0.2 across
		// and by 20/100 = 0.2 down, giving 0.5 - 0.2 = 0.3 and 0.5 + 0.2 = 0.7.
		listener.onTouch(view, touch(ACTION_MOVE, 140, 30)); // right 40 of 200, up 20 of 100
		assertEquals(0.3f, state.getPanX(), 1e-6f);
		assertEquals(0.7f, state.getPanY(), 1e-6f);
		listener.onTouch(view, touch(SECOND_DOWN, 140, 30, 160, 30));
		// Pointer spacing goes from 20 to 40, so zoom is multiplied by 40/20 = 2.
		listener.onTouch(view, touch(ACTION_MOVE, 140, 30, 180, 30)); // apart 20 to 40
		assertEquals(2f, state.getZoom(), 1e-6f);
		// Spacing goes from 40 to 10, so zoom is multiplied by 10/40 = 0.25, and 2 × 0.25 = 0.5.
		// Zoom scales by each move's spacing ratio and can drop below 1.
		listener.onTouch(view, touch(ACTION_MOVE, 140, 30, 150, 30)); // apart 40 to 10
		assertEquals(0.5f, state.getZoom(), 1e-6f);
	}
}
