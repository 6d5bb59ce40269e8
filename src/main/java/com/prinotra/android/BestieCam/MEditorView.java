package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MEditorView extends View {
    public class OverlayLayer {
        public void setOverlay(Bitmap bitmap, String path) { }
    }

    public Bitmap photoBitmap;
    public Context context;
    public float[] faceBounds;
    public OverlayLayer overlayLayer = new OverlayLayer();
    private final BeautyEditor editor;

    public MEditorView(BeautyEditor editor) {
        super(editor);
        this.editor = editor;
        this.context = editor;
    }

    public static boolean isModeFilter(int mode) { return mode == 60 || mode == 61 || mode == 62; }
    public BeautyEditor getEditor() { return editor; }
    public void setAnimBitmaps(Bitmap[] bitmaps) { }
    public void setEtMode(int mode) { }
    public void setListener(EditorView.Listener listener) { }
    public void resetEditor() { }
    public void setSkipDraw(boolean skip) { }
    public void setHintView(ImageView view) { }
    public void onExtraButton(int button) { }
    public void onProgressDone(int progress) { }
    public void onProgressChanged(int progress) { }
    public void setFaces(int count, float[] points) { }
    public void applyAutoMode(int level) { }
    public void initMode(int mode, int parentIndex) { }
    public void selectItem(BeautyEditor.EditItem item) { }
    public void addDecorItem(String path) { }
    public void clearStatus() { }
    public void setPhoto(Bitmap bitmap) { photoBitmap = bitmap; }
    public void endEdit(boolean keep) { }
    public boolean handleTouch(MotionEvent event) { return false; }
    public Matrix getPhotoMatrix() { return new Matrix(); }
    public RectF getPhotoRect() { return new RectF(); }
    public void showHint(float x, float y, int drawableId) { }
    public void hideHint() { }
    public void onModeProcessed(int mode) { }
}
