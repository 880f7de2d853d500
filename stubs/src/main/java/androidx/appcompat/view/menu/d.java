// Stand-in for androidx.appcompat.view.menu.MenuAdapter (AndroidX appcompat, not reachable here;
// `d` is the name the app's shrinker gave it, `a` its menu).
package androidx.appcompat.view.menu;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Lists a menu's items, one text row each. */
public class d extends BaseAdapter {
    public final e a;

    public d(e menu) {
        this.a = menu;
    }

    @Override
    public int getCount() {
        return a.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return a.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Makes a plain TextView showing only the title, unlike MenuAdapter, which inflates a menu
        // item layout.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        row.setText(getItem(position).getTitle());
        return row;
    }
}
