/*
 * A SurfaceView that sizes itself to a camera preview's aspect ratio once setPreviewSize has been
 * called, and otherwise measures like a plain SurfaceView. setPreviewSize turns the camera size to
 * match the screen orientation, stores the height-to-width ratio and requests a layout. onMeasure
 * then takes a width from the width spec, derives the height from that ratio, and scales both down
 * when a bounded height spec is too small.
 */
package com.syrovik.androidsdk.ui.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AdaptiveSurfaceView extends SurfaceView {
	
	public static final String TAG = AdaptiveSurfaceView.class.getSimpleName();

	private int mPreviewHeight;
	private int mPreviewWidth;
	private float mRatio;

	public AdaptiveSurfaceView(Context context) {
		super(context);
	}

	public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int previewW = MeasureSpec.getSize(widthMeasureSpec);
		int previewWMode = MeasureSpec.getMode(widthMeasureSpec);
		int previewH = MeasureSpec.getSize(heightMeasureSpec);
		int previewHMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = 0;
		int measuredHeight = 0;
		// Both preview dimensions stay zero until setPreviewSize runs, so until then the default
		// SurfaceView measurement applies.
		if (mPreviewWidth > 0 && mPreviewHeight > 0) {
			measuredWidth = defineWidth(previewW, previewWMode);
			measuredHeight = (int) (measuredWidth * mRatio);
			// For example, a 480x640 preview gives a ratio of 1.333, so a width of 600 would need
			// a height of 800. If the height is limited to 700, the width becomes (int)(700 /
			// 1.333) = 525 and the height 700.
			if (previewHMode != MeasureSpec.UNSPECIFIED && measuredHeight > previewH) {
				measuredWidth = (int) (previewH / mRatio);
				measuredHeight = previewH;
			}
			setMeasuredDimension(measuredWidth, measuredHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setPreviewSize(Camera.Size size) {
		int screenW = this.getResources().getDisplayMetrics().widthPixels;
		int screenH = this.getResources().getDisplayMetrics().heightPixels;
		// On a portrait screen the shorter camera side becomes the width, so a 640x480 size is
		// stored as width 480 and height 640. On a landscape screen it is stored the other way
		// round.
		if (screenW < screenH) {
			mPreviewWidth = size.width < size.height ? size.width : size.height;
			mPreviewHeight = size.width >= size.height ? size.width : size.height;
		} else {
			mPreviewWidth = size.width > size.height ? size.width : size.height;
			mPreviewHeight = size.width <= size.height ? size.width : size.height;
		}
		mRatio = (float) mPreviewHeight / mPreviewWidth;
		requestLayout();
	}

	private int defineWidth(int previewW, int previewWMode) {
		int measuredWidth;
		// UNSPECIFIED takes the preview width, EXACTLY takes the spec size, and any other mode
		// (AT_MOST) takes the smaller of the two.
		if (previewWMode == MeasureSpec.UNSPECIFIED) {
			measuredWidth = mPreviewWidth;
		} else if (previewWMode == MeasureSpec.EXACTLY) {
			measuredWidth = previewW;
		} else {
			measuredWidth = Math.min(previewW, mPreviewWidth);
		}
		return measuredWidth;
	}

}
