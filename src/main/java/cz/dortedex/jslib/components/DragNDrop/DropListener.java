/*
 * Callback given the from and to positions of a dropped item.
 */
package cz.dortedex.jslib.components.DragNDrop;

public interface DropListener {
    void onDrop(int from, int to);
}
