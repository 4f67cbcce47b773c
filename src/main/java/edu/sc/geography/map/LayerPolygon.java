package edu.sc.geography.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A layer of polygons, filled and outlined.
 */
public class LayerPolygon extends Layer {

	/**
	 * Fill of a shape with no colour of its own; null leaves such shapes unfilled.
	 */
	protected Color fillColor = new Color(245, 240, 215);

	protected boolean drawBoundary = true;

	/**
	 * @param type
	 *            ESRI shape type code, 5 for polygons
	 */
	public LayerPolygon(Shape[] shapes, int type) {
		super(shapes, type);
	}

	public void setDrawBoundary(boolean b) {
		drawBoundary = b;
	}

	/**
	 * Fill colour of every shape without a colour of its own; null = no fill.
	 */
	public void setFillColor(Color c) {
		fillColor = c;
	}

	/**
	 * Fills each shape with its colour from the map, else the fill colour, while fill is on.
	 */
	void paintFill(Graphics2D g, AffineTransform t, Color[] colors) {
		if (!fill) {
			return;
		}
		for (int i = 0; i < shapes.length; i++) {
			Color c = fillColor;
			if (colors != null && i < colors.length && colors[i] != null) {
				c = colors[i];
			}
			if (c != null) {
				g.setColor(c);
				g.fill(t.createTransformedShape(shapes[i]));
			}
		}
	}

	void paintOutline(Graphics2D g, AffineTransform t, Color[] colors) {
		if (!drawBoundary) {
			return;
		}
		g.setStroke(getStroke());
		g.setColor(drawColor);
		for (int i = 0; i < shapes.length; i++) {
			g.draw(t.createTransformedShape(shapes[i]));
		}
	}
}
