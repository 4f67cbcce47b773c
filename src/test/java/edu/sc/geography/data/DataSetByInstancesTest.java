/*
 * Checks normalizingData on a raw array. It returns the mean and population sd of the non-NaN
 * values and rewrites them in place as z-scores. For {1, NaN, 3} that is {2, 1}, with values {-1,
 * NaN, 1}; all-equal values give null and stay unchanged.
 */
package edu.sc.geography.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataSetByInstancesTest
{
	@Test
	void normalizingDataStandardizesInPlaceAndSkipsNaN()
	{
		DataSetByInstances data = new DataSetByInstances(new InstanceData[0], new String[0]);
		double[] v = {1, Double.NaN, 3};

		assertArrayEquals(new double[]{2, 1}, data.normalizingData(v), 1e-12);
		assertArrayEquals(new double[]{-1, Double.NaN, 1}, v, 1e-12);

		double[] equal = {4, 4, Double.NaN};
		assertNull(data.normalizingData(equal));
		assertTrue(equal[0] == 4 && equal[1] == 4);
	}
}
