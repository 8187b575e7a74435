// Replacement for biz.source_code.dsp.filter.IirFilterCoefficients (DSP collection, not served
// here): keeps the design parameters; each IirFilter builds its own iirj Butterworth from them.
package biz.source_code.dsp.filter;

public class IirFilterCoefficients {
    final FilterPassType type;
    final int order;
    /** Edge frequencies as fractions of the sample rate; fcf2 is used only by band filters. */
    final double fcf1;
    final double fcf2;

    IirFilterCoefficients(FilterPassType type, int order, double fcf1, double fcf2) {
        this.type = type;
        this.order = order;
        this.fcf1 = fcf1;
        this.fcf2 = fcf2;
    }
}
