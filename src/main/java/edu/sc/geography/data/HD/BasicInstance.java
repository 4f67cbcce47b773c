package edu.sc.geography.data.HD;

/**
 * The processed vector of one spatial unit: the values used for clustering (normalized,
 * possibly weighted), the raw values or rates, and for rate dimensions their denominators.
 */
public class BasicInstance implements BasicInstanceInterface
{
	private int id;
	private float[] values;
	private float[] originalValues;
	private boolean[] rateType;
	private float[] rateDenominator;

	/**
	 * An instance without rate dimensions.
	 */
	public BasicInstance(int n, int id, double[] values, double[] originalValues)
	{
		this(n, id, toFloat(values), toFloat(originalValues), new boolean[values.length], null);
	}

	/**
	 * @param n the id of the last instance of the data set (callers pass n-1); not kept
	 * @param id the id of this instance, its position in the data set
	 * @param values the values used for clustering
	 * @param originalValues the raw values or rates
	 * @param rateType whether dimension d is a rate
	 * @param rateDenominator the denominator of each rate dimension, null if there is no rate
	 *            dimension. The callers fill one array for instance after instance, so the
	 *            instance keeps a copy of this and of rateType.
	 */
	public BasicInstance(int n, int id, float[] values, float[] originalValues, boolean[] rateType, float[] rateDenominator)
	{
		this.id = id;
		this.values = values;
		this.originalValues = originalValues;
		this.rateType = rateType.clone();
		if (rateDenominator != null)
			this.rateDenominator = rateDenominator.clone();
	}

	private static float[] toFloat(double[] v)
	{
		float[] f = new float[v.length];
		for (int i = 0; i < v.length; i++)
			f[i] = (float) v[i];
		return f;
	}

	public int getId()
	{
		return id;
	}

	public int getNumOfDimensions()
	{
		return values.length;
	}

	/**
	 * @return the value of dimension d used for clustering
	 */
	public double getElement(int d)
	{
		return values[d];
	}

	public float[] getVector()
	{
		return values;
	}

	@Override
	public double getOriginalElementValue(int d)
	{
		return originalValues[d];
	}

	public boolean isRate(int d)
	{
		return rateType[d];
	}

	@Override
	public double getWeight(int d)
	{
		if (rateType[d])
			return rateDenominator[d];
		return 1;
	}
}
