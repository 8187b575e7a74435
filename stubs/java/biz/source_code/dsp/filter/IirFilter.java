// Replacement for biz.source_code.dsp.filter.IirFilter (DSP collection, not served here): hands
// each sample on to its own uk.me.berndporr.iirj.Butterworth, so every instance keeps its own state.
package biz.source_code.dsp.filter;

import uk.me.berndporr.iirj.Butterworth;

public class IirFilter {
    private final Butterworth butterworth = new Butterworth();

    public IirFilter(IirFilterCoefficients coeffs) {
        // A sample rate of 1 lets the fractions of the sample rate pass as frequencies.
        switch (coeffs.type) {
            case lowpass:
                butterworth.lowPass(coeffs.order, 1.0, coeffs.fcf1);
                break;
            case bandstop:
                butterworth.bandStop(coeffs.order, 1.0, (coeffs.fcf1 + coeffs.fcf2) / 2.0,
                        coeffs.fcf2 - coeffs.fcf1);
                break;
        }
    }

    public double step(double inputValue) {
        return butterworth.filter(inputValue);
    }
}
