package edu.sc.geography.map.classification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class JenkOptimizationTest {

	@Test
	void breaksFallInTheGaps() {
		// three groups with wide gaps, given out of order; an even split (3,3,3) would not fit
		double[] v = { 21, 1, 12, 2, 30, 3, 11, 4, 10 };
		assertArrayEquals(new double[] { 4, 12, 30 }, JenkOptimization.getBreaks(v, 3), 0);
	}

	@Test
	void fewerValuesThanClassesGiveOneClassEach() {
		// e.g. 9 colour classes asked for 2 regions
		assertArrayEquals(new double[] { 0.2, 0.7 }, JenkOptimization.getBreaks(new double[] { 0.7, 0.2 }, 9), 0);
	}
}
