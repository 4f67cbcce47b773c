package edu.sc.geography.distance;

/**
 * Distances between the items 0..n-1 of a data set.
 */
public abstract class Distance
{
	public abstract double getDist(int i, int j);

	/**
	 * @return the n x n matrix of all distances
	 */
	public abstract float[][] getMatrix();
}
