/*
 * Preview backed by an OpenGL view, requiring API 21 or higher. The constructor replaces the
 * parent's children with the inflated gl_view layout and forwards surface changes and destruction
 * to the PreviewImpl dispatchers. The camera draws into the view's SurfaceTexture. Encoder
 * surfaces can be attached to it for streaming or recording, and setSize keeps the encoder size
 * equal to the preview size.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;

import com.pedro.rtplibrary.view.LightOpenGlView;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.log.ZLog;

/**
 * {@link LightOpenGlView} backed {@link PreviewImpl}.
 * Required Android API 21 or higher
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class OpenGLPreview extends PreviewImpl {
	private final LightOpenGlView view;

	OpenGLPreview(Context context, ViewGroup parent) {
		// Removes every existing child so this view becomes the parent's only content.
		parent.removeAllViews();
		View view = View.inflate(context, R.layout.gl_view, parent);
		this.view = view.findViewById(R.id.gl_view);
		// Surface creation is ignored; readiness is judged in isReady by the texture being
		// present.
		this.view.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				dispatchSurfaceChanged();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				dispatchSurfaceDestroyed();
			}
		});
	}

	@Override
	protected void start() {
		super.start();
		view.start();
	}

	@Override
	protected void stop() {
		super.stop();
		view.stop();
	}

	@Override
	void setBufferSize(int width, int height) {
		ZLog.d("setBufferSize. w:%s h:%s", width, height);
		// Sets the camera buffer size on the texture, which must already exist (see isReady).
		view.getSurfaceTexture().setDefaultBufferSize(width, height);
	}

	@Override
	Surface getSurface() {
		// Each call wraps the texture in a new Surface, so callers get a distinct object every
		// time.
		return new Surface(view.getSurfaceTexture());
	}

	@Override
	SurfaceTexture getSurfaceTexture() {
		return view.getSurfaceTexture();
	}

	@Override
	View getView() {
		return view;
	}

	@Override
	Class getOutputClass() {
		return SurfaceTexture.class;
	}

	@Override
	void setDisplayOrientation(int displayOrientation) {
		// Applies the orientation as a view rotation in degrees instead of transforming the
		// buffer.
		view.setRotation(displayOrientation);
	}

	@Override
	void setSize(int width, int height) {
		super.setSize(width, height);
		ZLog.d("setSize. w:%s h:%s", width, height);
		// Keeps the encoder size equal to the preview size so encoded frames match what is shown.
		view.setEncoderSize(width, height);
	}

	@Override
	boolean isReady() {
		// Ready once the GL view has created its SurfaceTexture.
		return view.getSurfaceTexture() != null;
	}

	@Override
	public void addMediaCodecSurface(Surface surface) {
		view.addMediaCodecSurface(surface);
	}

	@Override
	public void removeMediaCodecSurface() {
		view.removeMediaCodecSurface();
	}
}
