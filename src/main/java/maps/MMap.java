/*
 * Holds a map's row id, name and warning threshold; the id-less constructor leaves id 0 until
 * addMap sets it.
 */
package maps;

public class MMap {
    public int id;
    public String name;
    public int warningThresholdURH;

    public MMap(int id, String name, int wtURH) {
        this.id = id;
        this.name = name;
        this.warningThresholdURH = wtURH;
    }

    public MMap(String name, int wtURH) {
        this.name = name;
        this.warningThresholdURH = wtURH;
    }
}
