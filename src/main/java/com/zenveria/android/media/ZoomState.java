package com.zenveria.android.media;

import java.util.Observable;

/**
 * Pan and zoom of a zoomable image. Pan is the point of the content shown at the centre of the
 * view, in fractions of the content size (0.5, 0.5 is the middle); zoom 1 fits the whole content
 * into the view. The setters only mark the state changed: observers hear of it on
 * notifyObservers().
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

	/**
	 * Horizontal zoom relative to the content width. With an aspect quotient below 1 (content
	 * narrower than the view, relative to their heights) the content fills the view's height at
	 * zoom 1, so its horizontal zoom is smaller than zoom.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Vertical zoom relative to the content height; the counterpart of getZoomX.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * The zoom controls were shown or hidden: observers update on the next notifyObservers().
	 */
	public void controlsChanged() {
		setChanged();
	}
}
