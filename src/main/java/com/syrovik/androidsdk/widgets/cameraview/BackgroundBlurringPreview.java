/*
 * Shows camera frames on screen after passing them through a MediaPipe segmentation graph, and can
 * feed the same frames to a second, recording surface. The camera writes into the SurfaceTexture
 * owned by an ExternalTextureConverter, which hands each frame to two FrameProcessors that run the
 * same graph. One draws into the SurfaceView shown in the parent; the other draws into whatever
 * surface addMediaCodecSurface supplies.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.glutil.EglManager;
import com.syrovik.androidsdk.log.ZLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class BackgroundBlurringPreview extends PreviewImpl {

    static {
        // Runs once when the class loads, so the native MediaPipe code is present before any
        // processor or converter is built.
        System.loadLibrary("mediapipe_jni_file");
    }

    private SurfaceView previewDisplayView;

    private EglManager eglManager;

    protected FrameProcessor previewProcessor;
    protected FrameProcessor recordProcessor;

    private ExternalTextureConverter converter;

    private SurfaceTexture previewFrameTexture;

    private Surface previewSurface;

    BackgroundBlurringPreview(Context context, ViewGroup parent) {
        // Clears the parent so the SurfaceView added below is its only child.
        parent.removeAllViews();
        // Must come before initProcessors, since the processors load their graph file through the
        // native asset manager.
        AndroidAssetUtil.initializeNativeAssetManager(context);
        previewDisplayView = new SurfaceView(context);
        // The surface callbacks use previewProcessor and converter, so the view stays GONE until
        // both exist and is only made VISIBLE at the end.
        previewDisplayView.setVisibility(View.GONE);
        parent.addView(previewDisplayView);

        previewDisplayView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                previewProcessor.getVideoSurfaceOutput().setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                dispatchSurfaceChanged();
                // Sizes the converter's output frames to match the on-screen surface.
                converter.setDestinationSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                dispatchSurfaceDestroyed();
                // Detaches the processor's output before the surface goes away, so it stops
                // drawing into a released surface.
                previewProcessor.getVideoSurfaceOutput().setSurface(null);
            }
        });
        // Passing null creates a fresh EGL context that is not shared with any other context.
        eglManager = new EglManager(null);
        initProcessors(context);
        converter = new ExternalTextureConverter(eglManager.getContext(), 2);
        converter.setFlipY(true);
        converter.addConsumer(previewProcessor);
        converter.addConsumer(recordProcessor);
        // This texture is the converter's input; the camera is pointed at it through getSurface or
        // getSurfaceTexture.
        previewFrameTexture = converter.getSurfaceTexture();

        previewDisplayView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void start() {
        super.start();
    }

    @Override
    protected void stop() {
        super.stop();
        converter.close();
    }

    @Override
    void setBufferSize(int width, int height) {
        ZLog.d("setBufferSize. w:%s h:%s", width, height);
        previewFrameTexture.setDefaultBufferSize(width, height);
    }

    @Override
    Surface getSurface() {
        // Created lazily, then reused, so every caller writes into the same Surface over
        // previewFrameTexture.
        if (previewSurface == null) {
            previewSurface = new Surface(previewFrameTexture);
        }
        return previewSurface;
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return previewFrameTexture;
    }

    @Override
    View getView() {
        return previewDisplayView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        // View.setRotation takes degrees, so the orientation value rotates the whole view.
        previewDisplayView.setRotation(displayOrientation);
    }

    @Override
    boolean isReady() {
        return previewFrameTexture != null;
    }

    @Override
    public void addMediaCodecSurface(Surface surface) {
        // Re-adds the record processor, since removeMediaCodecSurface detaches it; it is removed
        // first, so it stays registered once, as the constructor left it.
        converter.removeConsumer(recordProcessor);
        converter.addConsumer(recordProcessor);
        recordProcessor.getVideoSurfaceOutput().setSurface(surface);
    }

    @Override
    public void removeMediaCodecSurface() {
        // Clears the output first, so the processor stops rendering into the recording surface
        // before it stops receiving frames.
        recordProcessor.getVideoSurfaceOutput().setSurface(null);
        converter.removeConsumer(recordProcessor);
    }

    /**
     * Both processors use the same graph, stream names and native EGL context as the converter, so
     * each can consume the textures it produces.
     */
    private void initProcessors(@NonNull Context context) {
        previewProcessor = new FrameProcessor(
                context,
                eglManager.getNativeContext(),
                "selfie_segmentation_gpu.binarypb",
                "input_video", "output_video");
        previewProcessor.getVideoSurfaceOutput().setFlipY(true);

        recordProcessor = new FrameProcessor(
                context,
                eglManager.getNativeContext(),
                "selfie_segmentation_gpu.binarypb",
                "input_video", "output_video");
        recordProcessor.getVideoSurfaceOutput().setFlipY(true);
    }
}
