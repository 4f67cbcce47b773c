package edu.sc.geography.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A layer of lines, e.g. the edges of a regionalization tree. An empty path draws nothing.
 */
public class LayerPolyLine extends Layer {

	/**
	 * @param type
	 *            ESRI shape type code, 3 for polylines
	 */
	public LayerPolyLine(Shape[] shapes, int type) {
		super(shapes, type);
	}

	/**
	 * Each line takes its colour from the map's colours for this layer if it has one, else the
	 * draw colour.
	 */
	void paintOutline(Graphics2D g, AffineTransform t, Color[] colors) {
		g.setStroke(getStroke());
		for (int i = 0; i < shapes.length; i++) {
			Color c = drawColor;
			if (colors != null && i < colors.length && colors[i] != null) {
				c = colors[i];
			}
			g.setColor(c);
			g.draw(t.createTransformedShape(shapes[i]));
		}
	}
}
