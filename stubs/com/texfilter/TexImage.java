/*
 * Stand-in for the com.texfilter GPU image-filter library's camera preview: no renderer can be
 * had here, so the surface's drawing is plain.
 */
package com.texfilter;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class TexImage {
    private final Context context;
    private TexFilter filter = new TexFilter();

    public TexImage(Context context) { this.context = context; }
    public void setGLSurfaceView(GLSurfaceView view) { }
    public void setFilter(TexFilter filter) { this.filter = filter; }
    public void attachCamera(Camera camera, int degrees, boolean flipH, boolean flipV) { }
    public void detachCamera(Camera camera) { }
    public void resumePreview() { }
}
