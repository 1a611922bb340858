package cz.dortedex.jslib.components.DragNDrop;

/**
 * Interfaces for DragAndDrop
 *
 */
public interface RemoveListener {
    /**
     * Called with which, identifying the item to remove.
     */
    void onRemove(int which);
}
