/*
 * Estimates the dominant frequency of a block of 16-bit audio. It smooths the block with a 129-tap
 * FIR filter, rejects it if its mean-square power is too low, keeps every 25th sample, and reads
 * the lag of the strongest autocorrelation peak. The constructor fixes the analysed block as the
 * last 5510 input samples and allocates every working array once. Each detect call then runs
 * conversion, filtering, power check, decimation, autocorrelation and peak search in that order,
 * each stage filling an instance array that the next stage reads. Results are 1764 divided by a
 * lag, with 0 meaning too quiet or no clear peak, so one instance must not process two blocks at
 * the same time.
 */
package com.solsaren.dosimeter;

import android.util.Log;

public class FreqDetector {
	/**
	 * Length of the block actually analysed: 5510 samples at 44100 Hz is about 125 ms, and
	 * decimating by 25 leaves 221 values.
	 */
	public static final int min_sample_count_in_shorts = 5510;
private static final int periods = 5;
private static final int min_freq = 40;
private static final int max_freq = 100;
private static final int M = 25; 	// decimating filter coefficient
	/**
	 * Minimum mean-square level of the filtered block; below it detect returns 0. A sine of
	 * amplitude 0.01 has mean square 0.00005 and is rejected.
	 */
	private final float t50_hz_thresh = 0.0001f;
	/**
	 * 44100 / 25 = 1764, which calc divides by an autocorrelation lag to get hertz.
	 */
	private final int new_fs = 44100 / M; // new sampling frequency after decimation
	private float [] input_samples;
	private float [] filtered_samples;
	private float [] decim_samples;
	private float [] acf_samples;
	/**
	 * calc reads ACF indices up to 60, so this must stay at least 61; with 221 decimated values
	 * the clamp below does not change it.
	 */
	private int lags = 61;	// how much lags to calculate in ACF	
	/**
	 * Index in the caller's buffer where the analysed tail starts, equal to the buffer size minus
	 * 5510.
	 */
	private int convert_offset=0;
	/**
	 * Mean square of the most recent filtered block, stored whether or not it passed the
	 * threshold.
	 */
	private float last_power;
	/**
	 * Always 5510 after construction; it sizes every working array and bounds decim.
	 */
	public int proc_samplecount;

	
	public FreqDetector(int buffsize_in_shorts) {
		
		// Shorter buffers are refused with an unchecked exception, because the analysis always
		// needs 5510 samples.
		if( buffsize_in_shorts < FreqDetector.min_sample_count_in_shorts ) {
			Log.e("FreqDetector","sample count < min_sample_count_in_shorts !");
			throw new RuntimeException();
		}

		proc_samplecount = FreqDetector.min_sample_count_in_shorts;
		
	    // A 8192-sample buffer, for example, gives convert_offset 2682, so only its last 5510
	    // samples are used.
	    if (buffsize_in_shorts == proc_samplecount) {
	        convert_offset = 0;
	        
	    } else {
	        //Get last part
	        convert_offset = buffsize_in_shorts - proc_samplecount;
	    
	    }
	    
	    input_samples = new float[proc_samplecount];
	    filtered_samples = new float[proc_samplecount];
	    // 5510/25 + 1 = 221 slots, matching the 221 indices decim writes (0, 25, ..., 5500).
	    decim_samples = new float [proc_samplecount / M + 1];
	    if(lags > decim_samples.length) lags = decim_samples.length - 1;
	    acf_samples = new float[lags];
	  
	    Log.i("FreqDetector","proc_samplecount = " + Integer.toString(proc_samplecount) + " buffsize_in_shorts =  " + Integer.toString(buffsize_in_shorts));
	    
	}

	
	  /**
	   * samples.length must equal the buffer size given to the constructor, because conversion
	   * copies from convert_offset to the end into a 5510-long array. thresh is the normalised
	   * autocorrelation value a peak must exceed; the result is 0 when the block is too quiet or
	   * no peak qualifies.
	   */
	  public int detect(short[] samples,float thresh) {

		  shorttofloat(samples);
		  firf(input_samples,fir_coeffs);
		  // The power test comes before decimation so that a quiet block skips the
		  // autocorrelation, which costs about 61 × 221 multiplications.
		  if(power(filtered_samples) < t50_hz_thresh) return 0;
		  	decim(filtered_samples);
			acf(decim_samples,lags);
			return calc(acf_samples,thresh);
	    }
     
	  /**
	   * Same pipeline for samples already in float form; they are copied without scaling, so the
	   * 0.0001 power limit applies to them as given.
	   */
	  public int detectF(float[] samples,float thresh) {

		  int cnt = 0;
		  for(int i = convert_offset ; i!= samples.length; i++) {
			    input_samples[cnt++] = samples[i];
			  }
		  firf(input_samples,fir_coeffs);
		  if(power(filtered_samples) < t50_hz_thresh) return 0;
			decim(filtered_samples);
			acf(decim_samples,lags);
			return calc(acf_samples,thresh);


	    }
	 
	 /**
	  * Runs the pipeline, logs calc's result at threshold 0.5, and returns the instance's own ACF
	  * array, which the next call overwrites. Returns null when the block is too quiet.
	  */
	 public float[] test(short[] samples) {

		  shorttofloat(samples);
			firf(input_samples,fir_coeffs);
			if(power(filtered_samples) < t50_hz_thresh) return null;
			decim(filtered_samples);
			acf(decim_samples,lags);
			

			Log.i("FREQ = ",Integer.toString(calc(acf_samples,0.5F)));
			
			
			return acf_samples;
	    }

 
	/**
	 * Mean of squared values; a full-scale ±1 square wave gives 1.0. The result is also stored in
	 * last_power as a side effect.
	 */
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
	 * Computes r[i] = sum of x[j]·x[j−i] for lags 0 to lags−1, with terms where j − i < 0 counted
	 * as zero. Results always go to acf_samples, whatever array is passed in, so lags must not
	 * exceed its length.
	 */
	private void acf(float[] samples, int lags) {

		float norm = 0;
		
		 for(int i = 0; i!= lags; i++) {
			 float sum = 0;
			 for(int j = 0; j!=samples.length; j++) {
				 int ofs = j - i;		
				 float xx = ofs < 0 ? 0 : samples[ofs];
				 sum+= samples[j] * xx;
			 }
			 // normalize by the zero-lag value
			 if(i < 1) norm = sum;
			 else sum /= norm;
			 // Slot 0 keeps the raw energy, and later slots hold r[i]/r[0]. A block repeating
			 // every 35 samples out of 221 scores about (221−35)/221 ≈ 0.84 at lag 35.
			 acf_samples[i] = sum;
		 }

	}

	
	  /**
	   * Direct-form convolution. The input is placed after h.length zeros in a scratch array, so
	   * output m = sum of h[k]·input[m−k], with samples before the block taken as zero. Exactly
	   * input.length outputs are written to filtered_samples, which must be at least that long. No
	   * history carries between calls.
	   */
	  public void firf(float[] input , float[] h)
		{
			int outcnt = 0;
			float [] x = new float [input.length + h.length];
			System.arraycopy(input, 0, x, h.length, input.length);
			int n = h.length;
			while(n != x.length)
			{
				float temp  = 0;
				for(int k = 0; k != h.length; k++)
				{
					temp += h[k] * x[n - k];
				}
				filtered_samples[outcnt++] = temp;
				n++;	
			}
		}
	  
	  /**
	   * Keeps samples 0, 25, ..., 5500, the 221 values that fill decim_samples; it takes samples
	   * without averaging and relies on the preceding FIR smoothing.
	   */
	  private void decim(float[] samples) {
		  
		  int cnt = 0;
		  for(int i = 0; i < proc_samplecount; i+= M) {
			  decim_samples[cnt++] = samples[i];
		  }
	}


	/**
	 * Scans normalised ACF lags 17 to 60 (1764/100 up to 17 + 1764/40) for the first value above
	 * thresh. From there it follows the peak, tracking the highest value, until the ACF is both
	 * falling and negative. Lag 35 gives 50 and lag 29 gives 60. The result is 0 if nothing passes
	 * thresh or the peak does not end by lag 60.
	 */
	private int calc(float[] samples,float thresh) {

		float maxx = thresh;
		int maxx_time=0;
		int local_max_ind=0;
		
		//to look for local maxima we need to pass minimal threshold of current task first
		int offs = new_fs / max_freq;
		int end_offs = offs + new_fs / min_freq;
		int i = offs;
		for(i = offs; i!=end_offs; i++) {
			if(samples[i] > thresh) {	
				local_max_ind = i;
				break;
			}
				
		}
		// The search starts at lag 17, so index 0 can only mean that nothing passed thresh.
		if(local_max_ind == 0) return 0;
		
		//now look for maximum
		boolean peak_ended = false;
		for(i = local_max_ind; i!= end_offs; i++) {
			if(samples[i] > maxx)  {
				maxx = samples[i];
				maxx_time = i;
			}
			// samples[i-1] is in range because i is at least 17. Requiring a negative value means
			// the peak counts as finished only after the ACF swings below zero.
			if(samples[i] - samples[i-1] < 0 && samples[i] < 0) {
				peak_ended = true;
				break;
			}	  						
		}

		// Integer division truncates: 1764/35 = 50.4 becomes 50.
		return (peak_ended && maxx_time > 0) ? new_fs / maxx_time : 0;

	}


	/**
	 * Copies the last 5510 shorts, from convert_offset onward, scaling by 1/32768 so that −32768
	 * becomes −1.0 and 32767 just under 1.0.
	 */
	private void shorttofloat(short[] samples)
	  {
		int cnt = 0;
	    for(int i = convert_offset ; i!= samples.length; i++) {
	    	input_samples[cnt++] = samples[i] / 32768F;
	    }
	  
	  }
	
    public static int getMin_sample_count_in_shorts() {
        return min_sample_count_in_shorts;
      }
    
    /**
     * Returns 0 until the first detect, detectF or test call; after that it holds the mean square
     * of the last filtered block.
     */
    public float getPower()
    {
    	return last_power;
    }

	/**
	 * 129 positive taps, symmetric about the 65th. firf applies them as a weighted moving average
	 * before decimation.
	 */
	private final float[] fir_coeffs = {
		(float)0.001025,
		(float)0.001036799999999999,
		(float)0.001062900000000001,
		(float)0.001103500000000001,
		(float)0.001158600000000001,
		(float)0.001228300000000001,
		(float)0.001312600000000001,
		(float)0.001411500000000001,
		(float)0.001524900000000002,
		(float)0.001652600000000001,
		(float)0.001794600000000001,
		(float)0.001950700000000001,
		(float)0.002120500000000002,
		(float)0.002303800000000002,
		(float)0.002500300000000002,
		(float)0.002709600000000002,
		(float)0.002931300000000003,
		(float)0.003165000000000003,
		(float)0.003410200000000003,
		(float)0.003666400000000003,
		(float)0.003933000000000003,
		(float)0.004209500000000003,
		(float)0.004495200000000004,
		(float)0.004789500000000003,
		(float)0.005091700000000003,
		(float)0.005401100000000003,
		(float)0.005717000000000003,
		(float)0.006038700000000003,
		(float)0.006365300000000004,
		(float)0.006696100000000004,
		(float)0.007030400000000004,
		(float)0.007367100000000004,
		(float)0.007705700000000005,
		(float)0.008045100000000005,
		(float)0.008384700000000005,
		(float)0.008723400000000005,
		(float)0.009060500000000006,
		(float)0.009395100000000007,
		(float)0.009726300000000006,
		(float)0.01005300000000001,
		(float)0.01037500000000001,
		(float)0.01069200000000001,
		(float)0.01100100000000001,
		(float)0.01130300000000001,
		(float)0.01159700000000001,
		(float)0.01188200000000001,
		(float)0.01215700000000001,
		(float)0.01242200000000001,
		(float)0.01267500000000001,
		(float)0.01291700000000001,
		(float)0.01314600000000001,
		(float)0.01336200000000001,
		(float)0.01356500000000001,
		(float)0.01375300000000001,
		(float)0.01392700000000001,
		(float)0.01408500000000001,
		(float)0.01422800000000001,
		(float)0.01435500000000001,
		(float)0.01446600000000001,
		(float)0.01456000000000001,
		(float)0.01463800000000001,
		(float)0.01469800000000001,
		(float)0.01474200000000001,
		(float)0.01476800000000001,
		(float)0.01477600000000001,
		(float)0.01476800000000001,
		(float)0.01474200000000001,
		(float)0.01469800000000001,
		(float)0.01463800000000001,
		(float)0.01456000000000001,
		(float)0.01446600000000001,
		(float)0.01435500000000001,
		(float)0.01422800000000001,
		(float)0.01408500000000001,
		(float)0.01392700000000001,
		(float)0.01375300000000001,
		(float)0.01356500000000001,
		(float)0.01336200000000001,
		(float)0.01314600000000001,
		(float)0.01291700000000001,
		(float)0.01267500000000001,
		(float)0.01242200000000001,
		(float)0.01215700000000001,
		(float)0.01188200000000001,
		(float)0.01159700000000001,
		(float)0.01130300000000001,
		(float)0.01100100000000001,
		(float)0.01069200000000001,
		(float)0.01037500000000001,
		(float)0.01005300000000001,
		(float)0.009726300000000006,
		(float)0.009395100000000007,
		(float)0.009060500000000006,
		(float)0.008723400000000005,
		(float)0.008384700000000005,
		(float)0.008045100000000005,
		(float)0.007705700000000005,
		(float)0.007367100000000004,
		(float)0.007030400000000004,
		(float)0.006696100000000004,
		(float)0.006365300000000004,
		(float)0.006038700000000003,
		(float)0.005717000000000003,
		(float)0.005401100000000003,
		(float)0.005091700000000003,
		(float)0.004789500000000003,
		(float)0.004495200000000004,
		(float)0.004209500000000003,
		(float)0.003933000000000003,
		(float)0.003666400000000003,
		(float)0.003410200000000003,
		(float)0.003165000000000003,
		(float)0.002931300000000003,
		(float)0.002709600000000002,
		(float)0.002500300000000002,
		(float)0.002303800000000002,
		(float)0.002120500000000002,
		(float)0.001950700000000001,
		(float)0.001794600000000001,
		(float)0.001652600000000001,
		(float)0.001524900000000002,
		(float)0.001411500000000001,
		(float)0.001312600000000001,
		(float)0.001228300000000001,
		(float)0.001158600000000001,
		(float)0.001103500000000001,
		(float)0.001062900000000001,
		(float)0.001036799999999999,
		(float)0.001025
	};
  

}
