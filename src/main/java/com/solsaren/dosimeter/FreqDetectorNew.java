/*
 * Estimates the frequency of a 16-bit audio block by low-pass filtering its last 5510 samples with
 * a 4th-order IIR filter, keeping every 25th output, and averaging the spacing of upward zero
 * crossings. The constructor designs the filter and allocates the arrays. detect then runs
 * conversion, filtering, decimation, a power check and crossing measurement in that order, each
 * step filling an instance array the next one reads. A decimated mean square below 0.0001 returns
 * 0.
 */
package com.solsaren.dosimeter;

import android.util.Log;

import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignExstrom;

public class FreqDetectorNew {
	public static final int min_sample_count_in_shorts = 5510;
private static final int periods = 5;
private static final int min_freq = 40;
private static final int max_freq = 100;
private static final int M = 25; 	// decimating filter coefficient
	private final float t50_hz_thresh = 0.0001f;
	private final int new_fs = 44100 / M; // new sampling frequency after decimation
	private float [] input_samples;
	private float [] filtered_samples;
	private float [] decim_samples;
	private IirFilter iirFilter; 
	private int convert_offset=0;
	private float last_power;
	public int proc_samplecount;

	
	public FreqDetectorNew(int buffsize_in_shorts) {
		
		// Cutoff as a fraction of the 44100 Hz input rate: 100/44100 ≈ 0.00227.
		float fcutoff = 100F / 44100F;
	       // filter order
        int order = 4;
        // passband ripple in dB
        double ripple_db = 0.0;
        // design the lowpass filter
        IirFilterCoefficients iirCoeff = IirFilterDesignExstrom.design(FilterPassType.lowpass, order, fcutoff, ripple_db);
        // The filter is built once and reused, so its internal history carries from one block into
        // the next.
        iirFilter = new IirFilter(iirCoeff);
		
		if( buffsize_in_shorts < FreqDetectorNew.min_sample_count_in_shorts ) {
			Log.e("FreqDetector","sample count < min_sample_count_in_shorts !");
			throw new RuntimeException();
		}

		proc_samplecount = FreqDetectorNew.min_sample_count_in_shorts;
		
	    if (buffsize_in_shorts == proc_samplecount) {
	        convert_offset = 0;
	        
	    } else {
	        //Get last part
	        convert_offset = buffsize_in_shorts - proc_samplecount;
	    
	    }
	    
	    input_samples = new float[proc_samplecount];
	    filtered_samples = new float[proc_samplecount];
	    // 221 slots for samples 0, 25, ..., 5500 of the filtered block.
	    decim_samples = new float [proc_samplecount / M + 1];
	    
	  
	    Log.i("FreqDetector","proc_samplecount = " + Integer.toString(proc_samplecount) + " buffsize_in_shorts =  " + Integer.toString(buffsize_in_shorts));
	    
	}

  
	private float detectF(short[] samples) {
		shorttofloat(samples);
		iirFilt(input_samples);
		decim(filtered_samples);
		  
		  return power(decim_samples) < t50_hz_thresh ? 0F : measureFreq(decim_samples);
		
	}
	public float getPower() 
    {
    	return last_power;
    }

	
	/**
	 * samples.length must equal the constructor's buffer size. The power check runs on the 221
	 * decimated values, so getPower reports their mean square.
	 */
	public float detect(short[] samples) 
	{
		shorttofloat(samples);
		iirFilt(input_samples);
		decim(filtered_samples);
		  
		  return power(decim_samples) < t50_hz_thresh ? 0F : measureFreq(decim_samples);
	
	}
	
	/**
	 * Writes into filtered_samples, so in must hold no more than 5510 values.
	 */
	public void iirFilt(float[] in)
	{
		for(int i = 0; i!= in.length; i++) {
			filtered_samples[i] = (float) iirFilter.step(in[i]);
		}
	}

	private float power(float[] samples) {
	    float power = 0;
	    for(int i = 0; i!= samples.length; i++) {
	      power += samples[i] * samples[i];
	    }
	    power /= samples.length;
	    last_power = power;
	    return power;
	  }


	/**
	 * Returns the instance's own array, which the next call overwrites.
	 */
	public float[] decim(float[] samples) {
		  
		  int cnt = 0;
		  for(int i = 0; i < proc_samplecount; i+= M) {
			  decim_samples[cnt++] = samples[i];
		  }
		  return decim_samples;
	}

	// estimates the frequency from the mean distance between upward zero crossings
	public int measureFreq(float[] samples)
	{
		float period_last = 0;
		float period;
		float new_freq;
		float period_dec;
		float avg_period = 0;
		int pcnt = 0;
		// The gaps are summed from the first upward crossing on, so they span first to last.
		for(int i = 0; i!= samples.length-1; i++) {
			// A crossing counts only when one sample is strictly negative and the next strictly
			// positive, so a sample of exactly 0 between them hides it.
			if(samples[i] < 0 && samples[i+1] > 0) {
				// period_last starts at 0, so the first gap is measured from index 0; the pcnt > 0
				// test below discards it.
				period = i - period_last;
				period_last = i;
				if(pcnt > 0) avg_period+=period;
				pcnt++;
			}
		}
		// Fewer than two crossings give no gap to measure.
		if(pcnt < 2) return 0;
		
		// For example, crossings at 10, 45, 80 and 115 give gaps summing to 105 over 3 intervals,
		// an average of 35.
		avg_period /= pcnt - 1;
		new_freq = new_fs;
		period_dec = avg_period * (1/new_freq);
	 
		// 1/(35/1764) = 50.4, and the cast truncates it to 50.
		return (int) (1/period_dec);
		
	}
	

	private void shorttofloat(short[] samples)
	  {
		int cnt = 0;
	    for(int i = convert_offset ; i!= samples.length; i++) {
	    	input_samples[cnt++] = samples[i] / 32768F;
	    }
	  
	  }
	


	  
	  }
