/*
 * Puts a single TextureView into the parent, replacing its other children, and passes the
 * texture's availability, resizes and destruction on through dispatchSurfaceChanged and
 * dispatchSurfaceDestroyed. The texture-based methods read the view's current SurfaceTexture,
 * which is null until the texture becomes available. isReady reports exactly that, so a caller
 * should check it before relying on setBufferSize or getSurface.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A TextureView preview, for the Camera1 fallback.
 */
class TextureViewPreview extends PreviewImpl {
    private final TextureView textureView;

    TextureViewPreview(Context context, ViewGroup parent) {
        // The parent is emptied first so the texture view is its only child.
        parent.removeAllViews();
        textureView = new TextureView(context);
        parent.addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                dispatchSurfaceDestroyed();
                // Returning true lets the TextureView release the SurfaceTexture itself after the
                // destroyed notice.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    void setBufferSize(int width, int height) {
        // Before the texture exists the requested size is dropped, not stored for later.
        if (textureView.getSurfaceTexture() != null) {
            textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
        }
    }

    @Override
    Surface getSurface() {
        // A new Surface wraps the current texture on every call.
        return new Surface(textureView.getSurfaceTexture());
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        // The view turns by the same number of degrees in the opposite direction, so 90 gives a
        // rotation of -90.
        textureView.setRotation(-displayOrientation);
    }

    @Override
    boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }
}
