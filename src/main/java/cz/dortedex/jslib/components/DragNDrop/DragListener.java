/*
 * Callbacks reporting a list item drag: its start, pointer moves, and stop.
 */
package cz.dortedex.jslib.components.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onDrag(int x, int y, ListView listView);
    void onStartDrag(View itemView);
    void onStopDrag(View itemView);
}
