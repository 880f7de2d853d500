/*
 * Robolectric tests for a set of support-library helpers in this package: the work manager
 * singleton and its unique-work policies, input mergers and log tags, locale lists, menu item
 * compat dispatch, an anchored menu popup, a mutable pair, a keyed parcel writer and reader, the
 * Room identity query with small compat pass-throughs, and match-parent widget constraints. Each
 * test builds its own inputs around the shared Robolectric application context. The work manager
 * test clears the static singleton before and after it runs, so no instance leaks between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.d;
import androidx.appcompat.view.menu.e;
import androidx.work.Data;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidxFragmentsTest {

    /**
     * Shared Context for everything that needs one: the work manager, menu items, list views and
     * adapters.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** getInstance() fails before initialisation; enqueues reach the implementation, unique work follows its policy. */
    @Test
    public void workManagerEnqueuesThroughItsImplementation() throws Exception {
        // Clearing the static instance first makes the no-argument getInstance() throw
        // IllegalStateException, which shows lookup fails until a context-taking call has
        // initialised it. It also drops any instance an earlier test left behind.
        WorkManagerImpl.instance = null;
        try {
            WorkManager.getInstance();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The context-taking call creates the singleton, so the no-argument lookup on the next
        // line must return that same object.
        WorkManager manager = WorkManager.getInstance(context);
        assertSame(manager, WorkManager.getInstance());
        WorkRequest single = new WorkRequest();
        manager.enqueue(single);
        WorkRequest2 a = new WorkRequest2();
        WorkRequest2 b = new WorkRequest2();
        WorkRequest2 c = new WorkRequest2();
        // Trace for the "sync" chain: KEEP with a on an empty name enqueues a; KEEP with b is
        // dropped because work already exists; APPEND with c chains after a, giving [a, c].
        manager.enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, a);
        manager.enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, b);
        manager.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND, c);
        assertEquals(Arrays.asList(a, c), manager.getWorkInfosForUniqueWork("sync").get());
        // REPLACE throws away the existing chain and starts a new one holding only b.
        manager.enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE, b);
        assertEquals(Collections.singletonList(b), manager.getWorkInfosForUniqueWork("sync").get());
        // The implementation records every request that reached it, in order: single, a, c, then b
        // from the REPLACE. The dropped KEEP for b never got there.
        assertEquals(Arrays.asList(single, a, c, b), ((WorkManagerImpl) manager).enqueued);
        // Reset again so the singleton does not carry into later tests.
        WorkManagerImpl.instance = null;
    }

    /** A merger named by class merges inputs, later keys winning; an unknown class gives null and an error log. */
    @Test
    public void inputMergerMergesInputs() {
        Map<String, Object> first = new HashMap<>();
        first.put("a", 1);
        first.put("b", 1);
        // Trace: inputs are merged in list order, so the second input's b=2 overwrites the first
        // input's b=1, while a=1 survives from the first.
        Data merged = InputMerger.fromClassName(OverwritingInputMerger.class.getName())
                .merge(Arrays.asList(new Data(first), new Data(Collections.singletonMap("b", 2))));
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, merged.getKeyValueMap());

        // An unknown class name yields null rather than an exception, and the
        // ClassNotFoundException is expected in the error log under the merger's tag.
        assertNull(InputMerger.fromClassName("no.such.Merger"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("WM-InputMerger").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.throwable instanceof ClassNotFoundException);
        // The tag is "WM-" plus the name cut to 20 characters, so the 25-letter input keeps only A
        // through T.
        assertEquals("WM-ABCDEFGHIJKLMNOPQRST", WorkLogger.createTag("ABCDEFGHIJKLMNOPQRSTUVWXY"));
    }

    /** Language tags give a locale list, empty input the shared empty list; ULocale builders build. */
    @Test
    public void localeLists() {
        // Tags are split on commas and kept in order. "en-US" maps to Locale.US, and
        // toLanguageTags joins them back with a comma.
        LocaleListCompat list = LocaleListCompat.forLanguageTags("en-US,fr");
        assertEquals(2, list.size());
        assertEquals(Locale.US, list.get(0));
        assertEquals("en-US,fr", list.toLanguageTags());
        assertEquals(list, LocaleListCompat.forLocales(Locale.US, Locale.FRENCH));
        // Empty input returns the shared empty instance itself, as assertSame checks, not a fresh
        // empty list.
        assertSame(LocaleListCompat.getEmpty(), LocaleListCompat.forLanguageTags(""));
        // The test expects a language-only locale to match the same language with a region, while
        // the same language in two different scripts does not match.
        assertTrue(LocaleListCompat.LocaleUtils.isSameLocale(Locale.ENGLISH, Locale.US));
        assertFalse(LocaleListCompat.LocaleUtils.isSameLocale(Locale.forLanguageTag("sr-Latn"), Locale.forLanguageTag("sr-Cyrl")));
        assertEquals(new LocaleListArrayImpl(Locale.US).toLanguageTags(), "en-US");
        // The built locale prints as language and region joined by an underscore.
        assertEquals("de_AT", LocaleBuilderFactory.newBuilder().setLanguage("de").setRegion("AT").build().toString());
    }

    /** Support items take the support setters; framework items get the API 26 setters. */
    @Test
    public void menuItemCompatActsOnItems() {
        // Each entry is a method name followed by its argument list, written by the recording
        // proxy.
        List<String> calls = new ArrayList<>();
        // The proxy implements SupportMenuItem, so the compat helpers should take the support-item
        // path.
        MenuItem support = recorder(SupportMenuItem.class, calls);
        ActionProviderCompat provider = new ActionProviderCompat() {
        };
        // The support item receives setSupportActionProvider rather than the framework setter, and
        // the helper returns the item, which the proxy supplies by returning itself.
        assertSame(support, MenuItemCompat.setActionProvider(support, provider));
        MenuItemCompat.setTooltipText(support, "tip");
        MenuItemCompat.setAlphabeticShortcut(support, 'a', 2);
        assertEquals(Arrays.asList("setSupportActionProvider[" + provider + "]", "setTooltipText[tip]",
                "setAlphabeticShortcut[a, 2]"), calls);

        calls.clear();
        // For a plain framework item, setActionProvider records no call yet still returns the
        // item. Only the content description and the shortcut-with-modifiers setters are recorded.
        MenuItem plain = recorder(MenuItem.class, calls);
        assertSame(plain, MenuItemCompat.setActionProvider(plain, provider));
        MenuItemCompat.setContentDescription(plain, "desc");
        MenuItemCompat.setNumericShortcut(plain, '1', 4);
        assertEquals(Arrays.asList("setContentDescription[desc]", "setNumericShortcut[1, 4]"), calls);
    }

    /**
     * Builds a dynamic proxy for the given interface that logs every call. Each entry is the
     * method name plus its arguments printed as a list, for example "setAlphabeticShortcut[a, 2]",
     * or the bare name when there are none. Methods returning MenuItem answer with the proxy so
     * chained setters get the item back; every other method answers null.
     */
    private MenuItem recorder(Class<?> type, List<String> calls) {
        return (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
                    return method.getReturnType() == MenuItem.class ? proxy : null;
                });
    }

    /** A click on a row, through a header wrapper, performs that item's action on the menu. */
    @Test
    public void anchoredMenuPopupPerformsClickedItem() {
        // The menu's items list and callback are set directly, so the popup has exactly two rows
        // and a hook to observe the performed action.
        e menu = new e();
        RoboMenuItem first = new RoboMenuItem(context);
        first.setTitle("one");
        RoboMenuItem second = new RoboMenuItem(context);
        second.setTitle("two");
        menu.items.addAll(Arrays.asList(first, second));
        List<MenuItem> selected = new ArrayList<>();
        menu.callback = (m, item) -> selected.add(item);
        ListView listView = new ListView(context);
        // The header and footer lists are empty, so the menu adapter sits behind a
        // HeaderViewListAdapter. The popup must unwrap that wrapper to reach the menu.
        listView.setAdapter(new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), new d(menu)));
        // With no headers, position 1 is the second item. The test expects its action to reach the
        // menu callback with that item.
        popup().onItemClick(listView, null, 1, 1);
        assertEquals(Collections.singletonList(second), selected);

        // Icons count only for visible items: there are none at first, one once the second item
        // has an icon, and none again once that item is hidden.
        assertFalse(AnchoredMenuPopup.hasVisibleIcons(menu));
        second.setIcon(new android.graphics.drawable.ColorDrawable(Color.RED));
        assertTrue(AnchoredMenuPopup.hasVisibleIcons(menu));
        second.setVisible(false);
        assertFalse(AnchoredMenuPopup.hasVisibleIcons(menu));
        ArrayAdapter<String> rows = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "wide row"));
        // Each row is measured, and with a very large limit the widest row gives a positive width.
        int width = AnchoredMenuPopup.measureContentWidth(rows, null, context, 10_000);
        assertTrue(width > 0);
        // A limit of 1 caps the result at 1, so the width never exceeds the maximum passed in.
        assertEquals(1, AnchoredMenuPopup.measureContentWidth(rows, null, context, 1));
    }

    /**
     * Every abstract setter is a no-op, so onItemClick can be exercised without configuring a real
     * popup window.
     */
    private static AnchoredMenuPopup popup() {
        return new AnchoredMenuPopup() {
            @Override
            public void setMenu(e menu) {
            }

            @Override
            public void setAnchorView(View anchorView) {
            }

            @Override
            public void setForceShowIcon(boolean forceShow) {
            }

            @Override
            public void setHorizontalOffset(int x) {
            }

            @Override
            public void setVerticalOffset(int y) {
            }

            @Override
            public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
            }

            @Override
            public void setOverlapAnchor(boolean b) {
            }

            @Override
            public void setDropDownGravity(int gravity) {
            }
        };
    }

    /** A pair equals itself and equal pairs, so it works as a hash key. */
    @Test
    public void pairEquality() {
        // Both pairs hold ("a", null). The HashSet collapsing them to one entry shows that equals
        // and hashCode both handle a null second element.
        MutablePair pair = new MutablePair();
        pair.set("a", null);
        MutablePair same = new MutablePair();
        same.set("a", null);
        assertEquals(pair, pair);
        assertEquals(pair, same);
        assertEquals(1, new java.util.HashSet<>(Arrays.asList(pair, same)).size());
        // The string form is the two elements separated by a space inside "Pair{...}".
        assertEquals("Pair{a null}", pair.toString());
        // Changing the second element to "b" makes the pairs unequal.
        same.set("a", "b");
        assertFalse(pair.equals(same));
    }

    /** Keyed fields written to a parcel are found again by key, out of order keys refused. */
    @Test
    public void versionedParcelRoundTrips() {
        // The parcel is obtained here and recycled at the end of the test.
        Parcel parcel = Parcel.obtain();
        ParcelWriterReader writer = new ParcelWriterReader(parcel);
        // Each value is preceded by its key, and keys are written in ascending order: 1, 2, 3.
        writer.beginKey(1);
        writer.writeInt(42);
        writer.beginKey(2);
        writer.writeString("two");
        writer.beginKey(3);
        // Key 3 holds two values, a null byte array then a boolean, which must be read back in the
        // same order.
        writer.writeByteArray(null);
        writer.writeBoolean(true);
        // Finishes the field opened by the last beginKey before the parcel is rewound for reading.
        writer.endLength();
        // Rewinds to the start so the new reader scans from the first field.
        parcel.setDataPosition(0);

        ParcelWriterReader reader = new ParcelWriterReader(parcel);
        // Finding key 2 skips past key 1's field.
        assertTrue(reader.findKey(2));
        assertEquals("two", reader.readString());
        assertTrue(reader.findKey(3));
        assertNull(reader.readByteArray());
        assertTrue(reader.readBoolean());
        // Key 3 has already been passed, so key 1 is not found again. The reader only searches
        // forward.
        assertFalse(reader.findKey(1));
        parcel.recycle();
    }

    /** Room's identity insert, and the compat pass-throughs to the platform. */
    @Test
    public void roomQueryAndCompatHelpers() {
        // The identity row uses the fixed id 42, and the hash is inserted as a quoted string.
        assertEquals("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'abc')",
                RoomMasterQueries.buildInsertIdentityQuery("abc"));
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(10, 10);
        // Start and end margins set through the compat helper read back unchanged.
        MarginCompat.setMarginStart(margins, 4);
        MarginCompat.setMarginEnd(margins, 6);
        assertEquals(4, MarginCompat.getMarginStart(margins));
        assertEquals(6, MarginCompat.getMarginEnd(margins));
        ListView listView = new ListView(context);
        // An empty list cannot scroll by 1.
        assertFalse(ListViewScrollHelper.canScrollListAt(listView, 1));
        // The blend filter carries the requested BlendMode.
        assertEquals(BlendMode.MULTIPLY, ColorFilters.createBlendFilter(Color.RED, BlendMode.MULTIPLY).getMode());
        // The helper gives the same answer as Paint.hasGlyph on the same paint.
        assertEquals(new Paint().hasGlyph("A"), TextPaintUtils.hasGlyph(new Paint(), "A"));
    }

    /** Match-parent widgets of a fixed container are pinned to its edges, less their margins. */
    @Test
    public void widgetConstraintsPinMatchParent() {
        // The container has fixed sizes of 400 by 300, and the widget matches its parent on both
        // axes.
        LayoutContainer container = new LayoutContainer();
        container.width = 400;
        container.height = 300;
        LayoutWidget widget = new LayoutWidget();
        widget.sizeModes = new LayoutWidget.SizeMode[] {LayoutWidget.SizeMode.MATCH_PARENT, LayoutWidget.SizeMode.MATCH_PARENT};
        widget.leftAnchor.margin = 16;
        widget.rightAnchor.margin = 24;
        widget.topAnchor.margin = 8;
        widget.baselineDistance = 5;
        EquationSystem system = new EquationSystem();
        WidgetConstraints.applyMatchParentConstraints(container, system, widget);
        // Trace: x is the left margin, 16. Width is 400 - 16 - 24 = 360. Height is 300 - 8 (top) -
        // 0 (bottom) = 292. The right anchor is 16 + 360 = 376. The baseline anchor is the top 8
        // plus the baseline distance 5 = 13.
        assertEquals(16, widget.x);
        assertEquals(360, widget.getWidth());
        assertEquals(292, widget.getHeight());
        // The test expects state 2 for an axis pinned to its parent and -1 for one left unpinned.
        assertEquals(2, widget.horizontalState);
        assertEquals(376, widget.rightAnchor.variable.value);
        assertEquals(13, widget.baselineAnchor.variable.value);

        // With the container wrapping content horizontally but fixed vertically, only the vertical
        // axis of the second widget is pinned.
        container.sizeModes = new LayoutWidget.SizeMode[] {LayoutWidget.SizeMode.WRAP_CONTENT, LayoutWidget.SizeMode.FIXED};
        LayoutWidget other = new LayoutWidget();
        other.sizeModes = widget.sizeModes;
        WidgetConstraints.applyMatchParentConstraints(container, new EquationSystem(), other);
        assertEquals(-1, other.horizontalState);
        assertEquals(2, other.verticalState);
        // True only when every bit of the mask is set: 0b111 has bits 0 and 2, while 0b100 lacks
        // bit 0.
        assertTrue(WidgetConstraints.hasAllFlags(0b111, 0b101));
        assertFalse(WidgetConstraints.hasAllFlags(0b100, 0b101));
    }
}
