package edu.sc.geography.data.HD;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

/**
 * An edge between two cells, with a length (their dissimilarity). Edges sort by length, shortest
 * first (Arrays.sort of the contiguity edges).
 */
public class BasicEdge implements GenericEdge, Comparable<BasicEdge>
{
	private BasicCell org;
	private BasicCell dest;
	private double length;

	/**
	 * The length is the Euclidean distance between the cells' values.
	 */
	public BasicEdge(BasicCell o, BasicCell d)
	{
		org = o;
		dest = d;
		double sum = 0;
		for (int k = 0; k < o.getDimensionality(); k++)
		{
			double diff = o.getSyntheticValue(k) - d.getSyntheticValue(k);
			sum += diff * diff;
		}
		length = Math.sqrt(sum);
	}

	public BasicEdge(BasicCell o, BasicCell d, float length)
	{
		org = o;
		dest = d;
		this.length = length;
	}

	/**
	 * The length is taken from the dissimilarity matrix: matrix[o.getId()][d.getId()].
	 */
	public BasicEdge(BasicCell o, BasicCell d, float[][] matrix)
	{
		this(o, d, matrix[o.getId()][d.getId()]);
	}

	/**
	 * @param length the length of the edge
	 * @param matrix the distance matrix the length was worked out from; not needed here
	 */
	public BasicEdge(BasicCell o, BasicCell d, float length, float[][] matrix)
	{
		this(o, d, length);
	}

	@Override
	public GenericOrderableInstance getOrg()
	{
		return org;
	}

	@Override
	public GenericOrderableInstance getDest()
	{
		return dest;
	}

	@Override
	public double getLength()
	{
		return length;
	}

	public int compareTo(BasicEdge e)
	{
		return Double.compare(length, e.length);
	}
}
