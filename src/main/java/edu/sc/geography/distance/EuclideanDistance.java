package edu.sc.geography.distance;

/**
 * Euclidean distances between the rows of a data matrix, worked out when asked for.
 */
public class EuclideanDistance extends Distance
{
	private float[][] data;
	// the full matrix, made at the first getMatrix()
	private float[][] matrix = null;

	/**
	 * @param data data[item][dimension]
	 */
	public EuclideanDistance(float[][] data)
	{
		this.data = data;
	}

	@Override
	public double getDist(int i, int j)
	{
		double sum = 0;
		for (int d = 0; d < data[i].length; d++)
		{
			double diff = data[i][d] - data[j][d];
			sum += diff * diff;
		}
		return Math.sqrt(sum);
	}

	@Override
	public float[][] getMatrix()
	{
		if (matrix == null)
		{
			matrix = new float[data.length][data.length];
			for (int i = 0; i < data.length; i++)
				for (int j = i + 1; j < data.length; j++)
					matrix[i][j] = matrix[j][i] = (float) getDist(i, j);
		}
		return matrix;
	}
}
