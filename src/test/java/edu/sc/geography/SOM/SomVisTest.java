/*
 * Trains a SomUmat on two far-apart groups of points and shows it in a 200 by 200 SomVis,
 * coordinated with a selection listener through CoordinationManagerGUI. A simulated left press and
 * release over the node that wins point 0 must fire one change on the view. It must also send the
 * listener exactly the ids of the data cells mapped to that node. Finally, it must leave that node
 * as the only dense SOM cell, whose synthetic value equals the node's codebook weight.
 */
package edu.sc.geography.SOM;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import edu.psu.geovista.app.coordinator.CoordinationManagerGUI;
import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;

class SomVisTest {

	/** A view that shows selections, as the map does. */
	public static class Shower implements SelectionListener {
		/**
		 * Ids from the most recent selection event; stays null until one arrives.
		 */
		int[] shown;

		public void selectionChanged(SelectionEvent e) {
			shown = e.getSelection();
		}
	}

	@Test
	void clickingASomCellFiresItsDataItemsAndGivesItAsDenseCell() {
		// two far apart groups of data cells, ids 100..111
		float[][] v = new float[12][];
		BasicInstance[] cells = new BasicInstance[12];
		for (int i = 0; i < 12; i++) {
			// x is 0 for ids 100 to 105 and 10 for 106 to 111, while y varies by at most 0.02, so
			// each group is tight.
			v[i] = new float[] { i < 6 ? 0 : 10, (i % 3) * 0.01f };
			cells[i] = new BasicInstance(11, 100 + i, v[i], v[i], new boolean[2], null);
		}
		SomUmat som = new SomUmat();
		som.train(v);
		SomVis vis = new SomVis();
		vis.setSize(200, 200);
		vis.setDataCells(cells);
		vis.setSomUmat(som);
		int[] changes = { 0 };
		vis.addChangeListener(e -> changes[0]++);
		Shower map = new Shower();
		CoordinationManagerGUI cm = new CoordinationManagerGUI();
		cm.addBean(vis);
		cm.addBean(map);

		// click the centre of the node holding data cell 0
		int node = SomUmat.bestMatchingNode(v[0], som.codebook);
		// Layout the test assumes for SomVis: square node cells of the smaller of 190/cols and
		// 190/rows pixels, offset 5 pixels, numbered row-major. The click goes to the centre of
		// that cell.
		int side = Math.min(190 / som.cols, 190 / som.rows);
		int x = 5 + (node % som.cols) * side + side / 2, y = 5 + (node / som.cols) * side + side / 2;
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			vis.dispatchEvent(new MouseEvent(vis, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));

		assertEquals(1, changes[0]);
		List<Integer> expected = new ArrayList<Integer>();
		// The loop runs upward, so expected ids are ascending and the selection must arrive in
		// that same order.
		for (int i = 0; i < 12; i++)
			if (SomUmat.bestMatchingNode(v[i], som.codebook) == node)
				expected.add(100 + i);
		assertTrue(expected.contains(100));
		assertArrayEquals(expected.stream().mapToInt(Integer::intValue).toArray(), map.shown);
		BasicCell[] dense = vis.getDenseSOMCellsAsBasicCells();
		assertEquals(1, dense.length);
		assertEquals(som.codebook[node][0], dense[0].getSyntheticValue(0), 1e-6);
	}
}
