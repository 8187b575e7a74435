/*
 * Receives the maps dialogs' create, open and delete requests.
 */
package maps;

public interface DialogsCallbacks {
    public void dialogsNewMap(String name);
    public void dialogOpenMap(MMap map);
    public void dialogDeleteMap(int mapId);
    public void dialogDeleteMarker();
}
