package com.Garvorix.Shockbox.Calculatations;

import java.util.ArrayList;
import java.util.List;

/**
 * Head Injury Criterion (HIC)
 *
 * HIC = { [(t2-t1)·-1· (t2-t1)]∫a(t)dt }2.5, maximized over t1 and t2,
 * where a(t) is the resultant acceleration in multiples of g.
 * Evaluated here over a window of 15 samples around the peak.
 */

public class HIC {
	
	private static final int FREQUENCY = 1000;
	
	/**
	 * Values are sampled at 1000 Hz and the list must have at least 15 entries, or subList throws.
	 */
	public static float CalculateHIC15(List<Float> values)
	{
		float HICmax = 0;
		float HIC1 = 0;
		float peak = 0;
		int peakIndex = 0;
		float check;
		int HIC15Samples = 15; //number of samples used in the HIC15
		int start;
		List<Float> integral = new ArrayList<Float>();
		List<Float> hicValues;
		
		//find peak to start from
		for(int i = 0; i < values.size(); i++)
		{
			check = Math.abs(values.get(i).floatValue());
			if(check > peak)
			{
				peak = check;
				peakIndex = i;
			}
		}
		
		//estimate peak starting time based on peak index
		if(peakIndex < (HIC15Samples /2))
		{
			start = 0;
		}
		else if((peakIndex + HIC15Samples) >= values.size())
		{
			start = values.size() - HIC15Samples;
		}
		else
		{
			start = peakIndex - (HIC15Samples/2);
		}
		
		//grab sublist
		hicValues = values.subList(start, (start + (HIC15Samples)));
		//using trapezoidal rule to find integral of the normalized acceleration curve
		integral.add((float)0.0); // this sets the first item to zero becuase there is no line between 0 and t1 for the trapezoid calc
		for(int i = 1; i < hicValues.size(); i++)
		{
			// Each step adds the trapezoid area of absolute values with a 1-sample width; the
			// conversion to seconds is applied later through FREQUENCY.
			integral.add(integral.get(i - 1) + (Math.abs(hicValues.get(i)) + Math.abs(hicValues.get(i - 1))) / 2);  //new current value + (current reading + last reading)/2
		}
		for(int i = 0; i < hicValues.size(); i++)
		{
			for(int j = i + 1; j < hicValues.size(); j++)
			{
				if(j != i)
				{
					//average acceleration between t1 and t2: difference of the integral divided by (t2-t1)
					//HIC = { [(t2-t1)·-1· (t2-t1)]∫a(t)dt }2.5, maximized over t1 and t2,
					
					
					HIC1 =  ((integral.get(j).floatValue() - integral.get(i).floatValue()) / (j-i));
									
					// Any non-positive average gives 0, which also avoids raising a negative
					// number to 2.5 and getting NaN.
					if(HIC1 > 0)
					{
						HIC1 = (float) Math.pow(HIC1, 2.5); // only positive averages are raised to the power
					}
					else
					{
						HIC1 = 0;
					}
					// Multiplies by the interval length in seconds: (j-i)/1000, so 14 samples is
					// 0.014 s.
					HIC1 = (HIC1*(j-i))/FREQUENCY;
					if(HIC1 > HICmax)
					{
						HICmax = HIC1;
					}
				}
			}
		}
		
		return HICmax;
	}

}
