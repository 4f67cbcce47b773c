package edu.sc.geography.util;

/**
 * A sort key with an id and a second id. The key starts as a String (a code) and may be
 * replaced by another Comparable, e.g. an Integer, for a later sort.
 */
public class SortableStringWithID implements Comparable
{
	private Comparable val;
	private int id;
	private int id2;

	public SortableStringWithID(String v, int id)
	{
		this.val = v;
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public int getID2()
	{
		return id2;
	}

	public void setID2(int id2)
	{
		this.id2 = id2;
	}

	public Comparable getVal()
	{
		return val;
	}

	public void setVal(Comparable v)
	{
		val = v;
	}

	/**
	 * Ascending by key; all keys must be of one type when sorting.
	 */
	@Override
	public int compareTo(Object o)
	{
		return val.compareTo(((SortableStringWithID) o).val);
	}
}
