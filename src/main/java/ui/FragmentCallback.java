/*
 * Callback with five no-op methods, so a subclass overrides only those it uses.
 */
package ui;

import com.solsaren.dosimeter.Measurements;

public class FragmentCallback {
    public void sendData(Measurements m){}

    public void setWarningThresh(){}

    public void reset(){}

    public void setMode(){}

    public void setUnits(){}

}
