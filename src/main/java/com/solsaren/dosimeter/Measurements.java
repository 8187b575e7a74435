/*
 * Mutable, publicly shared record of one measurement: count sum, elapsed time as hours, minutes
 * and seconds, cpm, sigma, urh, usvh, work mode and two flags; copy overwrites an existing record
 * in place while the copy constructor builds a new one.
 */
package com.solsaren.dosimeter;

public class Measurements {

	public int sum = 0;
	public int timeh = 0; 
	public int timem = 0; 
	public int times = 0; 	
	public float sigma = 0;
	public float urh = 0;
	public float usvh = 0;
	public boolean measure_complete;
	public boolean LOW_POWER = false;
	public int cpm = 0;
	public Dosimeter.WorkMode mode;
	
	public Measurements(){}
	
	/**
	 * measure_complete is not taken here and stays false.
	 */
	public Measurements(
			int sum,
			int timeh,
			int timem,
			int times,
			int cpm,
			float sigma,
			float urh,
			float usvh,
			Dosimeter.WorkMode mode,
			boolean LOW_POWER)
	{
		this.sum = sum;
		this.timeh = timeh; 
		this.timem = timem; 
		this.times = times; 
		this.cpm = cpm;
		this.sigma = sigma;
		this.urh = urh;
		this.usvh = usvh;
		this.mode = mode;
		this.LOW_POWER = LOW_POWER;
	}
	
	public Measurements(Measurements meas)
	{
		sum = meas.sum;
		timeh = meas.timeh;
		timem = meas.timem;
		times = meas.times;
		cpm = meas.cpm;
		sigma = meas.sigma;
		urh = meas.urh;
		usvh = meas.usvh;
		mode = meas.mode;
		LOW_POWER = meas.LOW_POWER;
		measure_complete = meas.measure_complete;
	}
	/**
	 * Unlike the no-argument constructor, which leaves mode null, this sets mode to MEASURE and
	 * sigma to -1.
	 */
	public static Measurements createEmpty()
	{
		return new Measurements(0, 0, 0, 0, 0, -1, 0, 0, Dosimeter.WorkMode.MEASURE, false);
	}
	
	public void copy(Measurements meas)
	{
		sum = meas.sum;
		timeh = meas.timeh;
		timem = meas.timem;
		times = meas.times;
		cpm = meas.cpm;
		sigma = meas.sigma;
		urh = meas.urh;
		usvh = meas.usvh;
		mode = meas.mode;
		LOW_POWER = meas.LOW_POWER;
		measure_complete = meas.measure_complete;
	}
}
