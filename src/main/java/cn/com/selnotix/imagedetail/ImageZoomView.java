/*
 * Draws a pan-and-zoom view of a bitmap. The view observes a ZoomState and redraws whenever that
 * state notifies. In onDraw it turns the state's relative pan point and zoom into a source
 * rectangle in bitmap pixels and a matching destination rectangle in view pixels. Nothing is drawn
 * until both a bitmap and a state are set.
 */
package cn.com.selnotix.imagedetail;

import java.util.Observable;
import java.util.Observer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws the part of a bitmap selected by a {@link ZoomState},
 * scaled to the view while keeping the image's aspect ratio.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Filtering smooths the bitmap when it is scaled. The two rectangles are reused on every draw
	 * instead of being allocated in onDraw.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mSrc = new Rect();
	private final Rect mDst = new Rect();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Detaches from the previous state so that its later changes no longer redraw this view.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null || mBitmap.isRecycled()) {
			return;
		}
		int viewW = getWidth();
		int viewH = getHeight();
		int bmW = mBitmap.getWidth();
		int bmH = mBitmap.getHeight();
		float zoom = mState.getZoom();
		if (viewW <= 0 || viewH <= 0 || bmW <= 0 || bmH <= 0 || zoom <= 0) {
			return;
		}
		// view pixels per bitmap pixel
		float scale = zoom * fitScale(viewW, viewH, bmW, bmH);
		// unclamped source rectangle, centred at the pan point
		float left = mState.getPanX() * bmW - viewW / (2 * scale);
		float top = mState.getPanY() * bmH - viewH / (2 * scale);
		float right = left + viewW / scale;
		float bottom = top + viewH / scale;

		// Clamping to the bitmap can shrink the source, and the destination below shrinks with it,
		// so view areas the image does not cover stay undrawn. For example, with a 200x100 view, a
		// 400x400 bitmap, zoom 1 and pan 0.5: scale is 0.25, the unclamped source is
		// -200,0,600,400, it clamps to 0,0,400,400, and the destination is 50,0,150,100.
		mSrc.set(Math.max(0, Math.round(left)), Math.max(0, Math.round(top)),
				Math.min(bmW, Math.round(right)), Math.min(bmH, Math.round(bottom)));
		if (mSrc.width() <= 0 || mSrc.height() <= 0) {
			return;
		}
		mDst.set(Math.round((mSrc.left - left) * scale),
				Math.round((mSrc.top - top) * scale),
				Math.round((mSrc.right - left) * scale),
				Math.round((mSrc.bottom - top) * scale));
		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
	}

	/** Scale at which the whole bitmap just fits the view, keeping its aspect ratio. */
	private static float fitScale(int viewW, int viewH, int bmW, int bmH) {
		return Math.min((float) viewW / bmW, (float) viewH / bmH);
	}
}
