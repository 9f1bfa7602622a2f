/*
 * Holds the pan point and zoom shared by the listener and the view. The setters only mark the
 * state changed, so callers can set several values and then call notifyObservers once. Observers
 * are told only when something was set.
 */
package cn.com.selnotix.imagedetail;

import java.util.Observable;

/**
 * Observable pan and zoom state of an image shown in an {@link ImageZoomView}.
 * Pan values are relative to the image size (0.5 is centred); a zoom of 1
 * makes the whole image fit the view.
 */
public class ZoomState extends Observable {

	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	private float mZoom = 1f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		setChanged();
	}
}
