package edu.sc.geography.data;

/**
 * One attribute value of an InstanceData row.
 */
public class DataElement
{
	double value;

	public DataElement(double v)
	{
		value = v;
	}
}
