package edu.sc.geography.data;

/**
 * One data row: raw attribute values, their normalized values (set by the DataSetByInstances
 * that holds the row), a location and an id.
 */
public class InstanceData
{
	private DataElement[] elements;
	private double[] normalized;
	private double x, y;
	private int id;

	/**
	 * @param elements the raw values, one per attribute
	 * @param x
	 * @param y
	 * @param id the row id, the row index in the loaders
	 */
	public InstanceData(DataElement[] elements, double x, double y, int id)
	{
		this.elements = elements;
		this.x = x;
		this.y = y;
		this.id = id;
		normalized = new double[elements.length];
	}

	public int getId()
	{
		return id;
	}

	/**
	 * @return the raw value of attribute d, NaN if it is missing
	 */
	public double getOriginalElementValue(int d)
	{
		return elements[d].value;
	}

	/**
	 * @return the standardized value of attribute d
	 */
	public double getElement(int d)
	{
		return normalized[d];
	}

	void setElement(int d, double v)
	{
		normalized[d] = v;
	}
}
