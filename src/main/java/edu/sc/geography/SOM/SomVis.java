package edu.sc.geography.SOM;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;

/**
 * Draws a trained SOM: each node is a square shaded by its U-matrix value, with a circle in the
 * node's colour sized by the number of data cells it holds (their best matching node). Setting a
 * trained SOM, or selecting nodes with the mouse, tells the change listeners (the PCP reads
 * getDenseSOMCellsAsBasicCells()); a selection also tells the selection listeners (the data items
 * in the selected nodes). A selection made in another
 * view marks the nodes holding the selected items.
 */
public class SomVis extends JPanel implements SelectionListener {

	private static final long serialVersionUID = -2771367519405316221L;

	private static final Color SELECTED = Color.red;
	private static final Color HIGHLIGHTED = new Color(255, 140, 0);

	private String[] attNames;
	private BasicInstance[] dataCells;

	// the trained map taken from SomUmat; node (r, c) is codebook[r * cols + c]
	private int rows, cols;
	private float[][] codebook;
	private float[][] umat;
	private float umatMin, umatMax;
	private Color[] colors;

	// best matching node of each data cell, and the number of data cells per node
	private int[] cellNode;
	private int[] hits;
	private int maxHits;

	// nodes selected here with the mouse, and nodes holding items selected in another view
	private boolean[] selected;
	private boolean[] highlighted;

	// views told about the selection (linked by the coordination manager)
	private Vector<SelectionListener> selectionListeners = new Vector<SelectionListener>();

	// rubber band of the current drag
	private Point dragStart, dragEnd;

	public SomVis() {
		setBackground(Color.white);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
				dragEnd = null;
			}

			public void mouseDragged(MouseEvent e) {
				dragEnd = e.getPoint();
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				if (codebook == null || dragStart == null)
					return;
				selectNodes(e.getPoint());
				dragStart = null;
				dragEnd = null;
				repaint();
				fireStateChanged(new ChangeEvent(SomVis.this));
				fireSelectionChanged(new SelectionEvent(SomVis.this, getSelectedItems()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public String[] getAttNames() {
		return attNames;
	}

	public void setAttNames(String[] n) {
		attNames = n;
	}

	/**
	 * New data cells belong to a SOM yet to be trained, so the map shown so far is dropped; the
	 * cells are placed on the map by setSomUmat.
	 */
	public void setDataCells(BasicInstance[] c) {
		dataCells = c;
		codebook = null;
		repaint();
	}

	/**
	 * Takes the trained map and places each data cell on its best matching node.
	 */
	public void setSomUmat(SomUmat u) {
		rows = u.rows;
		cols = u.cols;
		codebook = u.codebook;
		umat = u.umat;
		umatMin = Float.MAX_VALUE;
		umatMax = -Float.MAX_VALUE;
		for (float[] row : umat) {
			for (float v : row) {
				umatMin = Math.min(umatMin, v);
				umatMax = Math.max(umatMax, v);
			}
		}

		colors = new Color[rows * cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				colors[r * cols + c] = nodeColor((float) r / (rows - 1), (float) c / (cols - 1));

		hits = new int[codebook.length];
		maxHits = 0;
		int n = dataCells == null ? 0 : dataCells.length;
		cellNode = new int[n];
		for (int i = 0; i < n; i++) {
			cellNode[i] = SomUmat.bestMatchingNode(dataCells[i].getVector(), codebook);
			hits[cellNode[i]]++;
			maxHits = Math.max(maxHits, hits[cellNode[i]]);
		}
		selected = new boolean[codebook.length];
		highlighted = new boolean[codebook.length];
		repaint();
		fireStateChanged(new ChangeEvent(this));
	}

	/**
	 * Colour of the node at relative position (y, x) in [0,1]: a blend of the four corner colours,
	 * so neighbouring (similar) nodes get similar colours.
	 */
	private static Color nodeColor(float y, float x) {
		int[][] corners = { { 215, 48, 39 }, { 254, 224, 60 }, { 49, 104, 189 }, { 60, 170, 90 } };
		int[] rgb = new int[3];
		for (int k = 0; k < 3; k++) {
			float top = corners[0][k] * (1 - x) + corners[1][k] * x;
			float bottom = corners[2][k] * (1 - x) + corners[3][k] * x;
			rgb[k] = Math.round(top * (1 - y) + bottom * y);
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * The nodes that hold data cells: among the selected nodes, or among all nodes when none is
	 * selected. Empty before a map is set.
	 */
	public SOMCell[] getDenseSOMCells() {
		if (codebook == null)
			return new SOMCell[0];
		boolean any = false;
		for (boolean s : selected)
			any |= s;
		int count = 0;
		for (int k = 0; k < codebook.length; k++)
			if (hits[k] > 0 && (!any || selected[k]))
				count++;
		SOMCell[] dense = new SOMCell[count];
		count = 0;
		for (int k = 0; k < codebook.length; k++)
			if (hits[k] > 0 && (!any || selected[k])) {
				dense[count] = new SOMCell(count, codebook[k], colors[k]);
				count++;
			}
		return dense;
	}

	public BasicCell[] getDenseSOMCellsAsBasicCells() {
		SOMCell[] dense = getDenseSOMCells();
		BasicCell[] cells = new BasicCell[dense.length];
		System.arraycopy(dense, 0, cells, 0, dense.length);
		return cells;
	}

	// ------------------------------------------------------------------ drawing

	// side of a node square in pixels, and the top-left corner of the grid
	private int side() {
		return Math.max(1, Math.min((getWidth() - 10) / cols, (getHeight() - 10) / rows));
	}

	private Rectangle nodeBounds(int r, int c) {
		int s = side();
		return new Rectangle(5 + c * s, 5 + r * s, s, s);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (codebook == null) {
			g2.setColor(Color.gray);
			g2.drawString("The SOM is shown here once it is trained.", 10, 20);
			return;
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int k = r * cols + c;
				Rectangle b = nodeBounds(r, c);
				// U-matrix: light = close to the neighbours, dark = far
				float u = umatMax > umatMin ? (umat[r][c] - umatMin) / (umatMax - umatMin) : 0;
				int grey = Math.round(245 - 185 * u);
				g2.setColor(new Color(grey, grey, grey));
				g2.fillRect(b.x, b.y, b.width, b.height);
				if (hits[k] > 0) {
					int d = Math.max(4, (int) (b.width * 0.85 * Math.sqrt((double) hits[k] / maxHits)));
					int x = b.x + (b.width - d) / 2, y = b.y + (b.height - d) / 2;
					g2.setColor(colors[k]);
					g2.fillOval(x, y, d, d);
					g2.setColor(Color.darkGray);
					g2.drawOval(x, y, d, d);
					if (highlighted[k]) {
						g2.setColor(HIGHLIGHTED);
						g2.setStroke(new BasicStroke(3));
						g2.drawOval(x - 2, y - 2, d + 4, d + 4);
						g2.setStroke(new BasicStroke(1));
					}
				}
				if (selected[k]) {
					g2.setColor(SELECTED);
					g2.setStroke(new BasicStroke(2));
					g2.drawRect(b.x + 1, b.y + 1, b.width - 2, b.height - 2);
					g2.setStroke(new BasicStroke(1));
				}
			}
		}
		if (dragStart != null && dragEnd != null) {
			g2.setColor(Color.black);
			g2.draw(rubberBand(dragEnd));
		}
	}

	private Rectangle rubberBand(Point end) {
		return new Rectangle(Math.min(dragStart.x, end.x), Math.min(dragStart.y, end.y),
				Math.abs(end.x - dragStart.x), Math.abs(end.y - dragStart.y));
	}

	// ------------------------------------------------------------------ selection

	/**
	 * A click selects the node under it, a drag the nodes whose centres lie in the rubber band;
	 * a click outside the grid clears the selection.
	 */
	private void selectNodes(Point end) {
		Rectangle band = dragEnd == null ? null : rubberBand(end);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				Rectangle b = nodeBounds(r, c);
				selected[r * cols + c] = band == null ? b.contains(end)
						: band.contains(b.getCenterX(), b.getCenterY());
			}
		}
	}

	/**
	 * Ids of the data cells on the selected nodes.
	 */
	private int[] getSelectedItems() {
		int count = 0;
		for (int i = 0; i < cellNode.length; i++)
			if (selected[cellNode[i]])
				count++;
		int[] items = new int[count];
		count = 0;
		for (int i = 0; i < cellNode.length; i++)
			if (selected[cellNode[i]])
				items[count++] = dataCells[i].getId();
		return items;
	}

	/**
	 * A selection made in another view: marks the nodes holding the selected data items.
	 */
	public void selectionChanged(SelectionEvent e) {
		if (codebook == null)
			return;
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int id : e.getSelection())
			ids.add(id);
		highlighted = new boolean[codebook.length];
		for (int i = 0; i < cellNode.length; i++)
			if (ids.contains(dataCells[i].getId()))
				highlighted[cellNode[i]] = true;
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged(ChangeEvent e) {
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}

	public void addSelectionListener(SelectionListener l) {
		selectionListeners.add(l);
	}

	public void removeSelectionListener(SelectionListener l) {
		selectionListeners.remove(l);
	}

	protected void fireSelectionChanged(SelectionEvent e) {
		for (SelectionListener l : selectionListeners)
			l.selectionChanged(e);
	}
}
