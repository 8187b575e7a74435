/*
 * Marker class chosen by threshold: NORMAL green, WARNING red.
 */
package maps;

public enum MarkerType {
    NORMAL,
    WARNING
}
