package com.zenveria.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap panned and zoomed as its ZoomState says, and redraws whenever that state
 * notifies. At zoom 1 the whole bitmap fits the view, centred.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final Matrix mMatrix = new Matrix();

	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	private Bitmap mBitmap;

	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		reloadImage();
	}

	/**
	 * Shows a drawable resource (a placeholder until the real image is loaded); a resource that
	 * cannot be decoded leaves the current image.
	 */
	public void setImageResource(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		if (bitmap != null) {
			setImage(bitmap);
		}
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	/**
	 * Recomputes the aspect quotient for the current image and view size and redraws.
	 */
	public void reloadImage() {
		updateAspectQuotient();
		invalidate();
	}

	public void setTheOnTouchListener(View.OnTouchListener listener) {
		setOnTouchListener(listener);
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((mBitmap == null) || (mState == null) || mBitmap.isRecycled()) {
			return;
		}
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		if ((viewWidth <= 0) || (viewHeight <= 0) || (bitmapWidth <= 0) || (bitmapHeight <= 0)) {
			return;
		}

		final float aspect = mAspectQuotient.get();
		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		// screen pixels per bitmap pixel along each axis
		final float zoomX = mState.getZoomX(aspect) * viewWidth / bitmapWidth;
		final float zoomY = mState.getZoomY(aspect) * viewHeight / bitmapHeight;

		// the content point (panX, panY) goes to the centre of the view
		mMatrix.setScale(zoomX, zoomY);
		mMatrix.postTranslate(viewWidth / 2f - panX * bitmapWidth * zoomX, viewHeight / 2f - panY * bitmapHeight * zoomY);
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}

	/**
	 * The zoom state changed; it may be told from another thread, so the redraw is posted.
	 */
	@Override
	public void update(Observable observable, Object data) {
		postInvalidate();
	}
}
