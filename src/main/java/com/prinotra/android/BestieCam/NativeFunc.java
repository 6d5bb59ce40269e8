package com.prinotra.android.BestieCam;

/**
 * JNI bridge to libBestieCam (src/main/jni/BestieCam.cpp), loaded by AppMain.
 * Photos live natively in four ARGB slots: 0 the loaded photo, 1 the photo when the
 * current edit mode started, 2 the working result, 3 a second layer (filter or undo).
 */
public class NativeFunc {
	public static native void setCacheFolder(String folder);
	public static native void exit();

	public static native void init(int width, int height);
	/**
	 * Row-by-row transfers for one slot; init gives the slots their width and height.
	 */
	public static native void setRowPixels(int slot, int row, int[] pixels);
	public static native void getRowPixels(int slot, int row, int[] pixels);

	public static native void onStartEditor(int mode);
	/**
	 * keep 1 keeps the working result, which EditModes relies on.
	 */
	public static native void onEndEditor(int keep);

	/** Writes left, top, right, bottom of each face found in slot 0; returns the count. */
	public static native int facialDetect(float[] points, int maxFaces);

	public static native void procBeautySkin(int srcSlot, int kind, int intensity);
	public static native void procMergeFilter(int baseSlot, int intensity);
	public static native void procAutoRetouch(int step, int arg1, int arg2);
	public static native void procImageSlim(int x1, int y1, int x2, int y2, int side);
	public static native void procImageHeal(int arg1, int arg2, int x, int y, int size, int arg3, byte[] mask);
}
