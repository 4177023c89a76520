/*
 * Tests AccessibilityExtensionManager under Robolectric with touch exploration switched on. It
 * checks that the manager exposes three VirtualView items as accessibility nodes, maps hover
 * points to item ids and tracks focus and selection. A parent FrameLayout captures every
 * accessibility event the host view sends, so the tests can read back which item's text was
 * announced. Each test gets a fresh manager, host and event list from setUp.
 */
package com.jalraria.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's items as accessibility nodes, hover, focus and click. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityExtensionManagerTest {

    /**
     * Every event the host sends, oldest first; lastEvent searches it from the newest end.
     */
    private final ArrayList<AccessibilityEvent> m_sent = new ArrayList<>();
    private AccessibilityExtensionManager m_aem;
    private AccessibilityNodeProviderCompat m_provider;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both the service and touch exploration are switched on, the same pair
        // EchoDeviceDataProvider treats as a screen reader being on.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);

        // A view hands each accessibility event it sends to its parent's
        // requestSendAccessibilityEvent, so overriding that method here records the events without
        // any accessibility service running.
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
                m_sent.add(event);
                return true;
            }
        };
        View host = new View(context);
        parent.addView(host);
        final ArrayList<VirtualView> views = new ArrayList<>();
        // Three 50-pixel-square cells along the top edge: id 7 covers x 0 to 50, id 9 covers x 50
        // to 100, and id 11 covers x 100 to 150 and has empty text.
        views.add(new VirtualView(7, "Play", new Rect(0, 0, 50, 50), true, 0));
        views.add(new VirtualView(9, "Help", new Rect(50, 0, 100, 50), true, 0));
        views.add(new VirtualView(11, "", new Rect(100, 0, 150, 50), true, 0));
        m_aem = new AccessibilityExtensionManager(host, () -> views);
        m_provider = m_aem.getAccessibilityNodeProvider(host);
    }

    /**
     * Returns null only when no event of that type was sent; a matching event with no description
     * gives the string "null" through String.valueOf.
     */
    private String lastEvent(int type) {
        for (int i = m_sent.size() - 1; i >= 0; i--) {
            if (m_sent.get(i).getEventType() == type) {
                return String.valueOf(m_sent.get(i).getContentDescription());
            }
        }
        return null;
    }

    @Test
    public void rootListsItemsAndHoverFocusClickTrackThem() {
        AccessibilityNodeInfoCompat root = m_provider.createAccessibilityNodeInfo(AccessibilityExtensionManager.ROOT_ID);
        assertEquals(3, root.getChildCount());

        // The point (60, 10) lies inside the 50-to-100 cell, so the hover picks id 9, "Help".
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 60, 10, 0);
        assertTrue(m_aem.onHover(null, hover));
        assertEquals(9, m_aem.getHoveredVVID());
        assertEquals("Help", lastEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));

        // Focus and click go through the provider by virtual id, and each is recorded separately:
        // focus in the focussed id, click in the selected id.
        assertTrue(m_provider.performAction(7, AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(7, m_aem.getFocussedVVID());
        assertTrue(m_provider.performAction(9, AccessibilityNodeInfoCompat.ACTION_CLICK, null));
        assertEquals(9, m_aem.getSelectedVVID());
    }

    @Test
    public void focusGoesToTheItemAskedFor() {
        // The root node is built before anything else because that is what lets the manager see
        // the items; the third test shows that a hover before it finds none.
        m_provider.createAccessibilityNodeInfo(AccessibilityExtensionManager.ROOT_ID);

        // Setting focus directly also moves the hover to that item and announces it.
        m_aem.setFocussedVVID(9);
        assertEquals(9, m_aem.getHoveredVVID());
        assertEquals("Help", lastEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));

        // A pending focus is applied when its item's node is built.
        m_aem.setNextFocussedVVID(7);
        m_provider.createAccessibilityNodeInfo(7);
        assertEquals(7, m_aem.getHoveredVVID());
        assertEquals("Play", lastEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
    }

    @Test
    public void hoverBeforeTheItemsAreKnownAndOverAnItemWithoutTextSendsNothingForIt() {
        MotionEvent early = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 60, 10, 0);
        assertTrue(m_aem.onHover(null, early));
        // -1 is what the manager reports when no item is hovered.
        assertEquals(-1, m_aem.getHoveredVVID());

        m_provider.createAccessibilityNodeInfo(AccessibilityExtensionManager.ROOT_ID);
        // Clearing the list here means only the events from the next hover are checked.
        m_sent.clear();
        // x = 120 falls in the 100-to-150 cell, so id 11 is hovered, but its empty text means no
        // hover-enter event is sent.
        MotionEvent blank = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 120, 10, 0);
        assertTrue(m_aem.onHover(null, blank));
        assertEquals(11, m_aem.getHoveredVVID());
        assertNull(lastEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
    }
}
