package edu.sc.geography.data.HD;

import edu.sc.geography.ordering.GenericOrderableInstance;

import java.util.ArrayList;

/**
 * A cell to be clustered: it holds the BasicInstance(s) of a spatial unit and looks at the
 * dimensions it was given. Dimension d of the cell is dimension dims[d] of its instances.
 */
public class BasicCell implements GenericOrderableInstance
{
	private int id;
	private int[] dims;
	private ArrayList<BasicInstance> instances = new ArrayList<BasicInstance>();

	private Object infoObject;
	private double encoding;

	/**
	 * A cell without data, for clustering from a dissimilarity matrix.
	 */
	public BasicCell(int id)
	{
		this.id = id;
		this.dims = new int[0];
	}

	/**
	 * @param id the cell id, its position among the cells
	 * @param dims the instance dimensions the cell looks at
	 * @param x always null in the callers; not used
	 * @param b always true in the callers; not used
	 */
	public BasicCell(int id, int[] dims, Object x, boolean b)
	{
		this.id = id;
		this.dims = dims;
	}

	/**
	 * @param inst the instance of the unit
	 * @param b false in the callers but one; not used
	 */
	public void addInstance(BasicInstance inst, boolean b)
	{
		instances.add(inst);
	}

	public BasicInstanceInterface[] getInstances()
	{
		return instances.toArray(new BasicInstanceInterface[instances.size()]);
	}

	public void changeID(int id)
	{
		this.id = id;
	}

	@Override
	public int getId()
	{
		return id;
	}

	public int[] getDimensions()
	{
		return dims;
	}

	public int getDimensionality()
	{
		return dims.length;
	}

	/**
	 * @return the mean over the cell's instances of the value of dimension d
	 */
	public double getSyntheticValue(int d)
	{
		double sum = 0;
		for (BasicInstance inst : instances)
			sum += inst.getElement(dims[d]);
		return sum / instances.size();
	}

	/**
	 * @return the sum over the cell's instances of the weight of dimension d
	 */
	public double getWeight(int d)
	{
		double sum = 0;
		for (BasicInstance inst : instances)
			sum += inst.getWeight(dims[d]);
		return sum;
	}

	/**
	 * @return true if a dimension of the cell is a rate, which has weights
	 */
	public boolean hasWeightedVariable()
	{
		for (BasicInstance inst : instances)
			for (int d = 0; d < dims.length; d++)
				if (inst.isRate(dims[d]))
					return true;
		return false;
	}

	@Override
	public double getEncoding()
	{
		return encoding;
	}

	@Override
	public void setEncoding(double coding)
	{
		encoding = coding;
	}

	@Override
	public Object getInfoObject()
	{
		return infoObject;
	}

	@Override
	public void setInfoObject(Object obj)
	{
		infoObject = obj;
	}
}
