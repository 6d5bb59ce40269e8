package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo view of the beauty editor. It draws photoBitmap fitted and centred, then what the
 * current mode adds, then ImageProc's drawing. Modes 4, 20 to 25 and 60 to 62 are ImageProc's;
 * the others are EditModes', handed over where these branch on etMode.
 */
public class MEditorView extends View {
	/** An image laid over the whole photo. */
	public class OverlayLayer {
		/**
		 * Stretched over getPhotoRect; null draws nothing.
		 */
		public Bitmap bitmap;
		public String path;

		public void setOverlay(Bitmap bitmap, String path) {
			this.bitmap = bitmap;
			this.path = path;
			invalidate();
		}

		public void draw(Canvas canvas) {
			if (bitmap != null)
				canvas.drawBitmap(bitmap, null, getPhotoRect(), photoPaint);
		}
	}

	// photoBitmap is mutable: the native transfers write into it
	public Bitmap photoBitmap;
	public Context context;
	// {left, top, right, bottom} of the first face, null without one
	public float[] faceBounds;
	public OverlayLayer overlayLayer = new OverlayLayer();

	private final BeautyEditor editor;
	private final ImageProc imageProc;
	private final EditModes editModes;
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private EditorView.Listener listener;
	private ImageView hintView;
	/**
	 * When set, only the photo is drawn, without the overlay, the mode's drawing or the sparkles.
	 */
	private boolean skipDraw = false;
	private int etMode = 0;

	// Sparkles: x, y, star index and lifetime in ms each, started at sparkleStart
	private Bitmap[] animBitmaps;
	private final List<float[]> sparkles = new ArrayList<float[]>();
	private long sparkleStart;

	public MEditorView(BeautyEditor editor) {
		super(editor);
		this.editor = editor;
		this.context = editor;
		imageProc = new ImageProc(this);
		editModes = new EditModes(this);
	}

	public static boolean isModeFilter(int mode) {
		return mode == 60 || mode == 61 || mode == 62;
	}

	// The modes ImageProc handles
	private static boolean isProcMode(int mode) {
		// Modes 4, 20 to 25, and 60 to 62.
		return mode == 4 || (mode >= 20 && mode <= 25) || isModeFilter(mode);
	}

	public BeautyEditor getEditor() {
		return editor;
	}

	public void setAnimBitmaps(Bitmap[] bitmaps) {
		animBitmaps = bitmaps;
	}

	// 0 is no mode
	public void setEtMode(int mode) {
		etMode = mode;
	}

	public void setListener(EditorView.Listener listener) {
		this.listener = listener;
	}

	public void setHintView(ImageView view) {
		hintView = view;
	}

	public void setSkipDraw(boolean skip) {
		skipDraw = skip;
		invalidate();
	}

	/** The native side has the loaded photo in slot 0 only; slot 1, the edit base, starts as it. */
	public void setPhoto(Bitmap bitmap) {
		// An immutable bitmap is copied, because canvases and native transfers write into it.
		photoBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		BeautyEditor.nativeSetPhoto(photoBitmap, 1);
		invalidate();
	}

	public void setFaces(int count, float[] points) {
		// Only the first face is kept; points hold left, top, right and bottom for each face.
		faceBounds = count > 0 ? new float[] { points[0], points[1], points[2], points[3] } : null;
		postInvalidate();
	}

	public void initMode(int mode, int parentIndex) {
		etMode = mode;
		if (isProcMode(mode))
			imageProc.setMode(mode, parentIndex);
		else if (photoBitmap != null)
			editModes.initMode(mode, parentIndex);
		invalidate();
	}

	public void selectItem(BeautyEditor.EditItem item) {
		if (isProcMode(etMode))
			imageProc.onSelectionChanged(item);
		else
			editModes.selectItem(item);
	}

	public void onProgressChanged(int progress) {
		if (isProcMode(etMode))
			imageProc.onProgressChanged(progress);
		else
			editModes.onProgressChanged(progress);
	}

	public void onProgressDone(int progress) {
	}

	public void onExtraButton(int button) {
		// the undo of slim and blemish
		if (etMode == 24 || etMode == 25)
			imageProc.undoEdit(etMode);
		else if (button == 2)
			editModes.swap();
	}

	public void addDecorItem(String path) {
		editModes.addDecorItem(path);
	}

	/** The activity's touches are in window coordinates; the modes get them in the view's. */
	public boolean handleTouch(MotionEvent event) {
		// Returning false with no mode or no photo leaves the touch to others.
		if (etMode == 0 || photoBitmap == null)
			return false;
		int[] loc = new int[2];
		getLocationInWindow(loc);
		// The caller's event is left unchanged; the shifted copy is recycled below.
		MotionEvent e = MotionEvent.obtain(event);
		e.offsetLocation(-loc[0], -loc[1]);
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && listener != null)
			listener.onEditStart();
		if (isProcMode(etMode))
			imageProc.onTouchEvent(e);
		else
			editModes.onTouch(e);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null)
			listener.onEditEnd();
		e.recycle();
		invalidate();
		return true;
	}

	/** Maps the photo's pixels onto the view: fitted and centred. */
	public Matrix getPhotoMatrix() {
		Matrix mat = new Matrix();
		// Identity without a photo, or with a photo of zero size.
		if (photoBitmap != null && photoBitmap.getWidth() > 0 && photoBitmap.getHeight() > 0) {
			// A 1080x1440 view with a 2000x1500 photo gives scale 0.54, an 1080x810 photo and a
			// top offset of 315.
			float scale = Math.min((float) getWidth() / photoBitmap.getWidth(), (float) getHeight() / photoBitmap.getHeight());
			mat.setScale(scale, scale);
			mat.postTranslate((getWidth() - photoBitmap.getWidth() * scale) / 2, (getHeight() - photoBitmap.getHeight() * scale) / 2);
		}
		return mat;
	}

	public RectF getPhotoRect() {
		RectF rc = new RectF();
		if (photoBitmap != null) {
			rc.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
			// Empty without a photo.
			getPhotoMatrix().mapRect(rc);
		}
		return rc;
	}

	/** Centres the hint image on (x, y) of this view. */
	public void showHint(float x, float y, int drawableId) {
		if (hintView == null)
			return;
		hintView.setImageResource(drawableId);
		int[] loc = new int[2], parentLoc = new int[2];
		getLocationInWindow(loc);
		((View) hintView.getParent()).getLocationInWindow(parentLoc);
		// The hint's parent is taken to be a RelativeLayout; the margins are relative to it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (x + loc[0] - parentLoc[0] - hintView.getDrawable().getIntrinsicWidth() / 2);
		params.topMargin = (int) (y + loc[1] - parentLoc[1] - hintView.getDrawable().getIntrinsicHeight() / 2);
		hintView.setLayoutParams(params);
		hintView.setVisibility(View.VISIBLE);
	}

	public void hideHint() {
		if (hintView != null)
			hintView.setVisibility(View.GONE);
	}

	/** Stars sparkle over the photo for a moment. */
	public void onModeProcessed(int mode) {
		// A new burst replaces a running one.
		sparkles.clear();
		if (animBitmaps != null && animBitmaps.length > 0 && photoBitmap != null) {
			RectF rc = getPhotoRect();
			for (int i = 0; i < 12; i++) {
				// 12 stars at random points over the photo, each with a random star image and a
				// lifetime from rndInt(400, 1000) ms.
				sparkles.add(new float[] { (float) Explosion.rndDbl(rc.left, rc.right), (float) Explosion.rndDbl(rc.top, rc.bottom),
						Explosion.rndInt(0, animBitmaps.length - 1), Explosion.rndInt(400, 1000) });
			}
			sparkleStart = SystemClock.uptimeMillis();
		}
		invalidate();
	}

	/** The automatic retouch of the first photo has run natively: its result is in slot 1. */
	public void applyAutoMode(int mode) {
		if (photoBitmap == null)
			return;
		// Copies slot 1 into photoBitmap.
		BeautyEditor.nativeGetPhoto(photoBitmap, 1);
		onModeProcessed(mode);
	}

	/** Drops what is drawn only for the moment; a save calls it from its background thread. */
	public void clearStatus() {
		// Posted, because the hint, the sparkles and the mask belong to the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				dropTransient();
			}
		});
	}

	private void dropTransient() {
		hideHint();
		sparkles.clear();
		imageProc.clearMask(false);
	}

	public void endEdit(boolean keep) {
		dropTransient();
		imageProc.setMode(0, -1);
		editModes.endEdit(keep);
		etMode = 0;
		invalidate();
	}

	public void resetEditor() {
		// Discards the current mode first.
		endEdit(false);
		faceBounds = null;
		overlayLayer.setOverlay(null, null);
		skipDraw = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (photoBitmap == null || photoBitmap.isRecycled())
			return;
		// The photo is drawn even when skipDraw is set.
		canvas.drawBitmap(photoBitmap, getPhotoMatrix(), photoPaint);
		if (skipDraw)
			return;
		overlayLayer.draw(canvas);
		editModes.onDraw(canvas);
		imageProc.onDraw(canvas);
		drawSparkles(canvas);
	}

	private void drawSparkles(Canvas canvas) {
		if (sparkles.isEmpty())
			return;
		long age = SystemClock.uptimeMillis() - sparkleStart;
		boolean alive = false;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (float[] s : sparkles) {
			if (age >= s[3])
				continue;
			alive = true;
			// t runs from 0 up to just under 1 over the star's life.
			float t = age / s[3];
			// the star grows to a grid cell while it fades out
			float hw = Explosion.gridWidth * (0.5f + t) / 2, hh = Explosion.gridHeight * (0.5f + t) / 2;
			paint.setAlpha((int) (255 * (1 - t)));
			canvas.drawBitmap(animBitmaps[(int) s[2]], null, new RectF(s[0] - hw, s[1] - hh, s[0] + hw, s[1] + hh), paint);
		}
		// Redrawn every 40 ms while any star lives; after that the list is emptied and onDraw
		// skips it.
		if (alive)
			postInvalidateDelayed(40);
		else
			sparkles.clear();
	}
}
