package edu.sc.geography.vis.hd;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.SOM.SOMCell;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.HD.BasicInstanceInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

import javax.swing.JPanel;

/**
 * Parallel coordinate plot of cells, e.g. the classes of one variable or the dense nodes of a SOM.
 * Each cell is a line through its (mean) value on each axis; the line is wider the more data items
 * the cell holds. A selection made in another view is shown by the cells that hold selected items.
 */
public class HDClusterViewer_New extends JPanel implements SelectionListener {
	private static final long serialVersionUID = 1L;

	private static final Color selectionColor = new Color(255, 210, 0);

	private String[] attNames;
	private BasicCell[] cells;

	/**
	 * selectedCnt[c] is the number of selected data items in cell c.
	 */
	private int[] selectedCnt;
	private int[] selection = new int[0];

	public HDClusterViewer_New() {
		setBackground(Color.white);
	}

	/**
	 * Names of the data dimensions; axis i is named after dimension getDimensions()[i] of the
	 * cells.
	 */
	public void setAttributeNames(String[] n) {
		attNames = n;
		repaint();
	}

	public void setCells(BasicCell[] c) {
		cells = c;
		countSelected();
		repaint();
	}

	/**
	 * Shows which cells hold the data items selected in another view.
	 */
	public void selectionChanged(SelectionEvent e) {
		selection = e.getSelection();
		countSelected();
		repaint();
	}

	/**
	 * Counts the selected data items of each cell. The instance of a SOM node is its codebook
	 * vector, not a data item, so SOM nodes hold none.
	 */
	private void countSelected() {
		if (cells == null) {
			return;
		}
		int maxId = -1;
		for (int i = 0; i < selection.length; i++) {
			maxId = Math.max(maxId, selection[i]);
		}
		boolean[] sel = new boolean[maxId + 1];
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] >= 0) {
				sel[selection[i]] = true;
			}
		}
		selectedCnt = new int[cells.length];
		for (int c = 0; c < cells.length; c++) {
			if (cells[c] instanceof SOMCell) {
				continue;
			}
			BasicInstanceInterface[] inst = cells[c].getInstances();
			for (int i = 0; i < inst.length; i++) {
				int id = ((BasicInstance) inst[i]).getId();
				if (id >= 0 && id < sel.length && sel[id]) {
					selectedCnt[c]++;
				}
			}
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (cells == null || cells.length == 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g2.getFontMetrics();

		int[] dims = cells[0].getDimensions();
		int nAxes = dims.length;
		int left = 70, right = 70, top = 25, bottom = 40;
		int w = getWidth() - left - right;
		int h = getHeight() - top - bottom;

		// axis positions and value ranges
		double[] x = new double[nAxes];
		double[] min = new double[nAxes];
		double[] max = new double[nAxes];
		for (int a = 0; a < nAxes; a++) {
			x[a] = nAxes == 1 ? left + w / 2.0 : left + a * w / (double) (nAxes - 1);
			min[a] = Double.POSITIVE_INFINITY;
			max[a] = Double.NEGATIVE_INFINITY;
			for (int c = 0; c < cells.length; c++) {
				double v = cells[c].getSyntheticValue(a);
				min[a] = Math.min(min[a], v);
				max[a] = Math.max(max[a], v);
			}
			// A single value sits in the middle of its axis.
			if (max[a] == min[a]) {
				min[a] -= 1;
				max[a] += 1;
			}
		}

		// axes, names and ranges
		g2.setStroke(new BasicStroke(1f));
		for (int a = 0; a < nAxes; a++) {
			g2.setColor(Color.gray);
			g2.drawLine((int) x[a], top, (int) x[a], top + h);
			g2.setColor(Color.black);
			String name = attNames != null && dims[a] < attNames.length ? attNames[dims[a]] : "V" + dims[a];
			g2.drawString(name, (float) (x[a] - fm.stringWidth(name) / 2.0), top + h + 2 * fm.getHeight());
			String hi = format(max[a]);
			String lo = format(min[a]);
			g2.drawString(hi, (float) (x[a] - fm.stringWidth(hi) / 2.0), top - 5);
			g2.drawString(lo, (float) (x[a] - fm.stringWidth(lo) / 2.0), top + h + fm.getHeight());
		}

		int maxCount = 1;
		boolean anySelected = false;
		for (int c = 0; c < cells.length; c++) {
			maxCount = Math.max(maxCount, cells[c].getInstances().length);
			anySelected |= selectedCnt[c] > 0;
		}

		// Cells holding selected items are drawn last, over a halo.
		for (int pass = 0; pass < 2; pass++) {
			for (int c = 0; c < cells.length; c++) {
				boolean sel = selectedCnt[c] > 0;
				if (sel != (pass == 1)) {
					continue;
				}
				float width = 1f + 5f * cells[c].getInstances().length / maxCount;
				GeneralPath line = new GeneralPath();
				for (int a = 0; a < nAxes; a++) {
					double y = top + h - (cells[c].getSyntheticValue(a) - min[a]) / (max[a] - min[a]) * h;
					if (a == 0) {
						line.moveTo(x[a], y);
					} else {
						line.lineTo(x[a], y);
					}
					Ellipse2D dot = new Ellipse2D.Double(x[a] - width - 1, y - width - 1, 2 * width + 2, 2 * width + 2);
					if (sel) {
						g2.setColor(selectionColor);
						g2.fill(new Ellipse2D.Double(x[a] - width - 4, y - width - 4, 2 * width + 8, 2 * width + 8));
					}
					g2.setColor(getCellColor(c, min[0], max[0], anySelected && !sel));
					g2.fill(dot);
				}
				if (sel) {
					g2.setColor(selectionColor);
					g2.setStroke(new BasicStroke(width + 6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2.draw(line);
				}
				g2.setColor(getCellColor(c, min[0], max[0], anySelected && !sel));
				g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.draw(line);
			}
		}
	}

	/**
	 * A SOM node keeps its colour on the SOM; other cells go from blue to red with their value on
	 * the first axis. Cells outside a selection are faded.
	 */
	private Color getCellColor(int c, double min, double max, boolean faded) {
		Color col;
		if (cells[c] instanceof SOMCell) {
			col = ((SOMCell) cells[c]).color;
		} else {
			float f = (float) ((cells[c].getSyntheticValue(0) - min) / (max - min));
			col = new Color(f, 0.2f, 1f - f);
		}
		if (faded) {
			col = new Color(col.getRed(), col.getGreen(), col.getBlue(), 60);
		}
		return col;
	}

	private static String format(double v) {
		return String.format("%.3g", v);
	}
}
