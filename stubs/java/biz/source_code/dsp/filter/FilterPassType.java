// Replacement for biz.source_code.dsp.filter.FilterPassType (DSP collection, not served here):
// the pass types the app designs filters with. See IirFilter for the filters behind them.
package biz.source_code.dsp.filter;

public enum FilterPassType {
    lowpass,
    bandstop
}
