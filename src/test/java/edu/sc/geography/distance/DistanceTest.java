/*
 * EuclideanDistance over (0,0), (3,4) and (3,0) gives 5 between rows 0 and 1. Its matrix is
 * symmetric with zero diagonal, for example 4 between rows 2 and 1.
 */
package edu.sc.geography.distance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DistanceTest
{
	@Test
	void euclideanRowsAndMatrix()
	{
		Distance d = new EuclideanDistance(new float[][]{{0, 0}, {3, 4}, {3, 0}});
		assertEquals(5, d.getDist(0, 1), 1e-9);
		float[][] m = d.getMatrix();
		assertEquals(4, m[2][1], 1e-6);
		assertEquals(m[1][2], m[2][1]);
		assertEquals(0, m[1][1]);
	}
}
