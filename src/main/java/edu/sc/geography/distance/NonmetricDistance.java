package edu.sc.geography.distance;

/**
 * Distances given as a dissimilarity matrix, which need not be a metric.
 */
public class NonmetricDistance extends Distance
{
	private float[][] matrix;

	public NonmetricDistance(float[][] matrix)
	{
		this.matrix = matrix;
	}

	@Override
	public double getDist(int i, int j)
	{
		return matrix[i][j];
	}

	@Override
	public float[][] getMatrix()
	{
		return matrix;
	}
}
