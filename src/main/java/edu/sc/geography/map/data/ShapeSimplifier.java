package edu.sc.geography.map.data;

import java.awt.Shape;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import edu.sc.geography.map.MapUtil;

/**
 * Lighter shapes for drawing large shapefiles.
 */
public class ShapeSimplifier {

	/** The share of the extent of the whole layer below which boundary detail is dropped. */
	private static final double TOLERANCE = 1.0 / 2000;

	/**
	 * The features of base.shp as shapes (as MapUtil.createPolygons), with boundaries simplified
	 * to a tolerance of 1/2000 of the larger side of the layer's extent, less than a pixel on a
	 * map of the whole layer. All features are simplified together, which keeps rings valid and
	 * keeps them from crossing each other.
	 */
	public static Shape[] simplify(String base) {
		Geometry[] geoms = ShapefileDataReader.getGeoms(base);
		Geometry layer = new GeometryFactory().createGeometryCollection(geoms);
		Envelope extent = layer.getEnvelopeInternal();
		Geometry simple = TopologyPreservingSimplifier.simplify(layer,
				TOLERANCE * Math.max(extent.getWidth(), extent.getHeight()));
		Geometry[] simplified = new Geometry[geoms.length];
		for (int i = 0; i < geoms.length; i++)
			simplified[i] = simple.getGeometryN(i);
		return MapUtil.toShapes(simplified);
	}
}
