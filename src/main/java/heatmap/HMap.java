/*
 * Holds a map's id, name and warning threshold. The name-only constructor leaves id at 0 until
 * addMap sets it.
 */
package heatmap;

public class HMap {
    public int id;
    public String name;
    public int warningThresholdURH;

    public HMap(int id, String name, int warningThresholdURH) {
        this.id = id;
        this.name = name;
        this.warningThresholdURH = warningThresholdURH;
    }

    public HMap(String name, int warningThresholdURH){
        this.name = name;
        this.warningThresholdURH = warningThresholdURH;

    }
}
