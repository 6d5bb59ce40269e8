package com.prinotra.android.BestieCam;

/**
 * The points of a RegionView's outline, x and y every stride floats. The original is what moves
 * are committed to (callers may map it in place, then commit); the working copy is what the shape
 * is hit-tested with and what getPoints hands out copies of.
 */
public class RegionShape {
	// How far outside its outline a finger still grabs the shape, in the points' units (view pixels)
	private static final float HANDLE_SLOP = 40f;

	private float[] original = new float[0];
	private float[] working = new float[0];
	/**
	 * At least 2: x is at i and y at i + 1, and any further floats of a point are skipped.
	 */
	private int stride = 2;

	public void setPoints(float[] points, int stride) {
		this.stride = Math.max(2, stride);
		// A copy, so the caller's array is not shared.
		original = points.clone();
		commit();
	}

	public void reset() {
		original = new float[0];
		commit();
	}

	/** A copy of the committed points, free to be mapped. */
	public float[] getPoints() {
		return working.clone();
	}

	public float[] getOriginal() {
		// The live array: callers may map it in place, then commit.
		return original;
	}

	public boolean isEmpty() {
		// Fewer than two floats means no point at all.
		return original.length < 2;
	}

	/** Takes what was done to the original as the shape. */
	public void commit() {
		working = original.clone();
	}

	public void translate(float dx, float dy) {
		// The loop moves the original, then commits it.
		for (int i = 0; i + 1 < original.length; i += stride) {
			original[i] += dx;
			original[i + 1] += dy;
		}
		commit();
	}

	/** Inside the outline (even-odd rule). */
	public boolean containsPoint(float x, float y) {
		boolean in = false;
		// Trailing floats that fill no whole stride are ignored. j starts at the last point, so
		// the closing edge is tested; an empty shape gives n 0 and false.
		int n = working.length - working.length % stride;
		for (int i = 0, j = n - stride; i < n; j = i, i += stride) {
			float xi = working[i], yi = working[i + 1], xj = working[j], yj = working[j + 1];
			// Horizontal edges fail the first test, so the division never has yj equal to yi.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	/** On the shape or near enough to its outline to grab it. */
	public boolean hitHandle(float x, float y) {
		if (isEmpty())
			return false;
		// The test is against the points' bounding box grown by HANDLE_SLOP on each side, not the
		// outline itself.
		float l = working[0], t = working[1], r = l, b = t;
		for (int i = stride; i + 1 < working.length; i += stride) {
			l = Math.min(l, working[i]);
			r = Math.max(r, working[i]);
			t = Math.min(t, working[i + 1]);
			b = Math.max(b, working[i + 1]);
		}
		return x >= l - HANDLE_SLOP && x <= r + HANDLE_SLOP && y >= t - HANDLE_SLOP && y <= b + HANDLE_SLOP;
	}
}
