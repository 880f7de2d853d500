/*
 * Stores one string tag per view, keyed by the view's hash code. Views with equal hash codes
 * therefore share a tag, and no method removes an entry.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

public class ViewTagStore implements Tracker {
    public SparseArray tags = new SparseArray();

    public ViewTagStore() {
    }

    @Override
    public String getTag(View view) {
        return (String)this.tags.get(view.hashCode());
    }

    @Override
    public boolean hasTag(View view) {
        return this.tags.get(view.hashCode()) != null;
    }

    @Override
    public void setTag(View view, String newTag) {
        this.tags.put(view.hashCode(), newTag);
    }
}
