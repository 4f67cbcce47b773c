package edu.sc.geography.map;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.triangulate.DelaunayTriangulationBuilder;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.map.data.LineSegment;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.util.SystemOutput;

/**
 * GIS helpers: shapes from shapefiles, areas and centroids, and contiguity between shapes.
 * A shapefile is named by its path without extension (a trailing ".shp" is accepted too).
 */
public class MapUtil {

	/**
	 * The features of base.shp as java.awt shapes, one per feature in file order, in the
	 * coordinates of the file. A polygon feature is one even-odd path holding all its rings, each
	 * drawn to its first point again and closed; a line feature is an open path per part; a point
	 * is a small square centred on it (see toShapes).
	 */
	public static Shape[] createPolygons(String base) {
		return toShapes(ShapefileDataReader.getGeoms(base));
	}

	/**
	 * The features of a point shapefile as shapes: squares centred on the points, so the centre
	 * of a shape's bounds is its point.
	 */
	public static Shape[] createPoints(String base) {
		return createPolygons(base);
	}

	/**
	 * Geometries as java.awt shapes (see createPolygons). A point becomes a square whose side is
	 * 1/200 of the larger side of the extent of all geometries, so it shows on a map of them.
	 */
	public static Shape[] toShapes(Geometry[] geoms) {
		Envelope extent = new Envelope();
		for (Geometry g : geoms)
			extent.expandToInclude(g.getEnvelopeInternal());
		double size = Math.max(extent.getWidth(), extent.getHeight()) / 200;
		if (size == 0)
			size = 1;
		Shape[] shapes = new Shape[geoms.length];
		for (int i = 0; i < geoms.length; i++) {
			Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			for (int k = 0; k < geoms[i].getNumGeometries(); k++) {
				Geometry part = geoms[i].getGeometryN(k);
				if (part instanceof Point) {
					Point p = (Point) part;
					path.append(new Rectangle2D.Double(p.getX() - size / 2, p.getY() - size / 2, size, size), false);
				}
				else if (part instanceof LineString) {
					appendLine(path, part.getCoordinates(), false);
				}
				else {
					Polygon poly = (Polygon) part;
					appendLine(path, poly.getExteriorRing().getCoordinates(), true);
					for (int r = 0; r < poly.getNumInteriorRing(); r++)
						appendLine(path, poly.getInteriorRingN(r).getCoordinates(), true);
				}
			}
			shapes[i] = path;
		}
		return shapes;
	}

	private static void appendLine(Path2D path, Coordinate[] pts, boolean close) {
		path.moveTo(pts[0].x, pts[0].y);
		for (int i = 1; i < pts.length; i++)
			path.lineTo(pts[i].x, pts[i].y);
		if (close)
			path.closePath();
	}

	/** The area of each feature of an opened shapefile, in the units of its coordinates. */
	public static double[] calculateArea(ShapeFile shp) {
		double[] area = new double[shp.getData().size()];
		for (int i = 0; i < area.length; i++)
			area[i] = ((Geometry) shp.getData().get(i)).getArea();
		return area;
	}

	/**
	 * The centroid {x, y} of each area: the area-weighted mean of the centroids of its
	 * boundaries, holes counting negative (an Area winds holes against their outer boundary). An
	 * area without extent (a line or a point) gets the centre of its bounds.
	 */
	public static double[][] getCentroids(Area[] areas) {
		double[][] cen = new double[areas.length][2];
		double[] c = new double[6];
		for (int i = 0; i < areas.length; i++) {
			Rectangle2D bounds = areas[i].getBounds2D();
			// coordinates are taken relative to a corner of the bounds to keep the products small
			double ox = bounds.getMinX(), oy = bounds.getMinY();
			double a = 0, mx = 0, my = 0, sx = 0, sy = 0, px = 0, py = 0;
			for (PathIterator pi = areas[i].getPathIterator(null, 1e-9); !pi.isDone(); pi.next()) {
				int seg = pi.currentSegment(c);
				double x = c[0] - ox, y = c[1] - oy;
				if (seg == PathIterator.SEG_MOVETO) {
					sx = x;
					sy = y;
				}
				else {
					if (seg == PathIterator.SEG_CLOSE) {
						x = sx;
						y = sy;
					}
					double cross = px * y - x * py;
					a += cross;
					mx += (px + x) * cross;
					my += (py + y) * cross;
				}
				px = x;
				py = y;
			}
			if (a == 0) {
				cen[i][0] = bounds.getCenterX();
				cen[i][1] = bounds.getCenterY();
			}
			else {
				cen[i][0] = ox + mx / (3 * a);
				cen[i][1] = oy + my / (3 * a);
			}
		}
		return cen;
	}

	/** The centroids of shapes, each taken as the Area it encloses. */
	public static double[][] getCentroids(Shape[] shapes) {
		Area[] areas = new Area[shapes.length];
		for (int i = 0; i < shapes.length; i++)
			areas[i] = new Area(shapes[i]);
		return getCentroids(areas);
	}

	/** The coordinates {x, y} of the features of a point shapefile. */
	public static double[][] getPointShapefileXY(String base) {
		Geometry[] geoms = ShapefileDataReader.getGeoms(base);
		double[][] xy = new double[geoms.length][2];
		for (int i = 0; i < geoms.length; i++) {
			xy[i][0] = geoms[i].getCoordinate().x;
			xy[i][1] = geoms[i].getCoordinate().y;
		}
		return xy;
	}

	/** Queen contiguity: two shapes are neighbours when they share a vertex. */
	public static boolean[][] createContiguityMatrixQueen(Shape[] shapes) {
		return shareParts(shapes, false);
	}

	/** Rook contiguity: two shapes are neighbours when they share a boundary segment. */
	public static boolean[][] createContiguityMatrixRook(Shape[] shapes) {
		return shareParts(shapes, true);
	}

	/**
	 * Marks as neighbours the shapes that have a vertex in common (edges false) or a segment in
	 * common in either direction (edges true). Vertices are compared as floats, as LineSegment
	 * does. The diagonal stays false.
	 */
	private static boolean[][] shareParts(Shape[] shapes, boolean edges) {
		int n = shapes.length;
		boolean[][] cc = new boolean[n][n];
		HashMap<Object, ArrayList<Integer>> owners = new HashMap<Object, ArrayList<Integer>>();
		float[] c = new float[6];
		for (int i = 0; i < n; i++) {
			float sx = 0, sy = 0, px = 0, py = 0;
			for (PathIterator pi = shapes[i].getPathIterator(null); !pi.isDone(); pi.next()) {
				int seg = pi.currentSegment(c);
				if (seg == PathIterator.SEG_CLOSE) {
					c[0] = sx;
					c[1] = sy;
				}
				else if (seg == PathIterator.SEG_MOVETO) {
					sx = c[0];
					sy = c[1];
				}
				Object key;
				if (!edges)
					key = new Point2D.Float(c[0], c[1]);
				else if (seg != PathIterator.SEG_MOVETO && (px != c[0] || py != c[1]))
					key = new LineSegment(px, py, c[0], c[1]);
				else
					key = null;
				if (key != null) {
					ArrayList<Integer> list = owners.get(key);
					if (list == null) {
						list = new ArrayList<Integer>(2);
						owners.put(key, list);
					}
					if (list.isEmpty() || list.get(list.size() - 1) != i) {
						for (int j : list) {
							cc[i][j] = true;
							cc[j][i] = true;
						}
						list.add(i);
					}
				}
				px = c[0];
				py = c[1];
			}
		}
		return cc;
	}

	/**
	 * The Delaunay neighbours of points (the centres of the shapes' bounds): rows {i, j} of shape
	 * indices as strings for every triangulation edge, in both directions, sorted by i then j, no
	 * self pairs.
	 */
	public static String[][] createContiguityMatrixDelauaryPts(Shape[] pts) {
		HashMap<Coordinate, Integer> index = new HashMap<Coordinate, Integer>();
		ArrayList<Coordinate> sites = new ArrayList<Coordinate>();
		for (int i = 0; i < pts.length; i++) {
			Rectangle2D b = pts[i].getBounds2D();
			Coordinate p = new Coordinate(b.getCenterX(), b.getCenterY());
			index.put(p, i);
			sites.add(p);
		}
		DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
		builder.setSites(sites);
		Geometry edges = builder.getEdges(new GeometryFactory());
		ArrayList<int[]> pairs = new ArrayList<int[]>();
		for (int e = 0; e < edges.getNumGeometries(); e++) {
			Coordinate[] ends = edges.getGeometryN(e).getCoordinates();
			int i = index.get(ends[0]), j = index.get(ends[1]);
			pairs.add(new int[] { i, j });
			pairs.add(new int[] { j, i });
		}
		pairs.sort((p, q) -> p[0] != q[0] ? Integer.compare(p[0], q[0]) : Integer.compare(p[1], q[1]));
		String[][] list = new String[pairs.size()][];
		for (int k = 0; k < list.length; k++)
			list[k] = new String[] { Integer.toString(pairs.get(k)[0]), Integer.toString(pairs.get(k)[1]) };
		return list;
	}

	/**
	 * Reports how a contiguity matrix hangs together: the number of connected components, the
	 * islands (units without a neighbour) and, when listMembers is set, the units of every
	 * component but the largest. Units are named by ids, or by their index when ids is null.
	 */
	public static void processIslands(boolean[][] ctg, String[] ids, boolean listMembers) {
		int n = ctg.length;
		int[] comp = new int[n];
		java.util.Arrays.fill(comp, -1);
		ArrayList<ArrayList<Integer>> comps = new ArrayList<ArrayList<Integer>>();
		int largest = -1;
		for (int s = 0; s < n; s++) {
			if (comp[s] >= 0)
				continue;
			ArrayList<Integer> members = new ArrayList<Integer>();
			comp[s] = comps.size();
			members.add(s);
			for (int k = 0; k < members.size(); k++) {
				int u = members.get(k);
				for (int v = 0; v < n; v++) {
					if (ctg[u][v] && v != u && comp[v] < 0) {
						comp[v] = comps.size();
						members.add(v);
					}
				}
			}
			if (largest < 0 || members.size() > comps.get(largest).size())
				largest = comps.size();
			comps.add(members);
		}
		ArrayList<Integer> islands = new ArrayList<Integer>();
		for (ArrayList<Integer> members : comps)
			if (members.size() == 1)
				islands.add(members.get(0));
		SystemOutput.println("The contiguity matrix has " + comps.size() + " connected component(s) and "
				+ islands.size() + " island(s) without a neighbour.");
		for (int u : islands)
			SystemOutput.println("Island: " + name(u, ids));
		if (!listMembers)
			return;
		for (int c = 0; c < comps.size(); c++) {
			if (c == largest || comps.get(c).size() == 1)
				continue;
			StringBuilder sb = new StringBuilder("Component of " + comps.get(c).size() + " units apart from the largest:");
			for (int u : comps.get(c))
				sb.append(' ').append(name(u, ids));
			SystemOutput.println(sb.toString());
		}
	}

	private static String name(int u, String[] ids) {
		return ids == null ? Integer.toString(u) : ids[u];
	}
}
