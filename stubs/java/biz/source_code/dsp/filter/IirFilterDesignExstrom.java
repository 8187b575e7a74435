// Replacement for biz.source_code.dsp.filter.IirFilterDesignExstrom (DSP collection, not served
// here): records a Butterworth design; the filtering itself is handed on to uk.me.berndporr:iirj.
package biz.source_code.dsp.filter;

public class IirFilterDesignExstrom {

    /**
     * fcf1 and fcf2 are fractions of the sample rate: the cutoff for a low-pass (fcf2 unused),
     * the lower and upper edge for a band-stop.
     */
    public static IirFilterCoefficients design(FilterPassType filterPassType, int filterOrder,
                                               double fcf1, double fcf2) {
        return new IirFilterCoefficients(filterPassType, filterOrder, fcf1, fcf2);
    }
}
