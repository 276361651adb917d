package com.zenveria.android.media;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's: above 1 the content is relatively wider than
 * the view, below 1 relatively taller. Observers are told when it changes.
 */
public class AspectQuotient extends Observable {

	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	/**
	 * Recomputes the quotient from the view and content sizes; sizes of zero or less are ignored.
	 */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		if ((viewWidth <= 0) || (viewHeight <= 0) || (contentWidth <= 0) || (contentHeight <= 0)) {
			return;
		}
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
			notifyObservers();
		}
	}
}
