package edu.sc.geography.data;

import java.util.Arrays;

/**
 * A table of InstanceData rows with attribute names. Instance i is row i, and attribute d of
 * every row is named getAttNames()[d]. Each attribute is standardized across the rows when the
 * set is made.
 */
public class DataSetByInstances
{
	private InstanceData[] instances;
	private String[] attNames;

	public DataSetByInstances(InstanceData[] instances, String[] attNames)
	{
		this.instances = instances;
		this.attNames = attNames;

		double[] column = new double[instances.length];
		for (int d = 0; d < attNames.length; d++)
		{
			for (int i = 0; i < instances.length; i++)
				column[i] = instances[i].getOriginalElementValue(d);
			// a constant attribute has no spread and is set to 0
			if (normalizingData(column) == null)
				Arrays.fill(column, 0);
			for (int i = 0; i < instances.length; i++)
				instances[i].setElement(d, column[i]);
		}
	}

	public String[] getAttNames()
	{
		return attNames;
	}

	public int getDimSize()
	{
		return attNames.length;
	}

	public int getInstSize()
	{
		return instances.length;
	}

	public InstanceData getInstance(int i)
	{
		return instances[i];
	}

	public InstanceData[] getInstances()
	{
		return instances;
	}

	/**
	 * Standardizes the values in place: (value - mean) / standard deviation, both taken over the
	 * values that are not NaN; NaN values stay NaN.
	 * 
	 * @param v the values
	 * @return {mean, standard deviation}, or null (v unchanged) when all values are equal
	 */
	public double[] normalizingData(double[] v)
	{
		double sum = 0;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		int count = 0;
		for (int i = 0; i < v.length; i++)
		{
			if (Double.isNaN(v[i])) continue;
			sum += v[i];
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
			count++;
		}
		if (count == 0 || min == max)
			return null;

		double mean = sum / count;
		double sq = 0;
		for (int i = 0; i < v.length; i++)
		{
			if (!Double.isNaN(v[i]))
				sq += (v[i] - mean) * (v[i] - mean);
		}
		double dev = Math.sqrt(sq / count);
		for (int i = 0; i < v.length; i++)
			v[i] = (v[i] - mean) / dev;
		return new double[]{mean, dev};
	}
}
