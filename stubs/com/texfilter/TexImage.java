/*
 * Stand-in for the com.texfilter GPU image-filter library's camera preview: no GPU drawing can be
 * had here, so the surface's renderer draws nothing; it keeps the camera it shows and its filter.
 */
package com.texfilter;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TexImage {
    private final Context context;
    private GLSurfaceView view;
    private TexFilter filter = new TexFilter();
    private Camera camera;
    private int degrees;
    private boolean flipH, flipV;

    public TexImage(Context context) { this.context = context; }

    /** Gives view its renderer, so the view runs and takes render modes. */
    public void setGLSurfaceView(GLSurfaceView view) {
        this.view = view;
        view.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
            public void onDrawFrame(GL10 gl) { }
        });
    }

    /** The filter the preview shows from now on. */
    public void setFilter(TexFilter filter) { this.filter = filter; }

    /** Shows the camera's preview, turned by degrees and mirrored as asked. */
    public void attachCamera(Camera camera, int degrees, boolean flipH, boolean flipV) {
        this.camera = camera;
        this.degrees = degrees;
        this.flipH = flipH;
        this.flipV = flipV;
    }

    /** Stops showing the camera; null (no camera open) is allowed. */
    public void detachCamera(Camera camera) {
        if (camera == this.camera) this.camera = null;
    }

    /** Goes on with the attached camera's preview after a still was taken. */
    public void resumePreview() { }
}
