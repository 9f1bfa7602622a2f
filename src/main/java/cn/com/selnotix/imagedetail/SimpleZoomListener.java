/*
 * Turns touch events into ZoomState changes. Moving one finger shifts the pan point, and changing
 * the distance between two fingers scales the zoom by the ratio of the new distance to the old.
 * Every change is followed by notifyObservers so that an observing view redraws. The last finger
 * position and finger distance are kept between events as baselines.
 */
package cn.com.selnotix.imagedetail;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that updates a {@link ZoomState}: dragging one finger pans
 * the image, pinching two fingers zooms it.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	private ZoomState mState;
	private float mLastX;
	private float mLastY;
	/** Last distance between the first two fingers; 0 when not yet known. */
	private float mLastDistance;

	public SimpleZoomListener(Context context) {
	}

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mState == null) {
			// Returning false leaves the event to others. Returning true below keeps the gesture's
			// move and up events coming.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mLastDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float distance = distance(event);
				if (mLastDistance > 0 && distance > 0) {
					// For example, fingers going from 100 to 150 pixels apart turn zoom 1 into
					// 1.5. A zero baseline after a down or a lift skips this step, so the zoom
					// does not jump.
					mState.setZoom(mState.getZoom() * distance / mLastDistance);
					mState.notifyObservers();
				}
				mLastDistance = distance;
			} else {
				float x = event.getX();
				float y = event.getY();
				float zoom = mState.getZoom();
				if (v.getWidth() > 0 && v.getHeight() > 0 && zoom > 0) {
					// Dragging 100 pixels right on a 200-pixel-wide view at zoom 2 lowers panX by
					// 0.25, so the content follows the finger.
					mState.setPanX(mState.getPanX() - (x - mLastX) / (v.getWidth() * zoom));
					mState.setPanY(mState.getPanY() - (y - mLastY) / (v.getHeight() * zoom));
					mState.notifyObservers();
				}
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// continue panning from a finger that stays down
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			// Clearing the distance makes a later second finger start a fresh zoom baseline.
			mLastDistance = 0;
			break;
		case MotionEvent.ACTION_UP:
			mLastDistance = 0;
			break;
		default:
			break;
		}
		return true;
	}

	/** Distance between the first two fingers, or 0 with fewer than two. */
	private static float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
