/*
 * Stand-in for edu.psu.geovista.ui.event.SelectionListener of the GeoVISTA Studio toolkit, which
 * no package registry serves.
 */
package edu.psu.geovista.ui.event;

import java.util.EventListener;

/**
 * A view that shows the selection made in other views.
 */
public interface SelectionListener extends EventListener {
	void selectionChanged(SelectionEvent e);
}
