package edu.sc.geography.data.HD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BasicCellTest
{
	/**
	 * The loaders fill one rate-type and one denominator array for instance after instance;
	 * each instance keeps what it was given. A cell's dimension d is dims[d] of its instance.
	 */
	@Test
	void cellReadsItsDimensionsAndRateWeights()
	{
		boolean[] rate = {false, true};
		float[] denominator = {0, 500};
		BasicInstance first = new BasicInstance(1, 0, new float[]{1, 2}, new float[]{10, 0.02f}, rate, denominator);
		denominator[1] = 900;
		rate[1] = false;

		BasicCell cell = new BasicCell(0, new int[]{1}, null, true);
		cell.addInstance(first, false);
		assertEquals(2, cell.getSyntheticValue(0), 1e-9);
		assertEquals(500, cell.getWeight(0), 1e-9);
		assertTrue(cell.hasWeightedVariable());
		assertEquals(1, first.getWeight(0), 1e-9);

		BasicCell plain = new BasicCell(1, new int[]{0}, null, true);
		plain.addInstance(first, false);
		assertFalse(plain.hasWeightedVariable());
	}
}
