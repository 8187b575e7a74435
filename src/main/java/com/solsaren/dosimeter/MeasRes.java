/*
 * Holds one reading as cpm, urh and usvh values.
 */
package com.solsaren.dosimeter;

public class MeasRes 
{
	public float urh;
	public int cpm;
	public float usvh;
	public MeasRes(int cpm, float urh, float usvh) 
	{
		this.urh = urh;
		this.cpm = cpm;
		this.usvh = usvh;
	}
	public MeasRes(float urh) 
	{
		this.urh = urh;
		// 250 urh gives 2.5 usvh; cpm stays 0.
		this.usvh = urh / 100;
	}
}
