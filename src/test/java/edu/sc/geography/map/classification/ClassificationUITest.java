/*
 * Feeds six single-value cells into ClassificationUI with three classes on dimension 0. It checks
 * one change event, the upper break of each class, and per class the member ids in input order and
 * their mean as the synthetic value.
 */
package edu.sc.geography.map.classification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.HD.BasicInstanceInterface;

import org.junit.jupiter.api.Test;

class ClassificationUITest {

	private static BasicInstance cell(int id, double v) {
		return new BasicInstance(5, id, new double[] { v }, new double[] { v });
	}

	@Test
	void classCellsHoldTheCellsOfEachClassAfterTheChange() {
		// The values form the groups {0.1, 0.2, 0.3}, {5.0, 5.1} and {9.0}, given out of order.
		BasicInstance[] data = { cell(0, 5.1), cell(1, 0.2), cell(2, 5.0), cell(3, 0.1), cell(4, 9.0), cell(5, 0.3) };
		ClassificationUI ui = new ClassificationUI();
		int[] fired = { 0 };
		ui.addChangeListener(e -> fired[0]++);

		ui.setData(data, 0, 3);

		assertEquals(1, fired[0]);
		// Each break is the largest value in its class.
		assertArrayEquals(new double[] { 0.3, 5.1, 9.0 }, ui.getBreaks(), 1e-6);
		BasicCell[] classes = ui.getClassCells();
		int[][] members = { { 1, 3, 5 }, { 0, 2 }, { 4 } };
		// 5.05 = (5.1 + 5.0) / 2; members 0 and 2 follow input order, not value order.
		double[] means = { 0.2, 5.05, 9.0 };
		assertEquals(3, classes.length);
		for (int c = 0; c < 3; c++) {
			BasicInstanceInterface[] inst = classes[c].getInstances();
			int[] ids = new int[inst.length];
			for (int i = 0; i < inst.length; i++) {
				ids[i] = ((BasicInstance) inst[i]).getId();
			}
			assertArrayEquals(members[c], ids);
			assertEquals(means[c], classes[c].getSyntheticValue(0), 1e-6);
		}
	}
}
