/*
 * Distance between two points; both x values come first, so (0,3,0,4) gives 5.
 */
package com.zennonex.common.utils;

public class MathUtil
{
	public static float getDistance(float x0, float x1, float y0, float y1)
	{
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}
}
