package com.jalraria.basicapp;

import android.graphics.Rect;

/**
 * One item that the engine draws inside a host view, presented to accessibility services as a view
 * of its own. m_bounds are relative to the host view.
 */
public class VirtualView
{
	public int m_id;
	public String m_text;
	public Rect m_bounds;
	public boolean m_selectable;
	public int m_user_data;

	public VirtualView(int id, String text, Rect bounds, boolean selectable, int user_data)
	{
		m_id = id;
		m_text = text;
		m_bounds = bounds;
		m_selectable = selectable;
		m_user_data = user_data;
	}

	public boolean isInBounds(int x, int y)
	{
		return m_bounds.contains(x, y);
	}
}
