/*
 * Static helpers return random numbers in a range beside shared grid dimensions.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Rect;

public class Explosion 
{
	public static int gridWidth = 40;
	public static int gridHeight = 40;
	private Rect bounds;

	public static int rndInt(int min, int max)
	{
		// Both ends inclusive: rndInt(1, 3) yields 1, 2 or 3.
		return min + (int) (Math.random() * (max - min + 1));
	}
	
	public static double rndDbl(double min, double max)
	{
		return (max-min) * Math.random() + min;
	}

	class Particle
	{
		private int lifetime;
	}
}
