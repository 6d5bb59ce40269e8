/*
 * Turns the photo editor's mode and item choices, seek-bar progress and touch gestures into native
 * image operations, then reads each result back into the view's photoBitmap and redraws. Heavy
 * work runs in AsyncTasks: the background step runs the native calls and fills the bitmap, and the
 * post step hides the loading indicator, redraws, and enables undo or shows an error toast.
 * Touches go through a small state machine, so a one-finger gesture in slim or heal mode becomes a
 * stroke from the down point to the release point, mapped into photo pixels. The fields mode,
 * selectedItem, currentFilterName, brushSize and pixelBuffer are shared by UI calls and background
 * tasks, and the object lock keeps the heal mask and brush size consistent.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.texfilter.TexFilter;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.nio.ByteBuffer;

/**
 * Photo editor tool logic for the beauty, filter, slim and blemish modes. The native calls pass
 * small slot numbers (0 to 3) to nativeGetPhoto and nativeSetPhoto, and those slots stay
 * consistent across the methods here. Edits generally read back from slot 2, and an undo copies
 * slot 3 into slot 2.
 */
public class ImageProc {

	/**
	 * Host view that supplies photoBitmap, the photo matrix, the context, the face bounds and the
	 * editor controls.
	 */
	private MEditorView editorView;
	/**
	 * Current tool mode, set by setMode; every branch in this class is chosen from this field.
	 */
	private int mode = 0;
	private int selectedItem = -1;
	private Paint strokePaint, textPaint;
	
	/**
	 * ALPHA_8 brush mask built by calcHealMask, with one byte per pixel; applyHeal copies its
	 * bytes into pixelBuffer for the native heal.
	 */
	private Bitmap maskBitmap = null;
	private RectF maskRect = new RectF();
	/**
	 * Side of the square heal mask in photo pixels. Blemish progress sets it to progress/3+15, so
	 * a progress of 60 gives the default of 35.
	 */
	private int brushSize = 35;
	/**
	 * Cached mask bytes; null means applyHeal must rebuild the mask at the current brushSize
	 * before healing.
	 */
	public byte[] pixelBuffer = null;

	public ImageProc(MEditorView view) {
		editorView = view;
		initPaints();
	}
	
	public void initPaints() {
		touchState = TOUCH_NONE;

		strokePaint = new Paint();
		strokePaint.setStrokeWidth(2);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(26);
	}
	
	public void onDraw(Canvas canvas) {
		try {
			if (!AppMain.isGold() && maskBitmap != null)
				canvas.drawBitmap(maskBitmap, 100, 100, null);
			
			// brush outline while healing blemishes
			if (touchState == TOUCH_DOWN && mode == 25) {
				// mapRadius converts the brush from photo pixels to screen pixels, so the outline
				// matches the healed area; at a zoom of 2, a brush of 35 draws a circle of radius
				// 35.
				Matrix mat = editorView.getPhotoMatrix();
				int screenBrushSize = (int) mat.mapRadius(brushSize);
				// movePoint changes only on ACTION_MOVE, so until the finger moves the circle
				// stays at the last point of the previous gesture.
				canvas.drawCircle(movePoint.x, movePoint.y, screenBrushSize/2, strokePaint);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	//包含滤镜编辑器下的所有模式
	public void setMode(int m, int index) {
		mode = m;
		selectedItem = index;
		// Clearing the filter name stops onProgressChanged from merging until a new filter or
		// auto-beauty level is applied.
		currentFilterName = null;
		
		photoMatrixCopy = new Matrix(editorView.getPhotoMatrix());
		touchState = TOUCH_NONE;
		
		// Entering slim mode shows the hint without the tip toast, and entering heal mode drops
		// the cached mask so the next heal rebuilds it.
		if (mode != 20 && mode != 21) {
			if (mode == 24)
				showSlimHint(false);
			else if (mode == 25) {
				pixelBuffer = null;
			}
		}
	}
	
	public void clearMask(boolean restoreSource) {
		// Only the bitmap is released; pixelBuffer is kept, so a later heal can still use the
		// cached bytes without rebuilding.
		if (maskBitmap != null)
			maskBitmap.recycle();
		maskBitmap = null;
		editorView.invalidate();
	}

	public void calcHealMask() {
		Log.d("ImageProc", "## calcHealMask...");
		try {
			Paint brushPaint = new Paint();
			brushPaint.setAntiAlias(true);
	        brushPaint.setColor(Color.WHITE);
	        brushPaint.setAlpha(180);
	        // The blur radius is a sixth of the brush, about 5.83 for 35, and the same value
	        // insets the rect so the blur fits inside the bitmap.
	        float radius = brushSize/6.0f;
	        brushPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
	        
			if (maskBitmap != null)
				maskBitmap.recycle();
			// The previous mask is recycled before it is replaced, so rebuilding the mask does not
			// keep two native bitmaps alive.
			maskBitmap = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
			Canvas canvas = new Canvas(maskBitmap);
			maskBitmap.eraseColor(Color.TRANSPARENT);
			// Corners round at a third of the brush, about 11.7 for 35, so the mask is nearly a
			// soft circle.
			float cornerRadius = brushSize/3.0f;
			// Every edge is inset by one radius, so the mask is centred. With a brush of 35 the rect
			// spans about 5.8 to 29.2 on each axis.
			canvas.drawRoundRect(new RectF(radius, radius, brushSize-radius, brushSize-radius), cornerRadius, cornerRadius, brushPaint);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * The parameter is ignored; the decision uses the field mode. Undoing copies the earlier
	 * state in slot 3 into slot 2 and turns off that mode's undo button (1 for slim, 2 for heal).
	 */
	public void undoEdit(int mode) {
		if (this.mode == 24) {
			// The bitmap is filled from slot 3 first, so the view shows the restored photo, and
			// that photo is then stored as slot 2.
			BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 3);
			BeautyEditor.nativeSetPhoto(editorView.photoBitmap, 2);
			editorView.getEditor().setExtraButtonState(1, false);
			editorView.invalidate();
		} else if (this.mode == 25) {
			BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 3);
			BeautyEditor.nativeSetPhoto(editorView.photoBitmap, 2);
			editorView.getEditor().setExtraButtonState(2, false);
			editorView.invalidate();
		}
	}
	
	public void onSelectionChanged(BeautyEditor.EditItem e) {
		selectedItem = e.index;
		currentFilterName = null;
		
		if (mode == 20) {
			// Item 0 hides the seek bar and copies slot 0 into slot 2. Other items reset the
			// progress to 50 and run auto beauty at that item's level.
			if (e.index == 0) {
				editorView.getEditor().setSeekBarVisible(false);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 0);
				BeautyEditor.nativeSetPhoto(editorView.photoBitmap, 2);
				editorView.invalidate();
			} else {
				editorView.getEditor().setEtProgress(50);
				autoBeautyAsync(selectedItem, 50);
			}
		} else if (MEditorView.isModeFilter(mode)) {
			int progress = editorView.getEditor().getEtProgress();

			// Item 0 copies the unfiltered slot 1 into slot 2. Other items store the filter name
			// before the task starts, so seek-bar moves merge at once.
			if (e.index == 0) {
				editorView.getEditor().showMessage(e.label);
				editorView.getEditor().setSeekBarVisible(false);
				currentFilterName = null;
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 1);
				BeautyEditor.nativeSetPhoto(editorView.photoBitmap, 2);
				editorView.invalidate();
			} else {
				editorView.getEditor().setSeekBarVisible(true);
				progress = editorView.getEditor().getEtProgress();
				currentFilterName = e.label;
				photoFilterAsync(e.label, progress);
			}
		} else if (mode == 21) {
			String s = AppUtil.getStringRS(R.string.beauty_tips_smooth);
			Toast.makeText(editorView.context, s, Toast.LENGTH_LONG).show();
		} else if (mode == 22) {
			String s = AppUtil.getStringRS(R.string.beauty_tips_whiten);
			Toast.makeText(editorView.context, s, Toast.LENGTH_LONG).show();
		} else if (mode == 23) {
			String s = AppUtil.getStringRS(R.string.beauty_tips_reshape);
			Toast.makeText(editorView.context, s, Toast.LENGTH_LONG).show();
		} else if (mode == 24) {
			BeautyEditor.showTipsDialog("Beauty Slim - Tips", R.drawable.img_tips_slim);
		} else if (mode == 25) {
			BeautyEditor.showTipsDialog("Blemish removal - Tips", R.drawable.img_tips_blemish);
		} else if (mode == 4) {
			String s = AppUtil.getStringRS(R.string.image_tips_expo);
			Toast.makeText(editorView.context, s, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onAdjust(int item) {
	}
	
	public void onProgressChanged(int progress) {
		if (MEditorView.isModeFilter(mode)) {
			// Filter intensity maps 0 to 100 onto 0 to 255, so a progress of 50 gives 127.
			int intensity = (int) ((progress / 100.0f) * 255);
			if (currentFilterName != null) {
				NativeFunc.procMergeFilter(1, intensity);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
			}
		} else if (mode == 20) {
			// Auto beauty divides by 180, so a progress of 90 gives 127 and 100 gives 141. The
			// merge runs only after nativeAutoRetouch has set a filter name.
			int intensity = (int) ((progress / 180.0f) * 255);
			if (currentFilterName != null) {
				NativeFunc.procMergeFilter(0, intensity);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
			}
		} else if (mode == 21) {
			beautySkinAsync(0, progress);
		} else if (mode == 22) {
			beautySkinAsync(1, progress);
		} else if (mode == 23) {
			reshapeFaceAsync(progress);
		} else if (mode == 25) {
			// The lock keeps a running heal's mask and brush size together.
			synchronized (this) {
				pixelBuffer = null;  //重置
				// Reads the editor's progress directly; a progress of 0 gives the smallest brush,
				// 15.
				brushSize = editorView.getEditor().getEtProgress() / 3 + 15;
			}
		} else if (mode == 4) {
			beautySkinAsync(2, progress);
		}
		// This redraw runs at once; the async modes redraw again when their task finishes.
		editorView.invalidate();
	}
	
	/**
	 * Static, so it is shared by every instance; nativeAutoRetouch writes it from a background
	 * thread, and a non-null value enables merging in onProgressChanged.
	 */
	private static String currentFilterName = null;
	private Matrix photoMatrixCopy = null;
	
	//当前是否允许拖拽移动
	public boolean canDrag() {
		// Returns false in every mode.
		return false;
	}
	
	public void setPhotoMatrix(Matrix mat) {
		photoMatrixCopy = new Matrix(mat);
		editorView.invalidate();
	}
	
	private PointF	downPoint = new PointF();
	private PointF	movePoint = new PointF();
	
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DOWN = 0x01;
	private static final int TOUCH_MULTI = 0x02;
	
	private int		touchState = TOUCH_NONE;

	public void onTouchEvent(MotionEvent e) {
		try {
			// ACTION_MASK strips the pointer index, so a second finger is seen as
			// ACTION_POINTER_DOWN whichever pointer it is.
			switch(e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Once a second finger lands, the state stays MULTI, so the later ACTION_UP
				// applies no edit.
				touchState = TOUCH_MULTI;
				break;
			case MotionEvent.ACTION_DOWN:
				downPoint.set(e.getX(), e.getY());
				editorView.hideHint();
				touchState = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				movePoint.set(e.getX(), e.getY());
				break;
			case MotionEvent.ACTION_UP:
				// A single-finger release in slim or heal mode applies the stroke; the state is
				// then reset so a stray UP does nothing.
				if (touchState == TOUCH_DOWN && mode == 24) {
					slimAsync(downPoint.x, downPoint.y, e.getX(), e.getY());
				} else if (touchState == TOUCH_DOWN && mode == 25) {
					healBlemishAsync(downPoint.x, downPoint.y, e.getX(), e.getY());
				}
				touchState = TOUCH_NONE;
				break;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public boolean applySlim(float x1, float y1, float x2, float y2) {
		boolean ret = true;
		try {
			Matrix inv = new Matrix(); 
			// The inverted matrix maps screen touches into bitmap pixels; with a scale of 2 and a
			// translation of (100,0), screen (300,200) maps to (100,100).
			editorView.getPhotoMatrix().invert(inv);
			float[] pts = new float[] { x1, y1, x2, y2 };
			inv.mapPoints(pts);
			NativeFunc.procImageSlim((int) pts[0], (int) pts[1], (int) pts[2], (int) pts[3], 0);
			BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
		} catch (Exception err) {
			err.printStackTrace();
			// Any failure in the mapping or the native call turns into false, which the caller
			// shows as an error toast.
			ret = false;
		}
		return ret;
	}
	
	public void slimAsync(final float x1, final float y1, final float x2, final float y2) {
		Log.d("ImageProc", "# procImageSlim...");
		
		(new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			protected Boolean doInBackground(Void... params) {
				boolean ok = true;
				try {
					ok = applySlim(x1, y1, x2, y2);
				} catch (Exception err) {
					err.printStackTrace();
					ok = false;
				}
				return ok;
			}
			
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				onResult(ok);
			}
			
			protected void onResult(boolean ok) {
				if (ok) {
					editorView.invalidate();
					editorView.getEditor().setExtraButtonState(1, true);
				} else {
					Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}
	
	/**
	 * Synchronized on the same lock as the brush-size update in onProgressChanged, so a heal never
	 * mixes an old mask with a new size.
	 */
	public synchronized boolean applyHeal(float x1, float y1, float x2, float y2) {
		boolean ret = true;
		try {
			// The mask is built lazily on the first heal after a reset and then reused for every
			// following tap.
			if (pixelBuffer == null) {
				calcHealMask();
				ByteBuffer buffer = ByteBuffer.allocate(maskBitmap.getByteCount());
				maskBitmap.copyPixelsToBuffer(buffer);
				pixelBuffer = buffer.array();
			}
			
			Matrix inv = new Matrix(); 
			editorView.getPhotoMatrix().invert(inv);
			float[] pts = new float[] { x1, y1, x2, y2 };
			inv.mapPoints(pts);
			
			// The square is centred on the release point; with a brush of 35, release (200,150)
			// gives a top-left corner of (182,132).
			NativeFunc.procImageHeal(0, 0, (int) (pts[2] - brushSize/2.0f), 
					(int) (pts[3] - brushSize/2.0f), brushSize, 0, pixelBuffer);
			BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
		} catch (Exception err) {
			err.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	public void healBlemishAsync(final float x1, final float y1, final float x2, final float y2) {
		Log.d("ImageProc", "# procHealBlemish...");

		(new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			protected Boolean doInBackground(Void... params) {
				return applyHeal(x1, y1, x2, y2);
			}
			
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				onResult(ok);
			}
			
			protected void onResult(boolean ok) {
				if (ok) {
					editorView.invalidate();
					editorView.getEditor().setExtraButtonState(2, true);
				} else {
					Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}

	public void showSlimHint(boolean withTips) {
		RectF photoRect = editorView.getPhotoRect();
		// The hint sits a quarter of the way into the photo rect; for a rect of 0,0,800,600 it
		// appears at (200,150).
		float x = photoRect.left + photoRect.width() / 4;
		float y = photoRect.top + photoRect.height() / 4; 
		editorView.showHint(x, y, R.drawable.hints_slim);
		
		if (withTips) {
			String s = AppUtil.getStringRS(R.string.beauty_tips_slim);
			Toast.makeText(editorView.context, s, Toast.LENGTH_LONG).show();
		}
	}
	
	public void reshapeFaceAsync(final int progress) {
		(new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(editorView.context);
			}
			
			protected Boolean doInBackground(Void... params) {
				// Without face bounds the reshape is skipped, but slot 2 is still read back and
				// the view redrawn.
				if (editorView.faceBounds != null)
					nativeFaceReshape(editorView.faceBounds, progress);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
				return true;
			}
			
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				AppUtil.hideLoading();
				editorView.invalidate();
			}
		}).execute();
	}
	
	// slims both sides of the face, positioned from the face bounds {left, top, right, bottom}
	public static void nativeFaceReshape(float[] faceBounds, int progress) {
		try {
			// Each anchor lies an eighth of the face width inside its side and a sixth of the face
			// height above the bottom.
			float x1 = faceBounds[0] + ((faceBounds[2] - faceBounds[0]) / 8);
			float y1 = faceBounds[3] - ((faceBounds[3] - faceBounds[1]) / 6);
			float x2 = faceBounds[2] - ((faceBounds[2] - faceBounds[0]) / 8);
			float y2 = faceBounds[3] - ((faceBounds[3] - faceBounds[1]) / 6);
			
			float retOffset = (faceBounds[2] - faceBounds[0]) / 4;
			// For a face 400 wide, retOffset is 100; a progress of 50 gives 37.5+25, which
			// truncates to 62. The range grows from 25 at 0 to 100 at 100.
			int range = (int) (retOffset * 3/4 * (progress / 100.0f) + retOffset/4);
			// The left anchor is dragged right and up, and the right anchor left and up, by the
			// same range, so both cheeks pull inward.
			NativeFunc.procImageSlim((int) x1, (int) y1, (int) x1 + range, (int) y1 - range/2, 1);
			NativeFunc.procImageSlim((int) x2, (int) y2, (int) x2 - range, (int) y2 - range/2, 2);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	private static final String[] instaFilterNames = {"Sierra", "Valencia", "Nashville", "Walden", "Nashville"};
	private static final String[] beautyFilterNames = {"Spark", "Fancy", "Elegant", "Mellow", "Dean"}; 
	
	/**
	 * Chooses which name array indexes the level; while it is false, beautyFilterNames and the
	 * texfilter_beauty1 lookup images are used.
	 */
	private static boolean useInstaFilters = false;
	
	public void autoBeautyAsync(final int level, final int progress) {
		Log.d("ImageProc", "# processAutoBeauty  level = " + level);
		
		(new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(editorView.context);
			}
			
			protected Boolean doInBackground(Void... params) {
				return nativeAutoRetouch(editorView.photoBitmap, level, progress);
			}
			
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				AppUtil.hideLoading();
				editorView.invalidate();
				if (ok) {
					editorView.onModeProcessed(20);
				} else {
					Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}
	
	public static boolean nativeAutoRetouch(Bitmap b, int level, int progress) {
		boolean ret = true;
		try {
			// The retouch result is read from slot 2, the level's beauty filter is applied, and
			// the result is stored in slot 3 before the second retouch call.
			NativeFunc.procAutoRetouch(1, 0, 0);
			BeautyEditor.nativeGetPhoto(b, 2);
			TexFilter beautyFilter = TexHelper.getBeautyFilter(level);
			TexHelper.applyFilterOnImage(beautyFilter, b);
			BeautyEditor.nativeSetPhoto(b, 3);
			
			NativeFunc.procAutoRetouch(-1, 0, 0);
			
			TexFilter colorFilter = null;

			// useInstaFilters picks the named filters of the insta set; otherwise the beauty set's
			// lookup tables are used.
			if (useInstaFilters) {
				// A level beyond the array's five entries throws, which the catch turns into false
				// and an error toast.
				currentFilterName = instaFilterNames[level];
				colorFilter = TexHelper.getTexFilter(currentFilterName);
			} else {
				currentFilterName = beautyFilterNames[level];
				colorFilter = TexHelper.getLoopkupFilter(String.format("%s/%s.png", "texfilter_beauty1", currentFilterName));
			}
	
			// The colour filter is applied on top of the beauty-filtered bitmap and stored in slot
			// 3 again, then merged at the /180 intensity and read back from slot 2.
			TexHelper.applyFilterOnImage(colorFilter, b);
			BeautyEditor.nativeSetPhoto(b, 3);
			
			int intensity = (int) ((progress / 180.0f) * 255);
			NativeFunc.procMergeFilter(0, intensity);
			BeautyEditor.nativeGetPhoto(b, 2);
		} catch (Exception err) {
			err.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	public void beautySkinAsync(final int kind, final int intensity) {
		Log.d("ImageProc", "# processBeautySkin  progress = " + intensity);
		
		(new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(editorView.context);
			}
			
			protected Integer doInBackground(Void... params) {
				// Kind 0, 1 and 2 come from modes 21, 22 and 4; each progress change starts its
				// own task and shows the loading indicator.
				NativeFunc.procBeautySkin(1, kind, intensity);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
				return 1;
			}
			
			protected void onPostExecute(Integer ret) {
				super.onPostExecute(ret);
				AppUtil.hideLoading();
				if (ret == 1) {
					editorView.invalidate();
				} else {
					Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}
	
	public void photoFilterAsync(final String filterName, final int intensity) {
		Log.d("ImageProc", "# processPhotoFilter... " + filterName);
		
		(new AsyncTask<Void, Integer, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(editorView.context);
			}
			
			protected Boolean doInBackground(Void... params) {
				TexFilter filter = null;
				// Mode 62 loads a named filter, while modes 60 and 61 load a lookup image of that
				// name from their texture folders.
				if (mode == 62)
					filter = TexHelper.getTexFilter(filterName);
				else {
					String texPath = null;
					if (mode == 60)
						texPath = String.format("%s/%s.png", "texfilter_beauty1", filterName);
					else if (mode == 61)
						texPath = String.format("%s/%s.png", "texfilter_beauty2", filterName);
					filter = TexHelper.getLoopkupFilter(texPath);
				}
				
				// When no filter can be built, the task returns false and the editor shows an
				// error toast.
				if (filter == null)
					return false;

				// Each filter starts from the unfiltered slot 1, so switching filters never stacks
				// them; the filtered copy goes to slot 3 and is merged back through slot 2.
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 1);
				TexHelper.applyFilterOnImage(filter, editorView.photoBitmap);
				BeautyEditor.nativeSetPhoto(editorView.photoBitmap, 3);
				
				int i = (int) ((intensity / 100.0f) * 255);
				NativeFunc.procMergeFilter(1, i);
				BeautyEditor.nativeGetPhoto(editorView.photoBitmap, 2);
				
				return true;
			}
			
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				AppUtil.hideLoading();
				if (ok) {
					editorView.getEditor().showMessage(filterName);
					editorView.invalidate();
				} else {
					Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}
	
}
