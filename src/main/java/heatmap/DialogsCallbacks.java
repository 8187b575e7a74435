/*
 * Callbacks through which dialogs report a new map name, an opened map, or a map id to delete.
 */
package heatmap;

public interface DialogsCallbacks {
    void dialogsNewMap(String name);
    void dialogOpenMap(HMap item);
    void dialogDeleteMap(int map_id_for_deletion);
}
