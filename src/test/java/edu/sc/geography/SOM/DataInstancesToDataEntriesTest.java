/*
 * Checks the panel that turns a DataSetByInstances into weighted, standardized cells for the SOM,
 * driving it only through its Swing widgets. Four rows are loaded and variables 0 and 2 are
 * picked. The first variable's combo is set to index 2, which the test reads as "a divided by b",
 * and its weight field is set to 2. OK is then pressed, and the resulting names, cells and
 * DataEntries vectors are read back. The assertions pin down five things: exactly one change
 * event, the NaN row dropped, ids kept, raw values and weights kept per cell, and each cell's
 * vector shared with DataEntries.
 */
package edu.sc.geography.SOM;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import edu.sc.geography.data.DataElement;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.HD.BasicInstance;

class DataInstancesToDataEntriesTest {

	/**
	 * Depth-first walk that collects every component of the type, nested containers included, in
	 * getComponents order; the test depends on that order when it takes element 0.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				found.add(type.cast(x));
			if (x instanceof Container)
				find((Container) x, type, found);
		}
		return found;
	}

	/**
	 * The last constructor argument is the id that the resulting cell must report.
	 */
	private static InstanceData row(int id, double a, double b, double c) {
		return new InstanceData(new DataElement[] { new DataElement(a), new DataElement(b), new DataElement(c) }, 0, 0, id);
	}

	@Test
	void okGivesWeightedNormalizedCellsWithoutTheRowsMissingAValue() {
		// Row 3 has NaN in c and must yield no cell, yet its rate 8/2 = 4 still enters the mean
		// and sd of a/b in the expected values.
		DataSetByInstances data = new DataSetByInstances(new InstanceData[] {
				row(0, 2, 1, 10), row(1, 4, 2, 20), row(2, 6, 1, 30), row(3, 8, 2, Double.NaN) },
				new String[] { "a", "b", "c" });
		DataInstancesToDataEntries panel = new DataInstancesToDataEntries();
		int[] fired = { 0 };
		panel.addChangeListener(e -> fired[0]++);
		panel.setDataInstances(data);
		panel.setSelectedDimensions(new int[] { 0, 2 });

		// a divided by b with weight 2; c as it is
		find(panel, JComboBox.class, new ArrayList<JComboBox>()).get(0).setSelectedIndex(2);
		find(panel, JTextField.class, new ArrayList<JTextField>()).get(0).setText("2");
		for (JButton b : find(panel, JButton.class, new ArrayList<JButton>()))
			if ("OK".equals(b.getText()))
				b.doClick();

		assertEquals(1, fired[0]);
		assertArrayEquals(new String[] { "a/b", "c" }, panel.getAttNames());
		// the rates 2, 2, 6, 4 standardized (mean 3.5, sd sqrt(2.75)) times 2; c standardized over 10, 20, 30
		double sd = Math.sqrt(2.75), sdc = Math.sqrt(200 / 3.0);
		// Worked numbers: rates 2, 2, 6, 4 give mean 3.5 and population variance 11/4. Row 2 is
		// therefore 2 * 2.5 / 1.658 ≈ 3.015. For c, mean 20 and variance 200/3 give row 0 as -10 /
		// 8.165 ≈ -1.225.
		double[][] expected = { { 2 * (2 - 3.5) / sd, -10 / sdc }, { 2 * (2 - 3.5) / sd, 0 }, { 2 * (6 - 3.5) / sd, 10 / sdc } };
		BasicInstance[] cells = panel.getDataCells();
		assertEquals(3, cells.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(i, cells[i].getId());
			assertEquals(expected[i][0], cells[i].getElement(0), 1e-5);
			assertEquals(expected[i][1], cells[i].getElement(1), 1e-5);
			assertTrue(cells[i].isRate(0));
			// Identity, not equality: the cell and the DataEntries must hold the same array
			// object.
			assertSame(cells[i].getVector(), panel.getMtEntries().getVectors()[i]);
		}
		// Original values are the raw rate 6 and raw c value 30, not their standardized forms.
		assertEquals(6, cells[2].getOriginalElementValue(0), 1e-6);
		assertEquals(2, cells[1].getWeight(0), 1e-6);
		assertEquals(30, cells[2].getOriginalElementValue(1), 1e-6);
	}
}
