package edu.sc.geography.map;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A map of layers of shapes, fitted to the panel. Layers are painted in the order they were added
 * and each has an id that stays the same when the layer is replaced. The data layer holds one
 * shape per data item (feature), so a selection on the map is a set of feature indices, and the
 * map takes part in the selection coordination both ways: in select mode it fires the picked
 * features, and it shows the selection made in other views. The indication layer is the one whose
 * shape under the mouse is outlined.
 */
public class Map extends JPanel implements SelectionListener {
	private static final long serialVersionUID = 1L;

	private static final int PAN = 0;
	private static final int SELECT = 1;

	private static final Color selectionColor = new Color(255, 230, 0, 170);
	private static final Color indicationColor = Color.red;

	/**
	 * Layers in painting order.
	 */
	private Vector layers = new Vector();

	/**
	 * Colours of the shapes by layer id. They belong to the id, so they stay when the layer under
	 * that id is replaced.
	 */
	private HashMap<Integer, Color[]> layerColors = new HashMap<Integer, Color[]>();
	private HashMap<Integer, String[]> labels = new HashMap<Integer, String[]>();
	private HashMap<Integer, Boolean> labelVisible = new HashMap<Integer, Boolean>();

	private int nextId = 0;
	private int dataLayerId = -1;
	private int indicationLayerId = -1;

	/**
	 * Shape of the indication layer under the mouse, -1 for none.
	 */
	private int indicated = -1;

	/**
	 * selected[i] is true if feature i (shape i of the data layer) is selected; null for none.
	 */
	private boolean[] selected = null;

	private boolean selectEnabled = true;
	private int mode = SELECT;

	/**
	 * Pan and zoom of the user, applied after the map is fitted to the panel.
	 */
	private AffineTransform view = new AffineTransform();

	/**
	 * Bounds of all shapes in map coordinates; null when the layers have changed since.
	 */
	private Rectangle2D bounds = null;

	private Point pressPoint;
	private Point dragPoint;
	private boolean panning;

	public Map() {
		setBackground(Color.white);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressPoint = e.getPoint();
				dragPoint = null;
				panning = mode == PAN || SwingUtilities.isRightMouseButton(e);
			}

			public void mouseDragged(MouseEvent e) {
				if (panning) {
					view.preConcatenate(AffineTransform.getTranslateInstance(e.getX() - pressPoint.x, e.getY()
							- pressPoint.y));
					pressPoint = e.getPoint();
				} else {
					dragPoint = e.getPoint();
				}
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				if (!panning && mode == SELECT && SwingUtilities.isLeftMouseButton(e)) {
					select(pressPoint, e.getPoint(), e.isShiftDown());
				}
				dragPoint = null;
				repaint();
			}

			public void mouseClicked(MouseEvent e) {
				// A double click brings back the whole map.
				if (e.getClickCount() == 2) {
					view = new AffineTransform();
					repaint();
				}
			}

			public void mouseMoved(MouseEvent e) {
				indicate(e.getPoint());
			}

			public void mouseExited(MouseEvent e) {
				indicated = -1;
				repaint();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				// Zooms about the mouse point, 1.2 times per notch.
				double f = Math.pow(1.2, -e.getWheelRotation());
				AffineTransform z = AffineTransform.getTranslateInstance(e.getX(), e.getY());
				z.scale(f, f);
				z.translate(-e.getX(), -e.getY());
				view.preConcatenate(z);
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	/**
	 * Mouse use of the map, for the help frame.
	 */
	public static String getHelp() {
		return "Map:\n"
				+ "  - Move the mouse over the map to outline the unit (or, after a regionalization, the region) under it; "
				+ "a tip shows its name where names are known.\n"
				+ "  - Mouse wheel: zoom in and out at the mouse. Double click: show the whole map again.\n"
				+ "  - Select mode: click a unit to select it, or drag a box to select the units it touches; "
				+ "hold Shift to add to the selection; a click outside the units clears it. "
				+ "The selection is shown in the other views.\n"
				+ "  - Pan mode: drag the map to move it. In either mode the right button drags the map.\n";
	}

	/**
	 * Adds the main layer, with one shape per data item; its shapes are the ones selected.
	 * 
	 * @param type
	 *            ESRI shape type code: 3 polyline, otherwise polygons (5)
	 */
	public Layer addDataLayer(Shape[] shapes, int type) {
		Layer l;
		if (type == 3) {
			l = new LayerPolyLine(shapes, type);
		} else {
			l = new LayerPolygon(shapes, type);
		}
		addLayer(l);
		dataLayerId = l.getId();
		indicationLayerId = dataLayerId;
		selected = null;
		return l;
	}

	/**
	 * Adds a layer on top of the others and gives it the next id.
	 */
	public Layer addLayer(Layer l) {
		l.setId(nextId++);
		layers.addElement(l);
		bounds = null;
		repaint();
		return l;
	}

	/**
	 * @return the layer with this id, or null
	 */
	public Layer getLayer(int id) {
		Object[] ls = layers.toArray();
		for (int i = 0; i < ls.length; i++) {
			if (((Layer) ls[i]).getId() == id) {
				return (Layer) ls[i];
			}
		}
		return null;
	}

	/**
	 * Puts the layer in place of the layer with this id; it takes that id and place. If no layer
	 * has the id (removeAllLayers dropped it), the layer is added on top under that id, so the
	 * id a caller kept stays valid.
	 * 
	 * @return the new layer
	 */
	public Layer replaceLayer(Layer l, int id) {
		l.setId(id);
		int i = 0;
		while (i < layers.size() && ((Layer) layers.elementAt(i)).getId() != id)
			i++;
		if (i < layers.size()) {
			layers.setElementAt(l, i);
		} else {
			layers.addElement(l);
			nextId = Math.max(nextId, id + 1);
		}
		bounds = null;
		indicated = -1;
		repaint();
		return l;
	}

	/**
	 * Clears the map for a new data set; ids start again from 0.
	 */
	public void removeAllLayers() {
		layers.removeAllElements();
		layerColors.clear();
		labels.clear();
		labelVisible.clear();
		nextId = 0;
		dataLayerId = -1;
		indicationLayerId = -1;
		indicated = -1;
		selected = null;
		view = new AffineTransform();
		bounds = null;
		repaint();
	}

	public Color[] getLayerColors(int id) {
		return layerColors.get(id);
	}

	/**
	 * Colours of the shapes of the layer with this id, used when the layer is filled.
	 */
	public void setLayerColors(Color[] c, int id) {
		layerColors.put(id, c);
		repaint();
	}

	public void setIndicationLayer(int id) {
		indicationLayerId = id;
		indicated = -1;
		repaint();
	}

	public void setVisibleLayer(int id, boolean b) {
		Layer l = getLayer(id);
		if (l != null) {
			l.setVisible(b);
		}
		repaint();
	}

	/**
	 * Allows or forbids select mode; forbidding it leaves select mode for pan mode.
	 */
	public void setSelectActionEnabled(boolean b) {
		selectEnabled = b;
		if (!b && mode == SELECT) {
			panAction();
		}
	}

	public void panAction() {
		mode = PAN;
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	/**
	 * Switches to select mode, if it is allowed.
	 */
	public void selectAction() {
		if (selectEnabled) {
			mode = SELECT;
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Labels of the shapes of a layer, drawn at their centres while they are visible.
	 */
	public void setLabel(String[] l, int id) {
		labels.put(id, l);
		repaint();
	}

	public void setLabelVisible(boolean b, int id) {
		labelVisible.put(id, b);
		repaint();
	}

	/**
	 * Shows the selection made in another view: the selected features are highlighted.
	 */
	public void selectionChanged(SelectionEvent e) {
		Layer d = getLayer(dataLayerId);
		if (d == null) {
			return;
		}
		int[] sel = e.getSelection();
		selected = new boolean[d.getShapes().length];
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] >= 0 && sel[i] < selected.length) {
				selected[sel[i]] = true;
			}
		}
		repaint();
	}

	/**
	 * Map coordinates (y up) to the panel: the bounds of all shapes fitted into the panel with a
	 * margin, then the user's pan and zoom.
	 */
	private AffineTransform getMapTransform() {
		if (bounds == null) {
			Object[] ls = layers.toArray();
			for (int i = 0; i < ls.length; i++) {
				Shape[] shapes = ((Layer) ls[i]).getShapes();
				for (int j = 0; j < shapes.length; j++) {
					Rectangle2D b = shapes[j].getBounds2D();
					// An empty path (no edge) has no place on the map.
					if (b.isEmpty() && b.getX() == 0 && b.getY() == 0) {
						continue;
					}
					bounds = bounds == null ? b : bounds.createUnion(b);
				}
			}
		}
		AffineTransform t = new AffineTransform(view);
		if (bounds == null) {
			return t;
		}
		double margin = 10;
		double w = getWidth() - 2 * margin;
		double h = getHeight() - 2 * margin;
		double s = Math.min(w / bounds.getWidth(), h / bounds.getHeight());
		double dx = margin + (w - bounds.getWidth() * s) / 2;
		double dy = margin + (h - bounds.getHeight() * s) / 2;
		t.translate(dx, getHeight() - dy);
		t.scale(s, -s);
		t.translate(-bounds.getMinX(), -bounds.getMinY());
		return t;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform t = getMapTransform();

		Object[] ls = layers.toArray();
		for (int i = 0; i < ls.length; i++) {
			Layer l = (Layer) ls[i];
			if (l.isVisible() && l instanceof LayerPolygon) {
				((LayerPolygon) l).paintFill(g2, t, layerColors.get(l.getId()));
			}
		}

		// The selected features are filled over all layers, and outlined after the layers.
		Layer d = getLayer(dataLayerId);
		boolean[] sel = selected;
		if (d != null && sel != null) {
			g2.setColor(selectionColor);
			for (int i = 0; i < sel.length && i < d.getShapes().length; i++) {
				if (sel[i]) {
					g2.fill(t.createTransformedShape(d.getShapes()[i]));
				}
			}
		}

		for (int i = 0; i < ls.length; i++) {
			Layer l = (Layer) ls[i];
			if (l.isVisible()) {
				l.paintOutline(g2, t, layerColors.get(l.getId()));
				paintLabels(g2, t, l);
			}
		}

		if (d != null && sel != null) {
			g2.setColor(Color.black);
			g2.setStroke(new BasicStroke(1.5f));
			for (int i = 0; i < sel.length && i < d.getShapes().length; i++) {
				if (sel[i]) {
					g2.draw(t.createTransformedShape(d.getShapes()[i]));
				}
			}
		}

		Layer il = getLayer(indicationLayerId);
		if (il != null && indicated >= 0 && indicated < il.getShapes().length) {
			g2.setColor(indicationColor);
			g2.setStroke(new BasicStroke(2.5f));
			g2.draw(t.createTransformedShape(il.getShapes()[indicated]));
		}

		if (dragPoint != null) {
			g2.setColor(Color.blue);
			g2.setStroke(new BasicStroke(1f));
			g2.draw(getRectangle(pressPoint, dragPoint));
		}
	}

	private void paintLabels(Graphics2D g2, AffineTransform t, Layer l) {
		String[] text = labels.get(l.getId());
		Boolean show = labelVisible.get(l.getId());
		if (text == null || (show != null && !show.booleanValue())) {
			return;
		}
		g2.setColor(Color.black);
		FontMetrics fm = g2.getFontMetrics();
		Shape[] shapes = l.getShapes();
		for (int i = 0; i < shapes.length && i < text.length; i++) {
			Rectangle2D b = t.createTransformedShape(shapes[i]).getBounds2D();
			g2.drawString(text[i], (float) (b.getCenterX() - fm.stringWidth(text[i]) / 2.0),
					(float) (b.getCenterY() + fm.getAscent() / 2.0));
		}
	}

	private static Rectangle getRectangle(Point a, Point b) {
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	/**
	 * Outlines the shape of the indication layer under the mouse and shows its name as a tip.
	 */
	private void indicate(Point p) {
		Layer l = getLayer(indicationLayerId);
		int found = -1;
		if (l != null && l.isVisible()) {
			Point2D q = toMap(p);
			Shape[] shapes = l.getShapes();
			for (int i = 0; i < shapes.length && q != null; i++) {
				if (shapes[i].contains(q)) {
					found = i;
					break;
				}
			}
		}
		if (found != indicated) {
			indicated = found;
			String[] names = null;
			if (l != null) {
				names = l.getShpNames() != null ? l.getShpNames() : labels.get(l.getId());
			}
			setToolTipText(found >= 0 && names != null && found < names.length ? names[found] : null);
			repaint();
		}
	}

	private Point2D toMap(Point p) {
		try {
			return getMapTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	/**
	 * Selects the features of the data layer at a click, or touching the dragged box, and fires
	 * the selection.
	 * 
	 * @param add
	 *            keep the features selected before
	 */
	private void select(Point from, Point to, boolean add) {
		Layer d = getLayer(dataLayerId);
		if (d == null) {
			return;
		}
		Shape[] shapes = d.getShapes();
		if (!add || selected == null) {
			selected = new boolean[shapes.length];
		}
		Rectangle r = getRectangle(from, to);
		Rectangle2D box = null;
		Point2D q = null;
		try {
			AffineTransform inv = getMapTransform().createInverse();
			// A drag of a few pixels is still a click.
			if (r.width < 3 && r.height < 3) {
				q = inv.transform(to, null);
			} else {
				box = inv.createTransformedShape(r).getBounds2D();
			}
		} catch (NoninvertibleTransformException e) {
			return;
		}
		for (int i = 0; i < shapes.length; i++) {
			if (box != null ? shapes[i].intersects(box) : shapes[i].contains(q)) {
				selected[i] = true;
			}
		}

		int cnt = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				cnt++;
			}
		}
		int[] sel = new int[cnt];
		cnt = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				sel[cnt++] = i;
			}
		}
		repaint();
		fireSelectionChanged(new SelectionEvent(this, sel));
	}

	/**
	 * Adds a listener to be told of the features selected on the map.
	 */
	public void addSelectionListener(SelectionListener l) {
		listenerList.add(SelectionListener.class, l);
	}

	public void removeSelectionListener(SelectionListener l) {
		listenerList.remove(SelectionListener.class, l);
	}

	protected void fireSelectionChanged(SelectionEvent e) {
		SelectionListener[] listeners = listenerList.getListeners(SelectionListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].selectionChanged(e);
		}
	}
}
