/*
 * Stand-in for edu.psu.geovista.ui.event.SelectionEvent of the GeoVISTA Studio toolkit, which no
 * package registry serves. Only what the regionalization views use.
 */
package edu.psu.geovista.ui.event;

import java.util.EventObject;

/**
 * Tells that a view has selected some data items. The selection is the array of the indices of
 * the selected items, which are the feature (row) indices of the loaded data set.
 */
public class SelectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int[] selection;

	/**
	 * @param source
	 *            the view that made the selection
	 * @param selection
	 *            indices of the selected data items; an empty array clears the selection
	 */
	public SelectionEvent(Object source, int[] selection) {
		super(source);
		this.selection = selection;
	}

	public int[] getSelection() {
		return selection;
	}
}
