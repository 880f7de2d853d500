/*
 * Asks ListView.canScrollList whether the list can scroll in the given direction.
 */
package unnamed;

import android.widget.ListView;

public abstract class ListViewScrollHelper
{
    public static boolean canScrollListAt(ListView listView, int direction)
    {
        return listView.canScrollList(direction);
    }
}
