package edu.sc.geography.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A layer of shapes on a {@link Map}. The map gives each added layer an id; the shapes are in map
 * coordinates and the map transforms them to the panel when it paints.
 */
public abstract class Layer {

	protected Shape[] shapes;

	/**
	 * ESRI shape type code of the shapes: 5 polygon, 3 polyline.
	 */
	protected int type;

	/**
	 * Set by the map when the layer is added; -1 while the layer is on no map.
	 */
	private int id = -1;

	protected Color drawColor = Color.darkGray;
	protected float lineWidth = 1f;
	protected boolean fill = true;
	protected boolean visible = true;

	/**
	 * Names of the shapes, e.g. their shape IDs; null when not set.
	 */
	protected String[] shpNames;

	public Layer(Shape[] shapes, int type) {
		this.shapes = shapes;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public Shape[] getShapes() {
		return shapes;
	}

	/**
	 * Outline width in pixels.
	 */
	public void setDefaultLineWidth(float w) {
		lineWidth = w;
	}

	/**
	 * Outline colour.
	 */
	public void setDrawColor(Color c) {
		drawColor = c;
	}

	/**
	 * Fills the shapes, with the map's colours for this layer or the layer's fill colour, or only
	 * outlines them.
	 */
	public void setFill(boolean b) {
		fill = b;
	}

	public void setShpNames(String[] names) {
		shpNames = names;
	}

	String[] getShpNames() {
		return shpNames;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	boolean isVisible() {
		return visible;
	}

	protected BasicStroke getStroke() {
		return new BasicStroke(lineWidth);
	}

	/**
	 * Paints the outlines (or lines) of the shapes through the map's transform. The map paints them
	 * after the fill of all polygon layers, so they stay visible over the fill of layers above.
	 * 
	 * @param colors
	 *            colour of each shape set on the map for this layer, or null
	 */
	abstract void paintOutline(Graphics2D g, AffineTransform t, Color[] colors);
}
