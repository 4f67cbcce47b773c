package edu.sc.geography.util;

/**
 * A double key with two ids, sorted ascending by the key.
 */
public class SortableDoubleWithID implements Comparable
{
	private double val;
	private int id;
	private int id2;

	public SortableDoubleWithID(double v, int id, int id2)
	{
		this.val = v;
		this.id = id;
		this.id2 = id2;
	}

	public int getId()
	{
		return id;
	}

	public int getID2()
	{
		return id2;
	}

	@Override
	public int compareTo(Object o)
	{
		return Double.compare(val, ((SortableDoubleWithID) o).val);
	}
}
