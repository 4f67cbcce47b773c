package edu.sc.geography.util;

import java.util.ArrayList;

/**
 * A last-in first-out stack of objects that grows as needed.
 */
public class Stack
{
	private ArrayList<Object> items;

	/**
	 * @param capacity the initial capacity
	 */
	public Stack(int capacity)
	{
		items = new ArrayList<Object>(capacity);
	}

	public void pushIn(Object v)
	{
		items.add(v);
	}

	/**
	 * Removes and returns the top entry.
	 */
	public Object popOut()
	{
		return items.remove(items.size() - 1);
	}

	public int size()
	{
		return items.size();
	}
}
