/*
 * Finds the consecutive-sample difference of largest magnitude, divided by a fixed 0.001 time
 * step, and returns it with its sign; an empty or one-sample list returns 0.
 */
package com.Garvorix.Shockbox.Calculatations;

import java.util.List;

public class Rotation {
private static final float FREQUENCY = 1000;
	
	public static float calulatePeakAverageRotationalAcceleration(List<Float> values)
	{
		float maxRotation = 0.0f;
		float timeDelta = 0.001f;
		float result = 0.0f;
		for(int i = 0; i < values.size() - 1;i++)
		{
			//rate of change between consecutive samples, next value - current value
			result = (values.get(i + 1) - values.get(i)) / timeDelta;
			if(Math.abs(result) > Math.abs(maxRotation))
				maxRotation = result;
		}
		
		return maxRotation;
	}

}
