package com.prinotra.android.BestieCam;

public class RegionShape {
    private float[] original = new float[0];

    public void setPoints(float[] points, int stride) { original = points.clone(); }
    public void reset() { original = new float[0]; }
    public float[] getPoints() { return original.clone(); }
    public float[] getOriginal() { return original; }
    public boolean isEmpty() { return original.length == 0; }
    public void commit() { }
    public void translate(float dx, float dy) { }
    public boolean containsPoint(float x, float y) { return false; }
    public boolean hitHandle(float x, float y) { return false; }
}
