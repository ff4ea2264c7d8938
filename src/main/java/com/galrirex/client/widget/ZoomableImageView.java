/*
 * One Matrix, mMatrix, holds the drawable's scale and offset, and it is the only transform given
 * to the view. fit resets it to the fitted scale whenever the drawable or the view size changes.
 * The scale listener multiplies it around the pinch focus, and one-finger moves translate it.
 * After each change, keepInside corrects the translation along each axis and pushes the matrix to
 * the view. Zoom stays between the fitted scale and MAX_ZOOM times it.
 */
package com.galrirex.client.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; two fingers zoom it (up to 4 times the fitted size), one
 * finger moves a zoomed image.
 */
public class ZoomableImageView extends ImageView {

	/**
	 * A multiple of mFitScale, not an absolute scale.
	 */
	private static final float MAX_ZOOM = 4f;
	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	/**
	 * The scale at which the whole drawable fits the view; both pinch limits are measured from it.
	 */
	private float mFitScale = 1f;
	/**
	 * The last pointer position, used to turn one-finger moves into translation deltas.
	 */
	private float mLastX, mLastY;
	private final ScaleGestureDetector mScaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with the matrix given to setImageMatrix instead of scaling
		// the image itself.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.getValues(mValues);
				float scale = mValues[Matrix.MSCALE_X];
				// Clamps the step so the resulting scale stays within [mFitScale, 4·mFitScale].
				// With fit 0.5 and current 1.8, the factor may range from 0.5/1.8≈0.28 to
				// 2/1.8≈1.11. A pinch step of 1.3 therefore becomes 1.11, and the scale lands on
				// 2.0.
				float factor = Math.max(mFitScale / scale, Math.min(detector.getScaleFactor(), MAX_ZOOM * mFitScale / scale));
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		// Also reached from ImageView's constructor, before this class's fields are set.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		// setScale discards any earlier zoom and pan, so a new image or view size starts from the
		// fitted view.
		mMatrix.setScale(mFitScale, mFitScale);
		keepInside();
	}

	/** Centres the image along an axis where it is smaller than the view, else leaves no gap at its edges. */
	private void keepInside() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		// For a 300-wide image in a 400-wide view, dx = 50 − left, which centres it. When the
		// image is wider than the view, a gap on the left (left > 0) or right (right < width) is
		// closed by moving that edge to the view's border.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// The detector sees every event first so it can track the pinch.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Goes on from the finger that stays down.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(keep);
			mLastY = event.getY(keep);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInside();
			}
			// Updated even during a pinch, so the next one-finger move does not jump by the
			// pinch's travel.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
