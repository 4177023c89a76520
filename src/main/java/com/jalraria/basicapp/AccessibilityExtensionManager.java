/*
 * Exposes a set of virtual items drawn inside one host view to Android accessibility services,
 * acting as the host's accessibility delegate and hover listener. A node provider builds a
 * three-level tree: the host node, one ROOT_ID child, and one child per VirtualView. The item list
 * is fetched from the interface only when the ROOT_ID node is built, then kept in m_views for
 * every later lookup. Touch-exploration hover events are matched against item bounds and turned
 * into hover enter and exit events, while focus, clear-focus and click actions from the service
 * update the hovered, focussed and selected ids. clearAndBlockUntilNotify and
 * notifyWindowContentChanged reset that state and ask the service to rebuild the tree; the first
 * keeps the root childless until the second is called.
 */
package com.jalraria.basicapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AccessibilityExtensionManager extends AccessibilityDelegateCompat implements View.OnHoverListener
{
    /**
     * Gates debugDraw and the extra host invalidations made while building item and host nodes.
     */
    private boolean m_debug_enabled = false;

    private View                    m_owner                = null;
    private AccessibilityManager    m_manager              = null;
    private AccessibilityExtensionManagerInterface m_interface = null;
    /**
     * Snapshot of the interface's list, replaced each time the ROOT_ID node is built while not
     * blocked; null until then, so lookups and hit tests find nothing before the first build.
     */
    private ArrayList<VirtualView>  m_views                = null;

    /**
     * Created on first request and reused, so its scratch rectangles are shared by every node
     * build.
     */
    private AccessibilityNodeProviderCompat m_node_provider = null;

    /**
     * Both sentinels sit at the bottom of the int range, apart from HOST_VIEW_ID (-1); INVALID_ID
     * means no item and makes sendEventForVirtualViewId send nothing, ROOT_ID names the single
     * virtual container between the host and the items.
     */
    public static final int INVALID_ID = Integer.MIN_VALUE;
    public static final int ROOT_ID    = Integer.MIN_VALUE+1;

        /**
         * Ids of the item under the touch-exploration pointer, the item holding accessibility
         * focus, and the item last clicked through an accessibility action; INVALID_ID when there
         * is none.
         */
        private int m_hovered_vvid     = INVALID_ID;
        private int m_focussed_vvid    = INVALID_ID;
        private int m_selected_vvid    = INVALID_ID;

        /**
         * While true, building the ROOT_ID node neither refreshes m_views nor lists any children.
         */
        private boolean m_block_until_notify = false;
        /**
         * Pending id applied when the node for that id is next built, then reset to INVALID_ID.
         */
        private int  m_next_focussed_vvid = INVALID_ID;

    /**
     * Logging hook with an empty body, so every call to it has no effect.
     */
    private void dlog(String tag, String s)                         { }

    /**
     * Registers itself as the host's hover listener, replacing any earlier one, and caches the
     * system AccessibilityManager that is consulted before every event.
     */
    public AccessibilityExtensionManager(View v, AccessibilityExtensionManagerInterface accessibility_interface)
    {
        m_owner     = v;
        m_owner.setOnHoverListener(this);
        m_interface = accessibility_interface;
        m_manager   = (AccessibilityManager)v.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * The new interface is used from the next ROOT_ID node build; m_views keeps the old list until
     * then.
     */
    public void setAccessibilityExtensionManagerInterface(AccessibilityExtensionManagerInterface aem_interface)
    {
        m_interface   = aem_interface;
    }

    /**
     * Supplies the items to expose; their bounds are compared with host-relative hover coordinates
     * and their text becomes the spoken description.
     */
    public interface AccessibilityExtensionManagerInterface
    {
        public ArrayList<VirtualView> getVirtualViews();
    }

    /**
     * Linear search of m_views in list order; with duplicate ids the first match wins, and null is
     * returned for an unknown id or before m_views is loaded.
     */
    public VirtualView findVirtualView(int vvid)
    {
        if (m_views!=null)
        {
            for (int n=0; n<m_views.size(); n++)
            {
                VirtualView v = m_views.get(n);
                if (v.m_id == vvid) return v;
            }
        }
        return null;
    }

    public int getHoveredVVID()                         { return m_hovered_vvid;  }
    public int getFocussedVVID()                        { return m_focussed_vvid; }
    public int getSelectedVVID()                        { return m_selected_vvid; }

    /**
     * Only stored here; the node builder later calls setFocussedVVID with this id once, when that
     * item's node is built, and then resets it.
     */
    public void setNextFocussedVVID(int vvid)
    {
        dlog("AccessibilityExtensionManager", "setNextFocussedVVID("+vvid+")");
        m_next_focussed_vvid = vvid;
    }

    /**
     * Goes through the hover path, so vvid is announced with a hover enter and the old hovered
     * item with a hover exit; m_focussed_vvid is not changed here.
     */
    public void setFocussedVVID(int vvid)
    {
        dlog("AccessibilityExtensionManager", "setFocussedVVID("+vvid+")");
        setHoveredVirtualViewId(vvid);
    }

    /**
     * Returning true consumes the hover event whenever touch exploration is on and the host is
     * enabled.
     */
    public boolean onHover(View v, MotionEvent event)
    {
        return dispatchHoverEvent(event);
    }


    /**
     * Acts only while touch exploration is on and the host is enabled; otherwise it returns false
     * so normal hover handling continues. Before m_views is loaded every point maps to ROOT_ID.
     */
    public boolean dispatchHoverEvent(MotionEvent event)
    {
        if (!m_manager.isTouchExplorationEnabled() || !m_owner.isEnabled())
        {
            return false;
        }

        // MotionEvent coordinates are relative to the host, so VirtualView bounds are compared in
        // host coordinates.
        final int EVENT_X = (int)event.getX();
        final int EVENT_Y = (int)event.getY();
        VirtualView v = null;
        int vvid = ROOT_ID;
        // When items overlap, the first one in list order whose bounds contain the point wins.
        for (int ix=0; m_views!=null && ix<m_views.size(); ix++)
        {
            VirtualView vv = m_views.get(ix);
            if (vv.isInBounds(EVENT_X, EVENT_Y))
            {
                v = vv;
                break;
            }
        }

        if (v!=null)
            vvid = v.m_id;

        switch (event.getAction())
        {
            // HOVER_ENTER falls through to HOVER_MOVE, so entering updates the hovered item
            // exactly like a move.
            case MotionEvent.ACTION_HOVER_ENTER:
                    dlog("AccessibilityExtensionManager::dispatchHoverEvent", "HOVER_ENTER");
            case MotionEvent.ACTION_HOVER_MOVE:
                            setHoveredVirtualViewId(vvid);
                            break;
            case MotionEvent.ACTION_HOVER_EXIT:
                            dlog("AccessibilityExtensionManager::dispatchHoverEvent", "HOVER_EXIT");
                            setHoveredVirtualViewId(INVALID_ID);
                            break;
            default:
                            dlog("AccessibilityExtensionManager::dispatchHoverEvent", "unhandled event");
                            break;
        }
        // Returns true even for unhandled actions, so every hover event is consumed once touch
        // exploration is active.
        return true;
    }

    /**
     * Does nothing if the id is unchanged. INVALID_ID clears the hovered item, with only an exit
     * event for the old one. Any other id not in m_views, including ROOT_ID, becomes -1.
     * For example, hovering empty space gives ROOT_ID, then -1, and the enter event reads "unknown
     * view".
     */
    private void setHoveredVirtualViewId(int vvid)
    {
        dlog("AccessibilityExtensionManager", "setHoveredVirtualViewId vvid="+vvid+" old="+m_hovered_vvid);
        if (m_hovered_vvid != vvid)
        {
            // -1 and INVALID_ID skip the lookup and are kept as they are.
            if (vvid != -1 && vvid != INVALID_ID)
            {
                if (findVirtualView(vvid)==null)
                {
                    dlog("AccessibilityExtensionManager", "setHoveredVirtualViewId("+vvid+") - vv not found");
                    vvid = -1;
                }
            }

            // Enter for the new id is sent before exit for the old one; INVALID_ID on either side
            // sends nothing for that side.
            int prev_vvid = m_hovered_vvid;
            m_hovered_vvid = vvid;
            sendEventForVirtualViewId(vvid, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            sendEventForVirtualViewId(prev_vvid, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
        }
    }

    /**
     * Resets the pending, focussed and selected ids silently; only a previously hovered item gets
     * a hover exit event.
     */
    public void clearFocus()
    {
        m_next_focussed_vvid  = INVALID_ID;
        m_focussed_vvid = INVALID_ID;
        m_selected_vvid = INVALID_ID;
        if (m_hovered_vvid != INVALID_ID)
        {
            int prev_vvid = m_hovered_vvid;
            m_hovered_vvid  = INVALID_ID;
            sendEventForVirtualViewId(prev_vvid, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
        }
    }

    /**
     * Sends focus-cleared for the host, resets all ids and sends a content change for ROOT_ID;
     * while the block flag stays set the rebuilt root lists no items, until
     * notifyWindowContentChanged lifts it. debug_idx only reaches the empty log call.
     */
    public void clearAndBlockUntilNotify(int debug_idx)
    {
        m_block_until_notify = true;
        m_owner.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
        clearFocus();
        invalidateRoot(debug_idx);
    }

    /**
     * Same steps as clearAndBlockUntilNotify, but it lifts the block, so the next ROOT_ID build
     * refetches the items and lists them again.
     */
    public void notifyWindowContentChanged(int debug_idx)
    {
        m_block_until_notify = false;
        m_owner.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
        clearFocus();
        invalidateRoot(debug_idx);
    }

    /**
     * idx is only passed to the empty log call.
     */
    public void invalidateRoot(int idx)
    {
        dlog("AccessibilityExtensionManager", "invalidateRoot(" + idx + ")");
        invalidateVirtualViewId(ROOT_ID);
    }

    /**
     * Sends TYPE_WINDOW_CONTENT_CHANGED for the id so the service refetches that node; for ROOT_ID
     * this makes it rebuild the item list.
     */
    public void invalidateVirtualViewId(int virtualViewId)
    {
        sendEventForVirtualViewId(virtualViewId, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Returns false without sending when the id is INVALID_ID, accessibility is off, the host
     * has no parent, or the item has neither text nor a content description. The parent must be a
     * ViewGroup.
     */
    public boolean sendEventForVirtualViewId(int virtualViewId, int eventType)
    {
        if ((virtualViewId == INVALID_ID) || !m_manager.isEnabled())
        {
            return false;
        }

        ViewGroup group = (ViewGroup) m_owner.getParent();
        if ((group == null))
        {
            return false;
        }

        AccessibilityEvent event;
        if (virtualViewId == ROOT_ID)
            event = getEventForRoot(eventType);
        else
            event = getEventForVirtualViewId(virtualViewId, eventType);
        if (event == null)
        {
            return false;
        }

        // Routed through the parent so the event travels up the view hierarchy as if sent by the
        // host; the result is whether the parent chain accepted it.
        return group.requestSendAccessibilityEvent(m_owner, event);
    }

    private AccessibilityEvent getEventForRoot(int eventType)
    {
        // Unlike item events, this one carries the host's own event data and never yields null, so
        // root events are sent even without any text.
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        m_owner.onInitializeAccessibilityEvent(event);
        AccessibilityRecordCompat record = new AccessibilityRecordCompat(event);
        record.setSource(m_owner, ROOT_ID);
        return event;
    }

    /**
     * Returns null when populating leaves both text and content description empty. With the
     * default populateEventForVirtualViewId, this happens when the item's m_text is null or empty.
     */
    private AccessibilityEvent getEventForVirtualViewId(int virtualViewId, int eventType)
    {
        // Conform with used AccessibilityNodeInfo.setSource(view, virtualDescendantId)
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setEnabled(true);
        // Same class name as the one given to item nodes, so events and nodes describe the same
        // kind of element.
        event.setClassName(m_owner.getClass().getName() + "$VirtualView");
        populateEventForVirtualViewId(virtualViewId, event);
        if (event.getText().isEmpty() && TextUtils.isEmpty(event.getContentDescription()))
        {
            return null;
        }
        // Package and source are filled in only for events that pass the text check.
        event.setPackageName(m_owner.getContext().getPackageName());

        AccessibilityRecordCompat record = new AccessibilityRecordCompat(event);
        record.setSource(m_owner, virtualViewId);
        return event;
    }

    /**
     * Subclasses may override this. Without text or a content description no event is sent for
     * the item. An unknown id is reported as "unknown view".
     */
    protected void populateEventForVirtualViewId(int vvid, AccessibilityEvent event)
    {
        VirtualView v = findVirtualView(vvid);
        // m_text goes to the content description only and the event text stays empty, so a null or
        // empty m_text makes getEventForVirtualViewId return null.
        String txt = (v!=null) ? v.m_text : "unknown view";
        event.setContentDescription(txt);
    }


    //////////////////////////////////////////////////////////////////////////
    // Android callbacks

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean isAccessibilityEnabled()
    {
        // Reports touch exploration, not the general accessibility state that
        // sendEventForVirtualViewId checks.
        return m_manager.isTouchExplorationEnabled();
    }

    // provider for AccessibilityNodeInfoCompat
    @Override
    public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host)
    {
        if (m_node_provider == null)
        {
            m_node_provider = new AccessibilityNodeProviderCompat()
            {
                // Scratch objects overwritten by each node build; their values hold only until the
                // next call.
                Rect             m_temp_parent_rect = new Rect();
                Rect             m_temp_screen_rect = new Rect();
                int[]            m_temp_global_origin = new int[2];

                @Override
                public boolean performAction(int vvid, int action, Bundle arguments)
                {
                    boolean handled = false;
                    switch (action)
                    {
                        // Focus is handled here for every id, HOST_VIEW_ID included, before the
                        // default branch's host check; the host is redrawn and a focused event
                        // sent only when the id changes, but the action counts as handled either
                        // way.
                        case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
                        {
                            dlog("AccessibilityExtensionManager", "performAction(FOCUS," + vvid + ") - m_focussed_vvid=" + m_focussed_vvid);
                            if (vvid != m_focussed_vvid)
                            {
                                m_focussed_vvid = vvid;
                                m_owner.invalidate();
                                sendEventForVirtualViewId(vvid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                            }
                            handled = true;
                            break;
                        }
                        case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                        {
                            dlog("AccessibilityExtensionManager", "performAction(CLEARFOCUS," + vvid + ") - m_focussed_vvid=" + m_focussed_vvid+ " m_hovered_vvid=" + m_hovered_vvid);
                            // Each id is cleared only if it matches, yet the redraw and the
                            // focus-cleared event happen in all cases.
                            if (vvid == m_focussed_vvid)
                            {
                                m_focussed_vvid = INVALID_ID;
                            }
                            if (vvid == m_hovered_vvid)
                            {
                                m_hovered_vvid = INVALID_ID;
                            }
                            m_owner.invalidate();
                            sendEventForVirtualViewId(vvid, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                            handled = true;
                            break;
                        }
                        default:
                        {
                            dlog("AccessibilityExtensionManager", "performAction(DEFAULT["+action+"]," + vvid + ") - m_focussed_vvid=" + m_focussed_vvid+ " m_hovered_vvid=" + m_hovered_vvid);
                            // -1 addresses the host view itself
                            if (vvid == AccessibilityNodeProviderCompat.HOST_VIEW_ID)
                            {
                                handled = ViewCompat.performAccessibilityAction(m_owner, action, arguments);
                            }
                            else
                            {
                                switch (action)
                                {
                                    // A click records the selected id, announces the click and a
                                    // content change for the item, and redraws the host so the new
                                    // selection shows.
                                    case AccessibilityNodeInfoCompat.ACTION_CLICK:
                                    {
                                        m_selected_vvid = vvid;
                                        sendEventForVirtualViewId(vvid, AccessibilityEvent.TYPE_VIEW_CLICKED);
                                        sendEventForVirtualViewId(vvid, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                                        m_owner.invalidate();
                                        handled = true;
                                        break;
                                    }
                                    default:
                                        // Any other item action goes to performActionForVVID,
                                        // which receives no id and reports the action unhandled.
                                        handled = performActionForVVID(action, arguments);
                                }
                            }
                            break;
                        }
                    }

                    return handled;
                }

                boolean performActionForVVID(int action, Bundle arguments)
                {
                    // no further actions are handled for virtual views
                    return false;
                }

                @Override
                public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int vvid)
                {
                    dlog("AccessibilityExtensionManager", "createAccessibilityNodeInfo(" + vvid + ")");
                    AccessibilityNodeInfoCompat node = null;

                    // The host node copies bounds, visibility, package and class from a node
                    // initialized by the host itself, then lists ROOT_ID as its only child.
                    if (vvid == AccessibilityNodeProviderCompat.HOST_VIEW_ID)
                    {
                        node = AccessibilityNodeInfoCompat.obtain(m_owner);
                        AccessibilityNodeInfoCompat source = AccessibilityNodeInfoCompat.obtain(m_owner);
                        ViewCompat.onInitializeAccessibilityNodeInfo(m_owner, source);

                        source.getBoundsInParent(m_temp_parent_rect);
                        source.getBoundsInScreen(m_temp_screen_rect);
                        node.setBoundsInParent(m_temp_parent_rect);
                        node.setBoundsInScreen(m_temp_screen_rect);

                        // Only a View parent can be set; any other ViewParent leaves the node
                        // without one.
                        ViewParent parent = m_owner.getParent();
                        if (parent instanceof View)
                        {
                            node.setParent((View) parent);
                        }

                        node.setVisibleToUser(source.isVisibleToUser());
                        node.setPackageName(source.getPackageName());
                        node.setClassName(source.getClassName());

                        // The core requirement of this proxy: tell the a11y services
                        // that we have a set of virtual children, each with virtual ids
                        // and bounds
                        node.addChild(m_owner, ROOT_ID);

                        if (m_debug_enabled)
                            m_owner.invalidate();
                    }
                    else
                    {
                        if (vvid == ROOT_ID)
                        {
                            node = AccessibilityNodeInfoCompat.obtain(m_owner);
                            ViewCompat.onInitializeAccessibilityNodeInfo(m_owner, node);
                            // Add an accessible virtual child for each virtual view.

                            int child_cnt = 0;
                            // Skipped while blocked or without an interface; the root then has no
                            // children and m_views keeps its previous contents.
                            if ((m_interface!=null) && !m_block_until_notify)
                            {
                                m_views = m_interface.getVirtualViews();
                                if (m_views != null)
                                {
                                    for (int n = 0; n < m_views.size(); n++)
                                    {
                                        VirtualView vv = m_views.get(n);
                                        node.addChild(m_owner, vv.m_id);        // add it
                                        child_cnt++;
                                    }
                                }
                            }
                            // Parent is the host and source is (host, ROOT_ID), matching the host
                            // node's single child entry.
                            node.setParent(m_owner);
                            node.setSource(m_owner, ROOT_ID);
                        }
                        else
                        {
                            VirtualView v = findVirtualView(vvid);
                            // Ids absent from m_views, including any requested before the first
                            // root build, get no node.
                            if (v==null)
                            {
                                node = null;
                            }
                            else
                            {
                                node = AccessibilityNodeInfoCompat.obtain();
                                node.setEnabled(true);
                                String package_name = m_owner.getContext().getPackageName();
                                String class_name = m_owner.getClass().getName() + "$VirtualView";
                                node.setClassName(class_name);
                                node.setContentDescription(v.m_text);
                                node.setPackageName(package_name);
                                node.setParent(m_owner, ROOT_ID);
                                node.setSource(m_owner, vvid);

                                // Offers clear-focus on the focused item and focus on every other
                                // item, so the service sees at most one focused item.
                                if (v.m_id == m_focussed_vvid)
                                {
                                    node.setAccessibilityFocused(true);
                                    node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
                                }
                                else
                                {
                                    node.setAccessibilityFocused(false);
                                    node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
                                }
                                // Click is offered only for selectable items; it leads to the
                                // ACTION_CLICK branch of performAction.
                                if (v.m_selectable)
                                    node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);

                                node.setVisibleToUser(true);

                                // Calculate screen-relative bound.
                                m_owner.getLocationOnScreen(m_temp_global_origin);
                                m_temp_parent_rect.set(v.m_bounds);

                                // m_bounds is used as host-relative for the parent bounds and
                                // shifted by the host's screen origin for the screen bounds; for
                                // example, bounds (10,20,110,70) with the host at (0,200) on
                                // screen give (10,220,110,270).
                                final int offsetX = m_temp_global_origin[0];
                                final int offsetY = m_temp_global_origin[1];
                                m_temp_screen_rect.set(m_temp_parent_rect);
                                m_temp_screen_rect.offset(offsetX, offsetY);
                                node.setBoundsInParent(m_temp_parent_rect);
                                node.setBoundsInScreen(m_temp_screen_rect);

                                if (m_debug_enabled)
                                    m_owner.invalidate();
                                // A pending focus set by setNextFocussedVVID takes effect when the
                                // service builds this item's node, sending a hover enter for it,
                                // and is used only once.
                                if (m_next_focussed_vvid==vvid)
                                {
                                    setFocussedVVID(vvid);
                                    m_next_focussed_vvid = INVALID_ID;
                                }
                            }
                        }
                    }
                    return node;
                }
            };
        }
        return m_node_provider;
    }


    /**
     * Scratch rectangle and paint used by debug drawing.
     */
    Rect m_dbg_bounds = new Rect();
    Paint m_paint = new Paint();

    /**
     * Measures the string, shifts the measured box to the baseline at (x,y), fills it red and
     * draws the string in white over it; returns the box height so the caller can advance y. The
     * colors only take effect when p is m_paint, as in debugDraw.
     */
    private float drawText(Canvas c, Paint p, float x, float y, String str)
    {
        p.getTextBounds(str, 0, str.length(), m_dbg_bounds);
        m_dbg_bounds.offset((int)x, (int)y);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(Color.RED);
        c.drawRect(m_dbg_bounds, p);
        m_paint.setColor(Color.WHITE);
        c.drawText(str, x, y, p);
        return m_dbg_bounds.height();
    }

    /**
     * Draws only when debugging is enabled and items are loaded: each item's outline, yellow for
     * the focussed id and red otherwise, with its user data and text stacked down from the
     * top-left corner.
     */
    public void debugDraw(Canvas c)
    {
        if (m_debug_enabled)
        if (m_views!=null)
        {
            int vvid = getFocussedVVID();
            m_paint.setTextSize(32.0f);
            float text_size = m_paint.getTextSize();
            for (int n=0; n<m_views.size(); n++)
            {
                VirtualView vv = m_views.get(n);
                if (vv!=null)
                {
                    m_paint.setColor(vvid == vv.m_id  ? Color.YELLOW : Color.RED);
                    m_paint.setStyle(Paint.Style.STROKE);
                    // Stroke width is 5% of the item width, e.g. 10 px for an item 200 px wide.
                    m_paint.setStrokeWidth(vv.m_bounds.width() * 0.05f);
                    c.drawRect(vv.m_bounds, m_paint);
                    m_paint.setStyle(Paint.Style.FILL);
                    m_paint.setColor(Color.BLACK);
                    float x = vv.m_bounds.left;
                    float y = vv.m_bounds.top;
                    // The first baseline sits one text size (32) below the top edge, and each
                    // drawn line then adds its own measured height.
                    y += text_size;
                    // %08x prints the user data as eight zero-padded hex digits, e.g. 255 becomes
                    // 000000ff.
                    y += drawText(c, m_paint, x, y, String.format("%08x", vv.m_user_data));
                    y += drawText(c, m_paint, x, y, (vv.m_text!= null) ? vv.m_text : "null");
                }
            }
        }
    }
}
