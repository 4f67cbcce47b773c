/*
 * Stand-in for edu.psu.geovista.app.coordinator.CoordinationManagerGUI of the GeoVISTA Studio
 * toolkit, which no package registry serves. The original is a GUI for wiring beans by hand; this
 * one only links the selection events of the beans it is given.
 */
package edu.psu.geovista.app.coordinator;

import edu.psu.geovista.ui.event.SelectionListener;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Links views so that a selection made in one of them is shown in the others. A bean that can
 * select has a public addSelectionListener(SelectionListener) and fires SelectionEvents; a bean
 * that shows a selection implements SelectionListener.
 */
public class CoordinationManagerGUI {

	private Vector beans = new Vector();

	public CoordinationManagerGUI() {
	}

	/**
	 * Connects the bean with every bean added before, both ways where the two sides allow it. A
	 * bean that is already here is not connected again, so a program may add its map on every
	 * load.
	 * 
	 * @param bean
	 *            a view
	 */
	public void addBean(Object bean) {
		if (beans.contains(bean)) {
			return;
		}
		for (int i = 0; i < beans.size(); i++) {
			Object old = beans.elementAt(i);
			connect(bean, old);
			connect(old, bean);
		}
		beans.addElement(bean);
	}

	/**
	 * Registers the listener with the source, if the source can select and the listener can show a
	 * selection.
	 */
	private void connect(Object source, Object listener) {
		if (!(listener instanceof SelectionListener)) {
			return;
		}
		try {
			Method m = source.getClass().getMethod("addSelectionListener", SelectionListener.class);
			m.invoke(source, listener);
		} catch (NoSuchMethodException e) {
			// this bean does not select
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
