package edu.sc.geography.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import edu.psu.geovista.app.coordinator.CoordinationManagerGUI;
import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;

import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class MapTest {

	private static void drag(Map map, int x1, int y1, int x2, int y2) {
		long t = System.currentTimeMillis();
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1,
				false, MouseEvent.BUTTON1));
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, t, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void unitsPickedOnTheMapReachACoordinatedView() {
		// three unit squares in a row; the map is fitted to 320 x 120 pixels, y up
		Shape[] units = { new Rectangle2D.Double(0, 0, 1, 1), new Rectangle2D.Double(1, 0, 1, 1),
				new Rectangle2D.Double(2, 0, 1, 1) };
		Map map = new Map();
		map.setSize(320, 120);
		map.addDataLayer(units, 5);
		int[][] got = { null };
		SelectionListener view = new SelectionListener() {
			public void selectionChanged(SelectionEvent e) {
				got[0] = e.getSelection();
			}
		};
		CoordinationManagerGUI cm = new CoordinationManagerGUI();
		cm.addBean(view);
		cm.addBean(map);

		drag(map, 160, 60, 160, 60); // click on the middle unit
		assertArrayEquals(new int[] { 1 }, got[0]);
		drag(map, 20, 30, 120, 90); // a box over the first two units
		assertArrayEquals(new int[] { 0, 1 }, got[0]);
		drag(map, 5, 5, 5, 5); // outside the units
		assertArrayEquals(new int[0], got[0]);

		// in pan mode a drag moves the map and selects nothing
		map.panAction();
		drag(map, 60, 60, 160, 60);
		assertArrayEquals(new int[0], got[0]);
	}
}
