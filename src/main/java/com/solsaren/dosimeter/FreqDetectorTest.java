/*
 * Holds frequency estimators for the last 5510 samples of a 16-bit audio buffer, with their stages
 * exposed as public methods. detect, detectF and test smooth the block with a 129-tap FIR, reject
 * it if the mean square is below 0.001, keep every 25th sample, and return 1764 divided by the lag
 * of the strongest autocorrelation peak between lags 17 and 60. A 6th-order IIR low-pass, a
 * decimator that returns a fresh array, and a zero-crossing estimator are available for callers to
 * chain themselves. firf, decim and acf write to and return shared instance arrays, so each call
 * overwrites the last result.
 */
package com.solsaren.dosimeter;

import android.util.Log;

import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignExstrom;

public class FreqDetectorTest {
	public static final int min_sample_count_in_shorts = 5510;
private static final int periods = 5;
private static final int min_freq = 40;
private static final int max_freq = 100;
private static final int M = 25; 	// decimating filter coefficient
	/**
	 * A sine needs an amplitude of about 0.045 to pass, since its mean square is A²/2.
	 */
	private final float t50_hz_thresh = 0.001f;
	private final int new_fs = 44100 / M; // new sampling frequency after decimation
	private float [] input_samples;
	private float [] filtered_samples;
	private float [] decim_samples;
	private float [] acf_samples;
	/**
	 * Used only by iirFilt; the detect methods filter with the FIR taps instead.
	 */
	private IirFilter iirFilter; 
	private int convert_offset=0;
	private float last_power;
	public int proc_samplecount;
	/**
	 * acf_samples is sized from this in the constructor and calc reads indices up to 60. Any later
	 * change must therefore keep it between 61 and that allocated length.
	 */
	public int lags = 61;	// how much lags to calculate in ACF	
	
	

	
	public FreqDetectorTest(int buffsize_in_shorts) {
		
		// 100 Hz cutoff normalised to the 44100 Hz rate, about 0.00227; order 6 gives a steeper
		// roll-off than order 4.
		float fcutoff = 100F / 44100F;
	       // filter order
        int order = 6;
        // passband ripple in dB
        double ripple_db = 0.0;
        // design the lowpass filter
        IirFilterCoefficients iirCoeff = IirFilterDesignExstrom.design(FilterPassType.lowpass, order, fcutoff, ripple_db);
        iirFilter = new IirFilter(iirCoeff);
		
		// Shorter buffers are refused with an unchecked exception, because the analysis needs 5510
		// samples.
		if( buffsize_in_shorts < FreqDetectorTest.min_sample_count_in_shorts ) {
			Log.e("FreqDetector","sample count < min_sample_count_in_shorts !");
			throw new RuntimeException();
		}

		proc_samplecount = FreqDetectorTest.min_sample_count_in_shorts;
		
	    // A 8192-sample buffer, for example, gives an offset of 2682, so only its last 5510
	    // samples are analysed.
	    if (buffsize_in_shorts == proc_samplecount) {
	        convert_offset = 0;
	        
	    } else {
	        //Get last part
	        convert_offset = buffsize_in_shorts - proc_samplecount;
	    
	    }
	    
	    input_samples = new float[proc_samplecount];
	    filtered_samples = new float[proc_samplecount];
	    // 5510/25 + 1 = 221 slots, matching indices 0, 25, ..., 5500.
	    decim_samples = new float [proc_samplecount / M + 1];
	    if(lags > decim_samples.length) lags = decim_samples.length - 1;
	    acf_samples = new float[lags];
	  
	    Log.i("FreqDetector","proc_samplecount = " + Integer.toString(proc_samplecount) + " buffsize_in_shorts =  " + Integer.toString(buffsize_in_shorts));
	    
	}

	
	  /**
	   * samples.length must equal the constructor's buffer size. Returns 0 when the filtered block
	   * is too quiet, otherwise calc's lag-based frequency for the given ACF threshold.
	   */
	  public int detect(short[] samples,float thresh) {

		  shorttofloat(samples);
		  firf(input_samples,fir_coeffs);
		  if(power(filtered_samples) < t50_hz_thresh) return 0;
		  	decim(filtered_samples);
			acf(decim_samples,lags);
			return calc(acf_samples,thresh);
	    }
     
	  /**
	   * Takes floats already converted and copies them unscaled, so the 0.001 power limit applies
	   * to them as given.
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
	  * Logs the frequency found at ACF threshold 0.5. It returns the live ACF array, or null when
	  * the block is too quiet.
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
	 * Runs each value through the IIR filter in order and returns a new array of the same length.
	 * filtered_samples is left untouched, and the filter history persists across calls.
	 */
	public float[] iirFilt(float[] in)
	{
		float[] out = new float[in.length];
		for(int i = 0; i!= in.length; i++) {
			out[i] = (float) iirFilter.step(in[i]);
		}
		return out;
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
	 * Computes r[i] = sum of x[j]·x[j−i], with negative indices counted as zero, then divides lags
	 * 1 and up by r[0] while slot 0 keeps the raw energy. A block repeating every 35 of 221
	 * samples scores about 0.84 at lag 35. It always writes acf_samples, so lags must not exceed
	 * its length.
	 */
	public float[] acf(float[] samples, int lags) {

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
			 acf_samples[i] = sum;
		 }
		 return acf_samples;
	}

	
	  /**
	   * Output m = sum of h[k]·input[m−k], with samples before the block taken as zero; a scratch
	   * array padded with h.length leading zeros supplies them. It writes input.length values into
	   * filtered_samples, so input must hold no more than 5510 values.
	   */
	  public float[] firf(float[] input , float[] h)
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
			return filtered_samples;
		}
	  
	  /**
	   * Takes indices 0, 25, ..., 5500 without averaging and returns the shared decim_samples
	   * array.
	   */
	  public float[] decim(float[] samples) {
		  
		  int cnt = 0;
		  for(int i = 0; i < proc_samplecount; i+= M) {
			  decim_samples[cnt++] = samples[i];
		  }
		  return decim_samples;
	}
	  
	  /**
	   * Returns a new array of samples.length/25 + 1 values, taken at indices 0, 25, 50 and so on;
	   * a 5510-value input gives 221 values ending at index 5500.
	   */
	  public float[] _decim(float[] samples) {
		  int cnt = 0;
		  float[] decim = new float[samples.length / M+1];
		  for(int i = 0; i < decim.length; i++) {
			  decim[i] = samples[cnt];
			  cnt += M;
		  }
		  return decim;
	}


	// estimates the frequency from the mean distance between upward zero crossings
	public int measureFreq(float[] samples,float power,float powerThreshold)
	{
		// The caller supplies the mean square and its limit, and anything below the limit returns
		// 0 before crossings are counted.
		if(power < powerThreshold) return 0;
		
		float period_last = 0;
		float period;
		float new_freq;
		float period_dec;
		float avg_period = 0;
		int pcnt = 0;
		// The gaps are summed from the first upward crossing on, so they span first to last.
		for(int i = 0; i!= samples.length-1; i++) {
			// Both samples must be strictly on opposite sides of zero, so a sample of exactly 0
			// hides that crossing.
			if(samples[i] < 0 && samples[i+1] > 0) {
				// period_last starts at 0, so the first gap runs from index 0; the pcnt > 0 test
				// drops it.
				period = i - period_last;
				period_last = i;
				if(pcnt > 0) avg_period+=period;
				pcnt++;
			}
		}
		// Fewer than two crossings give no gap to measure.
		if(pcnt < 2) return 0;
		
		// For example, crossings at 10, 45, 80 and 115 average 35 samples apart, and 1764/35 =
		// 50.4 truncates to 50.
		avg_period /= pcnt - 1;
		new_freq = new_fs;
		period_dec = avg_period * (1/new_freq);
	 
		return (int) (1/period_dec);
		
	}
	
	/**
	 * Scans ACF lags 17 to 60 for the first value above thresh, then tracks the highest value
	 * until the ACF is falling and negative. It returns 1764 divided by that lag, so lag 35 gives
	 * 50 and lag 29 gives 60. If nothing passes thresh or the peak never closes, it returns 0.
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
		// The search starts at lag 17, so 0 here only means nothing passed thresh.
		if(local_max_ind == 0) return 0;
		
		//now look for maximum
		boolean peak_ended = false;
		for(i = local_max_ind; i!= end_offs; i++) {
			if(samples[i] > maxx)  {
				maxx = samples[i];
				maxx_time = i;
			}
			// i is at least 17, so samples[i-1] is in range. The peak ends only once the ACF has
			// dropped below zero.
			if(samples[i] - samples[i-1] < 0 && samples[i] < 0) {
				peak_ended = true;
				break;
			}	  						
		}

		// Integer division truncates, so 1764/35 = 50.4 becomes 50.
		return (peak_ended && maxx_time > 0) ? new_fs / maxx_time : 0;

	}

	/**
	 * Copies the buffer from convert_offset to the end, dividing by 32768 so that −32768 becomes
	 * −1.0.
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
     * Returns 0 until a pipeline call has run; after that it holds the mean square of the last
     * filtered block.
     */
    public float getPower()
    {
    	return last_power;
    }

	/**
	 * 129 positive taps, symmetric about the 65th, applied by firf as a weighted moving average.
	 */
	public static final float[] fir_coeffs = {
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
