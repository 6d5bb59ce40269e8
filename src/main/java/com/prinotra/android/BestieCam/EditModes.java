package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit modes MEditorView does itself: crop (1), rotate/flip (2), adjust (3), focus (5), splash
 * (7), whiten (8), blur (9), taller (26), stickers (40), funny face (45), frames (42, 50) and flare
 * (43). They work on the view's photoBitmap from base, the photo as the mode found it. Crop, rotate
 * and taller change the photo's size, so a kept result re-initialises the native buffers; the
 * others leave their result in native slot 2, where onEndEditor(1) keeps it.
 */
class EditModes {
	/**
	 * Drawn on screen through the photo matrix, and into photoBitmap when the edit is kept.
	 */
	private static class Sticker {
		Bitmap bitmap;
		Matrix matrix = new Matrix(); // bitmap to photo pixels
	}

	private final MEditorView view;
	private final RegionView region = new RegionView();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final List<Sticker> stickers = new ArrayList<Sticker>();
	/**
	 * Mode 0 means no mode is active. Item is the selected slider in adjust and the open category
	 * in stickers; -1 is none.
	 */
	private int mode = 0, item = -1;
	private boolean swapped = false;
	// base: the photo on entering; effect: what a brush paints (7, 8, 9); light: the flare
	private Bitmap base, effect, light;
	private final int[] adjust = new int[3]; // brightness, contrast, saturation; 50 leaves the photo
	private float bandTop, bandBottom, stretch = 1; // taller: the band in base's rows, its factor
	private final PointF last = new PointF();
	private float spacing, angle;

	EditModes(MEditorView view) {
		this.view = view;
	}

	/**
	 * These change photoBitmap's size, so a kept result re-initialises the native buffers instead
	 * of going to slot 2.
	 */
	private static boolean resizes(int mode) {
		return mode == 1 || mode == 2 || mode == 26;
	}

	void initMode(int mode, int parentIndex) {
		this.mode = mode;
		item = -1;
		swapped = false;
		stretch = 1;
		stickers.clear();
		region.reset();
		// A separate mutable copy, so drawing into photoBitmap never changes base and every redraw
		// starts from it.
		base = view.photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (mode == 1) {
			List<String> files = new ArrayList<String>();
			ResMgr.getFolderFiles("image_crop_ics", files);
			// A parentIndex outside the folder's files sets no crop frame.
			if (parentIndex >= 0 && parentIndex < files.size())
				setCropFrame(files.get(parentIndex));
		} else if (mode == 3) {
			adjust[0] = adjust[1] = adjust[2] = 50;
		} else if (mode == 5) {
			setFocusShape(parentIndex);
		} else if (mode == 7) {
			effect = base;
			// Splash shows the photo grey, and its brush paints base's colour back.
			draw(base, filter(saturation(0)));
		} else if (mode == 8 || mode == 9) {
			makeEffect(view.getEditor().getEtProgress());
		} else if (mode == 26) {
			// On a photo 1000 rows tall the band starts over rows 600 to 900.
			bandTop = base.getHeight() * 0.6f;
			bandBottom = base.getHeight() * 0.9f;
			showBand();
		}
	}

	void selectItem(BeautyEditor.EditItem e) {
		BeautyEditor editor = view.getEditor();
		if (mode == 1) {
			setCropFrame(e.path);
		} else if (mode == 2) {
			// left, right, horizontal flip, vertical flip
			Matrix m = new Matrix();
			// Index 0 rotates left and 1 rotates right; 2 mirrors horizontally and 3 vertically.
			if (e.index < 2)
				m.setRotate(e.index == 0 ? -90 : 90);
			else
				m.setScale(e.index == 2 ? -1 : 1, e.index == 2 ? 1 : -1);
			Bitmap p = view.photoBitmap;
			// Taps compound because each one works on the current photoBitmap; base keeps the
			// photo as it was on entering. The copy keeps the result mutable.
			view.photoBitmap = Bitmap.createBitmap(p, 0, 0, p.getWidth(), p.getHeight(), m, false).copy(Bitmap.Config.ARGB_8888, true);
		} else if (mode == 3 && e.index < 3) {
			item = e.index;
			// The slider shows the stored value of that adjustment.
			editor.setEtProgress(adjust[item]);
		} else if (mode == 5) {
			setFocusShape(e.index);
		} else if (mode == 7 || mode == 8 || mode == 9 || mode == 26) {
			editor.showMessage(mode == 26 ? "Move the band over the legs, then slide" : mode == 7 ? "Paint the colour back" : mode == 8 ? "Paint to whiten" : "Paint to blur");
		} else if (mode == 40 || mode == 45) {
			// a second tap on the open category only shows or hides the panel
			editor.showStickerPanel(e.index == item ? -1 : e.index);
			item = e.index;
		} else if (mode == 42 || mode == 50) {
			// Index 0 removes the overlay.
			view.overlayLayer.setOverlay(e.index == 0 ? null : ResMgr.getBitmapPath(e.path, 1), e.index == 0 ? null : e.path);
		} else if (mode == 43) {
			// Index 0 removes the flare, so drawFlare shows base alone.
			light = e.index == 0 ? null : ResMgr.getBitmapPath(e.path, 1);
			drawFlare(editor.getEtProgress());
		}
		view.invalidate();
	}

	void onProgressChanged(int progress) {
		if (mode == 3 && item >= 0) {
			adjust[item] = progress;
			// A slider value of 50 gives saturation 1, which changes nothing; 0 gives grey and 100
			// gives 2.
			ColorMatrix cm = saturation(adjust[2] / 50f);
			// contrast 0.5 to 1.5 around mid grey, brightness -127 to +128
			float c = (adjust[1] + 50) / 100f, b = 128 * (1 - c) + (adjust[0] - 50) * 2.55f;
			// postConcat applies contrast and brightness after saturation.
			cm.postConcat(new ColorMatrix(new float[] { c, 0, 0, 0, b, 0, c, 0, 0, b, 0, 0, c, 0, b, 0, 0, 0, 1, 0 }));
			// Always drawn from base, so moving a slider never compounds earlier settings.
			draw(base, filter(cm));
		} else if (mode == 5) {
			drawFocus();
		} else if (mode == 8 || mode == 9) {
			makeEffect(progress);
		} else if (mode == 26) {
			// Progress 100 gives a factor of 1.5.
			stretch = 1 + progress / 200f;
			drawTaller();
		} else if (mode == 43) {
			drawFlare(progress);
		}
		view.invalidate();
	}

	/** Focus blurs inside the region instead of outside; splash paints grey instead of colour. */
	void swap() {
		if (mode != 5 && mode != 7)
			return;
		swapped = !swapped;
		view.getEditor().setExtraButtonState(2, !swapped);
		if (mode == 5)
			drawFocus();
		else
			effect = swapped ? filtered(base, saturation(0)) : base;
		view.invalidate();
	}

	/** A sticker from the panel: over the face in Funny Face, sized to it; else centred. */
	void addDecorItem(String path) {
		// Only the sticker modes lay stickers; a path whose image does not load adds nothing.
		Bitmap bm = mode == 40 || mode == 45 ? ResMgr.getBitmapPath(path, 1) : null;
		if (bm == null)
			return;
		Sticker s = new Sticker();
		s.bitmap = bm;
		float[] face = view.faceBounds;
		// The default sticker target is a square one third of the shorter side; a 1200x900 photo
		// gives r 150 and a 300-pixel square.
		float w = base.getWidth(), h = base.getHeight(), r = Math.min(w, h) / 6;
		// faceBounds are taken in photo pixels, the same space as the sticker matrix.
		RectF to = mode == 45 && face != null ? new RectF(face[0], face[1], face[2], face[3]) : new RectF(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
		// CENTER keeps the sticker's aspect ratio inside the target.
		s.matrix.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), to, Matrix.ScaleToFit.CENTER);
		stickers.add(s);
		view.invalidate();
	}

	void onTouch(MotionEvent e) {
		if (mode == 1 || mode == 5 || mode == 26)
			regionTouch(e);
		else if (mode == 7 || mode == 8 || mode == 9)
			paintStroke(e);
		else if ((mode == 40 || mode == 45) && !stickers.isEmpty())
			stickerTouch(e);
	}

	/**
	 * The region is in view coordinates, while stickers are in photo pixels and need the photo
	 * matrix.
	 */
	void onDraw(Canvas canvas) {
		region.draw(canvas);
		if (stickers.isEmpty())
			return;
		canvas.save();
		canvas.concat(view.getPhotoMatrix());
		for (Sticker s : stickers)
			canvas.drawBitmap(s.bitmap, s.matrix, paint);
		canvas.restore();
	}

	void endEdit(boolean keep) {
		// Calling this with no mode active does nothing, so a second endEdit has no effect.
		if (mode == 0)
			return;
		if (keep && mode == 1) {
			RectF rc = new RectF();
			// The frame is mapped back to photo pixels and rounded. If it misses the photo
			// entirely, photoBitmap stays uncropped.
			photoRegion().computeBounds(rc, true);
			Rect r = new Rect();
			rc.round(r);
			if (r.intersect(0, 0, base.getWidth(), base.getHeight()))
				view.photoBitmap = Bitmap.createBitmap(base, r.left, r.top, r.width(), r.height()).copy(Bitmap.Config.ARGB_8888, true);
		} else if (keep && (mode == 42 || mode == 50) && view.overlayLayer.bitmap != null) {
			// The overlay is stretched over the whole photo, as it is on screen.
			new Canvas(view.photoBitmap).drawBitmap(view.overlayLayer.bitmap, null, new Rect(0, 0, base.getWidth(), base.getHeight()), paint);
		} else if (keep) { // the stickers, if any
			// Outside the sticker modes the list is empty and photoBitmap already holds the mode's
			// result.
			Canvas canvas = new Canvas(view.photoBitmap);
			for (Sticker s : stickers)
				canvas.drawBitmap(s.bitmap, s.matrix, paint);
		}
		// Cleared whether the edit is kept or not; a kept overlay is already drawn into the photo.
		if (mode == 42 || mode == 50)
			view.overlayLayer.setOverlay(null, null);
		if (!resizes(mode)) {
			if (keep)
				BeautyEditor.nativeSetPhoto(view.photoBitmap, 2);
		} else if (keep) {
			// The size has changed, so the native buffers start over. setPhoto fills slot 1, and
			// faces are found again because they have moved.
			BeautyEditor.nativeInitPhoto(view.photoBitmap);
			view.setPhoto(view.photoBitmap);
			view.getEditor().detectFacesAsync(view.photoBitmap);
		} else {
			// Cancelling a resizing mode restores the photo as it was on entering.
			view.photoBitmap = base;
		}
		mode = 0;
		stickers.clear();
		region.reset();
		// The next initMode makes these again.
		base = effect = light = null;
	}

	// ---- regions: the crop frame, the focus oval or band, the legs' band (view coordinates)

	private void setCropFrame(String path) {
		// For example, "03-4x3.png" becomes "4x3".
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("^\\d\\d-|\\.png$", "");
		RectF pr = view.getPhotoRect();
		String[] wh = name.split("x");
		// "WxH" is a fixed ratio; any other name is free: the photo's ratio to start, stretchable
		region.stretchEnabled = !name.matches("\\d+x\\d+");
		// "4x3" gives a ratio of 1.333.
		float ratio = region.stretchEnabled ? pr.width() / pr.height() : Float.parseFloat(wh[0]) / Float.parseFloat(wh[1]);
		// the largest frame of the ratio in the photo, at 80%
		float fw = Math.min(pr.width(), pr.height() * ratio) * 0.8f, fh = fw / ratio;
		setRegion(new RectF(pr.centerX() - fw / 2, pr.centerY() - fh / 2, pr.centerX() + fw / 2, pr.centerY() + fh / 2), 0);
	}

	private void setFocusShape(int index) {
		RectF pr = view.getPhotoRect();
		// Index 0 is a square half the shorter side wide, with shape type 1. Any other index is a
		// band across the photo a quarter of its height tall.
		float r = Math.min(pr.width(), pr.height()) / 4, hh = pr.height() / 8;
		if (index == 0)
			setRegion(new RectF(pr.centerX() - r, pr.centerY() - r, pr.centerX() + r, pr.centerY() + r), 1);
		else
			setRegion(new RectF(pr.left, pr.centerY() - hh, pr.right, pr.centerY() + hh), 0);
		drawFocus();
	}

	private void setRegion(RectF r, int type) {
		// The corners clockwise from top-left, as x, y pairs.
		region.setShape(new float[] { r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom }, 2, type);
	}

	/** The region's outline in photo pixels. */
	private Path photoRegion() {
		// The transform works on a copy, leaving the region's own path in view coordinates.
		Path p = new Path(region.getPath());
		Matrix inv = new Matrix();
		view.getPhotoMatrix().invert(inv);
		p.transform(inv);
		return p;
	}

	private void regionTouch(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			region.onDown(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			spacing = AppUtil.spacing(e);
			break;
		case MotionEvent.ACTION_MOVE:
			// Spacing is 0 until a second finger goes down and again after a lift, so a move
			// without a pinch start only drags.
			if (e.getPointerCount() > 1 && spacing > 0)
				region.onScaleRotate(AppUtil.spacing(e) / spacing, 0, new PointF((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2));
			else
				region.onMove(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Focus and the band redraw only when the finger lifts.
			region.commitTransform();
			spacing = 0;
			if (mode == 5)
				drawFocus();
			else if (mode == 26)
				moveBand();
			break;
		}
	}

	// ---- the modes' drawing into photoBitmap

	private static ColorMatrix saturation(float s) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(s);
		return cm;
	}

	private static Paint filter(ColorMatrix cm) {
		Paint p = new Paint();
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		return p;
	}

	private static Bitmap filtered(Bitmap src, ColorMatrix cm) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, 0, 0, filter(cm));
		return out;
	}

	/** Halved 1 to 6 times as amount goes up, then brought back to size. */
	private static Bitmap blurred(Bitmap src, int amount) {
		Bitmap b = src;
		// Passes are amount * 6 / 100 and at least 1: amount 50 gives 3 halvings, 100 gives 6.
		// Each side stays at least 1 pixel.
		for (int i = 0; i < Math.max(1, amount * 6 / 100); i++)
			b = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 2), Math.max(1, b.getHeight() / 2), true);
		// Filtered scaling back to full size is what blurs the image.
		return Bitmap.createScaledBitmap(b, src.getWidth(), src.getHeight(), true);
	}

	private void draw(Bitmap src, Paint p) {
		new Canvas(view.photoBitmap).drawBitmap(src, 0, 0, p);
	}

	private void drawFocus() {
		// Made anew from base at the slider's strength on each call.
		Bitmap blur = blurred(base, view.getEditor().getEtProgress());
		Canvas canvas = new Canvas(view.photoBitmap);
		// Unswapped, the photo is blurred outside the region and sharp inside it.
		canvas.drawBitmap(swapped ? base : blur, 0, 0, null);
		// The canvas is photoBitmap's, so the clip is in photo pixels.
		canvas.clipPath(photoRegion());
		canvas.drawBitmap(swapped ? blur : base, 0, 0, null);
	}

	private void makeEffect(int progress) {
		// Progress 100 gives a of 0.5, so black becomes 127.5.
		float a = progress / 200f; // whiten: up to half way to white
		effect = mode == 9 ? blurred(base, progress)
				: filtered(base, new ColorMatrix(new float[] { 1 - a, 0, 0, 0, 255 * a, 0, 1 - a, 0, 0, 255 * a, 0, 0, 1 - a, 0, 255 * a, 0, 0, 0, 1, 0 }));
	}

	/** A finger stroke paints effect into the photo; splash's brush is sized by the slider. */
	private void paintStroke(MotionEvent e) {
		int action = e.getActionMasked();
		// Only down and move paint; every other action is ignored.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
			return;
		Matrix inv = new Matrix();
		view.getPhotoMatrix().invert(inv);
		float[] pt = { e.getX(), e.getY() };
		// From view coordinates to photo pixels.
		inv.mapPoints(pt);
		// A new stroke starts at the touch point rather than at the previous stroke's end.
		if (action == MotionEvent.ACTION_DOWN)
			last.set(pt[0], pt[1]);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// effect is base's size, so each of its pixels lands where it came from.
		p.setShader(new BitmapShader(effect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The width is given in view pixels and converted to photo pixels. Splash uses 10 + 0.6
		// per slider step, so 100 gives 70.
		p.setStrokeWidth(inv.mapRadius(mode == 7 ? 10 + view.getEditor().getEtProgress() * 0.6f : 40));
		p.setStrokeCap(Paint.Cap.ROUND);
		Canvas canvas = new Canvas(view.photoBitmap);
		// The dot paints a touch that does not move.
		canvas.drawCircle(pt[0], pt[1], p.getStrokeWidth() / 2, p);
		canvas.drawLine(last.x, last.y, pt[0], pt[1], p);
		last.set(pt[0], pt[1]);
	}

	private void drawTaller() {
		int w = base.getWidth(), h = base.getHeight(), t = Math.round(bandTop), b = Math.round(bandBottom);
		// With h 1000, a band of 600 to 900 and stretch 1.5: nb is 1050 and nh is 1150.
		int nb = t + Math.round((b - t) * stretch), nh = h + nb - b;
		Bitmap out = Bitmap.createBitmap(w, nh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(base, new Rect(0, 0, w, t), new Rect(0, 0, w, t), paint);
		// Only the band is stretched; the rows below move down by nb - b.
		canvas.drawBitmap(base, new Rect(0, t, w, b), new Rect(0, t, w, nb), paint);
		canvas.drawBitmap(base, new Rect(0, b, w, h), new Rect(0, nb, w, nh), paint);
		// photoBitmap changes size, and with it the photo matrix, so the band is placed again.
		view.photoBitmap = out;
		showBand();
	}

	/** The band as it shows in the stretched photo. */
	private void showBand() {
		// The band's rows in the stretched photo, mapped to view coordinates.
		RectF r = new RectF(0, bandTop, base.getWidth(), bandTop + (bandBottom - bandTop) * stretch);
		view.getPhotoMatrix().mapRect(r);
		setRegion(r, 0);
	}

	/** Takes the moved band back to base's rows, then stretches again. */
	private void moveBand() {
		RectF r = new RectF();
		photoRegion().computeBounds(r, true);
		// the row its top is on in base, its height unstretched
		float end = bandTop + (bandBottom - bandTop) * stretch, t = r.top;
		// Above the band the row stays; inside the stretched band it is unstretched; below it the
		// added rows are taken off. With a band of 600 to 900 and stretch 1.5, 900 becomes 800 and
		// 1100 becomes 950.
		t = t <= bandTop ? t : t <= end ? bandTop + (t - bandTop) / stretch : t - (end - bandBottom);
		// Keeps at least 2 rows of base for the band.
		bandTop = Math.max(0, Math.min(t, base.getHeight() - 2));
		// The band is unstretched to at least 2 rows and ends within base.
		bandBottom = Math.min(bandTop + Math.max(2, r.height() / stretch), base.getHeight());
		drawTaller();
	}

	private void drawFlare(int progress) {
		// base is redrawn first, so a new light or alpha replaces the last one instead of adding
		// to it.
		draw(base, null);
		if (light == null)
			return;
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		// SCREEN only lightens the photo.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		// Progress 100 gives alpha 255; progress 50 gives 127.
		p.setAlpha(progress * 255 / 100);
		new Canvas(view.photoBitmap).drawBitmap(light, null, new Rect(0, 0, base.getWidth(), base.getHeight()), p);
	}

	/** The last sticker laid follows a drag; two fingers scale and turn it about its centre. */
	private void stickerTouch(MotionEvent e) {
		// Only the newest sticker moves.
		Sticker st = stickers.get(stickers.size() - 1);
		Matrix m = st.matrix;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			spacing = AppUtil.spacing(e);
			angle = AppUtil.rotation(e);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays becomes the drag reference, so the sticker does not jump.
			int stay = e.getActionIndex() == 0 ? 1 : 0;
			last.set(e.getX(stay), e.getY(stay));
			spacing = 0;
			// Returning skips the last.set below, which would read pointer 0.
			return;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1 && spacing > 0) {
				// The sticker's centre in photo pixels.
				float[] c = { st.bitmap.getWidth() / 2f, st.bitmap.getHeight() / 2f };
				m.mapPoints(c);
				m.postScale(AppUtil.spacing(e) / spacing, AppUtil.spacing(e) / spacing, c[0], c[1]);
				m.postRotate(AppUtil.rotation(e) - angle, c[0], c[1]);
				// Spacing and angle are updated, so each move applies only the change since the
				// previous one.
				spacing = AppUtil.spacing(e);
				angle = AppUtil.rotation(e);
			} else {
				// s is view pixels per photo pixel.
				float s = view.getPhotoMatrix().mapRadius(1);
				m.postTranslate((e.getX() - last.x) / s, (e.getY() - last.y) / s);
			}
			break;
		}
		// ACTION_DOWN reaches here too and sets the drag start.
		last.set(e.getX(), e.getY());
	}
}
