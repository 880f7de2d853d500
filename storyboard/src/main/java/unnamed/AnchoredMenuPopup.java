/*
 * Base for a popup that shows a menu as a clickable list anchored to a view. Subclasses supply the
 * menu, anchor, offsets, gravity and dismiss listener, while this class keeps the anchor bounds
 * and forwards list clicks to the adapter behind the list. Its static helpers check a menu for
 * visible icons, measure the widest item view up to a cap, and unwrap a header-wrapped adapter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.d;
import androidx.appcompat.view.menu.e;
import androidx.appcompat.view.menu.g;

public abstract class AnchoredMenuPopup implements MenuPopupContract, androidx.appcompat.view.menu.i, AdapterView.OnItemClickListener {
    public Rect anchorBounds;

    @Override
    public boolean f(e menu, g item) {
        return false;
    }

    @Override
    public boolean g(e menu, g item) {
        return false;
    }

    @Override
    public void i(Context context,e menu){}

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // The clicked item comes from the list's own adapter, which may be a header wrapper;
        // asMenuAdapter reaches the one underneath, and the last argument is 0 when isShowIcon is
        // true and 4 otherwise.
        final ListAdapter adapter = (ListAdapter) parent.getAdapter();
        final d menuAdapter = asMenuAdapter(adapter);
        menuAdapter.a.M(
                (MenuItem) adapter.getItem(position), this, isShowIcon() ? 0 : 4);
    }

    public boolean isShowIcon() {
        return true;
    }

    abstract public void setMenu(e menu);
    public Rect getAnchorBounds(){
        return anchorBounds;
    }

    public void setAnchorBounds(final Rect bounds) {
        this.anchorBounds = bounds;
    }

    abstract public void setAnchorView(View anchorView);
    abstract public void setForceShowIcon(boolean forceShow);
    abstract public void setHorizontalOffset(int x);
    abstract public void setVerticalOffset(int y);
    abstract public void setOnDismissListener(PopupWindow.OnDismissListener listener);

    abstract public void setOverlapAnchor(boolean b);
    abstract public void setDropDownGravity(final int gravity);

    public static boolean hasVisibleIcons(final e menu) {
        boolean hasIcons = false;
        // Stops at the first visible item with an icon; an empty menu, or one whose icons all sit
        // on hidden items, yields false.
        for (int i = 0, count = menu.size(); i < count; i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible() && menuItem.getIcon() != null) {
                hasIcons = true;
                break;
            }
        }
        return hasIcons;
    }

    public static int measureContentWidth(final ListAdapter adapter, ViewGroup parent, final Context context, final int maxWidth) {
        int width = 0;
        View itemView = null;
        int itemType = 0;

        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // Item views are reused only between consecutive positions of the same view type; a
            // type change drops the view so getView builds a fresh one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // When the caller passes no parent, one FrameLayout is created on first need and
            // reused for every later item.
            if (parent == null) {
                parent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();
            // Once any item reaches the cap the rest are skipped: widths 120, 300, 180 with a cap
            // of 250 return 250 after the second item; an empty adapter returns 0.
            if (itemWidth >= maxWidth) {
                width = maxWidth;
                break;
            }
            if (itemWidth > width) {
                width = itemWidth;
            }
        }
        return width;
    }

    public static d asMenuAdapter(final ListAdapter adapter) {
        d menuAdapter;
        // Lists with header or footer views wrap their adapter, so the wrapped one is cast
        // instead; an adapter that is not a d makes the cast throw ClassCastException.
        if (adapter instanceof HeaderViewListAdapter) {
            menuAdapter = (d) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            menuAdapter = (d) adapter;
        }
        return menuAdapter;
    }

}
