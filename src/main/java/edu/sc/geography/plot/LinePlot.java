package edu.sc.geography.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

/**
 * A panel that draws line segments between pairs of points: points 0 and 1
 * make the first segment, points 2 and 3 the second, and so on. Each segment
 * takes the width and colour given for its first point.
 * <p>
 * Both axes share one scale, so distances look the same in every direction; y
 * grows upwards.
 */
public class LinePlot extends JPanel {

	/** Draw a dot at every point. */
	public boolean drawNode = false;

	/** Draw dataLabels next to the points. */
	public boolean drawLabel = false;

	/** Fill the plot area with a top-to-bottom gradient instead of white. */
	public boolean drawGradientBackground = false;

	/** One label per point (may be null). */
	public String[] dataLabels;

	private double[] xdata;
	private double[] ydata;
	private float[] lineWidth;
	private Color[] lineColor;

	private String xLabel;
	private String yLabel;
	private String title;

	private static final int MARGIN_LEFT = 60;
	private static final int MARGIN_RIGHT = 20;
	private static final int MARGIN_TOP = 40;
	private static final int MARGIN_BOTTOM = 50;
	private static final int NODE_SIZE = 6;

	public LinePlot() {
		setBackground(Color.white);
	}

	/**
	 * Set the points, taken in pairs as segments.
	 * 
	 * @param x
	 *            x-values
	 * @param y
	 *            y-values
	 * @param w
	 *            line width per point
	 * @param c
	 *            line colour per point
	 */
	public void setData(double[] x, double[] y, float[] w, Color[] c) {
		xdata = x;
		ydata = y;
		lineWidth = w;
		lineColor = c;
		repaint();
	}

	/**
	 * Set the axis labels and the title; a null one is not drawn.
	 */
	public void setLabel(String x, String y, String t) {
		xLabel = x;
		yLabel = y;
		title = t;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int left = MARGIN_LEFT;
		int top = MARGIN_TOP;
		int width = getWidth() - MARGIN_LEFT - MARGIN_RIGHT;
		int height = getHeight() - MARGIN_TOP - MARGIN_BOTTOM;

		if (drawGradientBackground) {
			g2.setPaint(new GradientPaint(0, top, Color.white, 0, top + height, new Color(190, 205, 225)));
			g2.fillRect(left, top, width, height);
		}
		g2.setColor(Color.gray);
		g2.drawRect(left, top, width, height);

		drawAxisLabels(g2, left, top, width, height);

		if (xdata == null || xdata.length == 0)
			return;

		double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
		double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (int i = 0; i < xdata.length; i++) {
			xmin = Math.min(xmin, xdata[i]);
			xmax = Math.max(xmax, xdata[i]);
			ymin = Math.min(ymin, ydata[i]);
			ymax = Math.max(ymax, ydata[i]);
		}

		// one scale for both axes, the data centred in the plot area
		double xrange = Math.max(xmax - xmin, Double.MIN_VALUE);
		double yrange = Math.max(ymax - ymin, Double.MIN_VALUE);
		double scale = Math.min((width - 2 * NODE_SIZE) / xrange, (height - 2 * NODE_SIZE) / yrange);
		if (Double.isInfinite(scale))
			scale = 1;
		double x0 = left + (width - xrange * scale) / 2;
		double y0 = top + height - (height - yrange * scale) / 2;

		// screen positions
		int n = xdata.length;
		double[] sx = new double[n];
		double[] sy = new double[n];
		for (int i = 0; i < n; i++) {
			sx[i] = x0 + (xdata[i] - xmin) * scale;
			sy[i] = y0 - (ydata[i] - ymin) * scale;
		}

		// min and max values at the ends of the axes
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(Color.darkGray);
		g2.drawString(format(xmin), (int) x0, top + height + fm.getAscent() + 2);
		String s = format(xmax);
		g2.drawString(s, (int) (x0 + xrange * scale) - fm.stringWidth(s), top + height + fm.getAscent() + 2);
		s = format(ymin);
		g2.drawString(s, left - fm.stringWidth(s) - 4, (int) y0);
		s = format(ymax);
		g2.drawString(s, left - fm.stringWidth(s) - 4, (int) (y0 - yrange * scale) + fm.getAscent());

		for (int i = 0; i + 1 < n; i += 2) {
			g2.setStroke(new BasicStroke(lineWidth[i]));
			g2.setColor(lineColor[i]);
			g2.draw(new Line2D.Double(sx[i], sy[i], sx[i + 1], sy[i + 1]));
		}
		g2.setStroke(new BasicStroke(1f));

		if (drawNode) {
			g2.setColor(Color.red.darker());
			for (int i = 0; i < n; i++) {
				g2.fillOval((int) sx[i] - NODE_SIZE / 2, (int) sy[i] - NODE_SIZE / 2, NODE_SIZE, NODE_SIZE);
			}
		}

		if (drawLabel && dataLabels != null) {
			g2.setColor(Color.blue.darker());
			for (int i = 0; i < n && i < dataLabels.length; i++) {
				if (dataLabels[i] != null)
					g2.drawString(dataLabels[i], (int) sx[i] + NODE_SIZE / 2 + 1, (int) sy[i] - NODE_SIZE / 2 - 1);
			}
		}
	}

	/**
	 * Title above the plot area, x label below it, y label turned upright on
	 * its left.
	 */
	private void drawAxisLabels(Graphics2D g2, int left, int top, int width, int height) {
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(Color.black);
		if (title != null)
			g2.drawString(title, left + (width - fm.stringWidth(title)) / 2, top - fm.getDescent() - 8);
		if (xLabel != null)
			g2.drawString(xLabel, left + (width - fm.stringWidth(xLabel)) / 2, top + height + 2 * fm.getHeight() + 6);
		if (yLabel != null) {
			AffineTransform old = g2.getTransform();
			g2.translate(left - 2 * fm.getHeight() - 10, top + (height + fm.stringWidth(yLabel)) / 2);
			g2.rotate(-Math.PI / 2);
			g2.drawString(yLabel, 0, fm.getAscent());
			g2.setTransform(old);
		}
	}

	private String format(double v) {
		return String.format("%.4g", v);
	}
}
