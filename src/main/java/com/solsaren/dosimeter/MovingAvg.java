/*
 * Averages the last size values given to calculate, keeping a running sum rather than re-adding
 * the window.
 */
package com.solsaren.dosimeter;

import java.util.LinkedList;

public class MovingAvg
{
	private LinkedList<Float> window = new LinkedList<Float>();
	private int size;
	private float sum = 0;

	public MovingAvg(int size)
	{
		this.size = size;
	}
	
	public float calculate(float num)
	{
		sum += num;
		window.push(num);
		
		if(window.size() > size)
		{
			sum -= window.getLast();
			window.removeLast();
		}
		
		// Before the window fills, only values so far count: 2 then 4 gives 3.
		return sum / window.size();
	}
	
	public void reset()
	{
		window.clear();
		sum = 0;
	}
}
