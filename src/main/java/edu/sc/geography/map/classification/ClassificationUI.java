package edu.sc.geography.map.classification;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Univariate classification of data cells into natural-break classes. When a classification is
 * done the change listeners are told, and the classes are then given as one cell per class, e.g.
 * for a parallel coordinate plot, and as their breaks.
 */
public class ClassificationUI extends JPanel {
	private static final long serialVersionUID = 1L;

	private double[] breaks;
	private BasicCell[] classCells;

	public ClassificationUI() {
	}

	/**
	 * Classifies the cells by one of their dimensions into k natural-break classes, then fires a
	 * change.
	 * 
	 * @param data
	 *            the data cells
	 * @param dim
	 *            the dimension classified
	 * @param k
	 *            the number of classes (fewer if there are fewer cells)
	 */
	public void setData(BasicInstance[] data, int dim, int k) {
		double[] v = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			v[i] = data[i].getElement(dim);
		}
		breaks = JenkOptimization.getBreaks(v, k);

		// A class cell looks at every dimension of the cells, so the plot shows them all.
		int[] dims = new int[data[0].getNumOfDimensions()];
		for (int d = 0; d < dims.length; d++) {
			dims[d] = d;
		}
		BasicCell[] cells = new BasicCell[breaks.length];
		int cnt = 0;
		for (int i = 0; i < data.length; i++) {
			int c = findClass(v[i]);
			if (cells[c] == null) {
				cells[c] = new BasicCell(c, dims, null, true);
				cnt++;
			}
			cells[c].addInstance(data[i], false);
		}
		// A class that no value falls in (equal breaks) gives no cell.
		classCells = new BasicCell[cnt];
		cnt = 0;
		for (int c = 0; c < cells.length; c++) {
			if (cells[c] != null) {
				classCells[cnt++] = cells[c];
			}
		}
		fireStateChanged();
	}

	/**
	 * @return the class of a value: the first class whose upper bound it does not exceed
	 */
	private int findClass(double value) {
		for (int i = 0; i < breaks.length; i++) {
			if (!(value > breaks[i])) {
				return i;
			}
		}
		return breaks.length - 1;
	}

	/**
	 * @return the upper bound of each class, ascending
	 */
	public double[] getBreaks() {
		return breaks;
	}

	/**
	 * @return one cell per class that holds cells, in class order; the cell id is the class
	 */
	public BasicCell[] getClassCells() {
		return classCells;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].stateChanged(e);
		}
	}
}
