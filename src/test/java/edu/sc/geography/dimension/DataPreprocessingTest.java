/*
 * Drives the DataPreprocessing variable chooser through its widgets after loading a three-variable
 * data set. Each list selection change fires subspaceSelected once, and getSelectedVariableIdx
 * reports indices in ascending order. With one variable selected, clicking the checkbox yields the
 * pair {v, v}. Loading data again empties the choice without any event.
 */
package edu.sc.geography.dimension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.sc.geography.data.DataElement;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.dimension.hypertree.SubspaceChooserEvent;
import edu.sc.geography.dimension.hypertree.SubspaceChooserListener;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class DataPreprocessingTest {

	/**
	 * Depth-first search returning the first component of the type, or null when there is none.
	 */
	private static Component find(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				return k;
			}
			if (k instanceof Container && find((Container) k, type) != null) {
				return find((Container) k, type);
			}
		}
		return null;
	}

	@Test
	void pickingVariablesFiresSubspaceSelected() {
		InstanceData[] rows = new InstanceData[2];
		for (int i = 0; i < 2; i++) {
			rows[i] = new InstanceData(new DataElement[] { new DataElement(i), new DataElement(2 * i),
					new DataElement(3 * i) }, 0, 0, i);
		}
		DataSetByInstances data = new DataSetByInstances(rows, new String[] { "pop", "cases", "income" });
		DataPreprocessing chooser = new DataPreprocessing();
		// One-element arrays let the anonymous listener record results that the test then reads.
		int[][] picked = { null };
		int[] fired = { 0 };
		chooser.addSubspaceChooserListener(new SubspaceChooserListener() {
			public void subspaceConstructed(SubspaceChooserEvent e) {
			}

			public void subspaceSelected(SubspaceChooserEvent e) {
				fired[0]++;
				picked[0] = chooser.getSelectedVariableIdx();
			}
		});

		chooser.setData(data);
		JList list = (JList) find(chooser, JList.class);
		// List positions equal variable indices, so this picks "income".
		list.setSelectedIndex(2);
		list.addSelectionInterval(0, 0);
		assertEquals(2, fired[0]);
		// Chosen as 2 then 0, but reported sorted as {0, 2}; the two changes gave two events.
		assertArrayEquals(new int[] { 0, 2 }, picked[0]);

		// one variable chosen twice is the univariate pair {v, v}
		list.setSelectedIndex(1);
		((JCheckBox) find(chooser, JCheckBox.class)).doClick();
		// The list change and the checkbox click each add one event.
		assertEquals(4, fired[0]);
		assertArrayEquals(new int[] { 1, 1 }, picked[0]);

		// a new data set clears the choice without firing
		chooser.setData(data);
		assertEquals(4, fired[0]);
		assertEquals(0, chooser.getSelectedVariableIdx().length);
	}
}
