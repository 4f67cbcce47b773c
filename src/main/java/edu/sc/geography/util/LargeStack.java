package edu.sc.geography.util;

/**
 * A last-in first-out stack of ints kept in an array that doubles when full.
 */
public class LargeStack
{
	private int[] items = new int[1024];
	private int top = 0;

	public void pushIn(int v)
	{
		if (top == items.length)
		{
			int[] larger = new int[items.length * 2];
			System.arraycopy(items, 0, larger, 0, top);
			items = larger;
		}
		items[top++] = v;
	}

	/**
	 * Removes and returns the top entry.
	 */
	public int popOut()
	{
		return items[--top];
	}

	public boolean hasMoreObjects()
	{
		return top > 0;
	}
}
