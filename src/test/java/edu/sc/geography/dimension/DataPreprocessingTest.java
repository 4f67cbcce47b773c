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

import javax.swing.JList;

import org.junit.jupiter.api.Test;

class DataPreprocessingTest {

	private static JList findList(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JList) {
				return (JList) k;
			}
			if (k instanceof Container && findList((Container) k) != null) {
				return findList((Container) k);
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
		JList list = findList(chooser);
		list.setSelectedIndex(2);
		list.addSelectionInterval(0, 0);
		assertEquals(2, fired[0]);
		assertArrayEquals(new int[] { 0, 2 }, picked[0]);

		// a new data set clears the choice without firing
		chooser.setData(data);
		assertEquals(2, fired[0]);
		assertEquals(0, chooser.getSelectedVariableIdx().length);
	}
}
