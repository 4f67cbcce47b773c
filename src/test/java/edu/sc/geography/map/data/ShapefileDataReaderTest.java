/*
 * Round-trips geometry and attributes through ShapefileDataReader in a temporary directory. Java2D
 * shapes written as a polygon shapefile come back as valid JTS geometries with their hole and
 * second part. They come back again as Shapes through MapUtil. Field names and records written to
 * a dbf read back unchanged and then become a DataSetByInstances.
 */
package edu.sc.geography.map.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;

import org.geotools.data.shapefile.shp.ShapeType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.map.MapUtil;

class ShapefileDataReaderTest {

	@TempDir
	Path dir;

	@Test
	void polygonWithHoleAndSecondPartSurvivesTheShpRoundTrip() throws Exception {
		// a 10x10 square with a 3x3 hole, plus a separate unit square
		Area region = new Area(new Rectangle2D.Double(0, 0, 10, 10));
		region.subtract(new Area(new Rectangle2D.Double(2, 2, 3, 3)));
		region.add(new Area(new Rectangle2D.Double(20, 0, 1, 1)));
		String base = dir.resolve("regions").toString();
		ShapefileDataReader.writeShapes(new Shape[] { region, new Rectangle2D.Double(0, 10, 10, 5) }, base, ShapeType.POLYGON);

		assertEquals(ShapeType.POLYGON, ShapefileDataReader.getShapeType(base));
		Geometry[] geoms = ShapefileDataReader.getGeoms(base + ".shp");
		assertEquals(2, geoms.length);
		// The region becomes one geometry of two polygons.
		assertEquals(2, geoms[0].getNumGeometries());
		assertEquals(92, geoms[0].getArea(), 1e-9);
		assertTrue(geoms[0].isValid());
		// The part order is not pinned down, so the larger part is chosen by area before its hole
		// is checked.
		Polygon big = (Polygon) (geoms[0].getGeometryN(0).getArea() > 1 ? geoms[0].getGeometryN(0) : geoms[0].getGeometryN(1));
		assertEquals(1, big.getNumInteriorRing());
		// The second shape is 10 by 5, area 50.
		assertEquals(50, geoms[1].getArea(), 1e-9);

		Shape back = MapUtil.createPolygons(base)[0];
		// (3,3) lies in the hole, (1,1) in the square outside it, and (20.5, 0.5) in the separate
		// part.
		assertFalse(back.contains(3, 3));
		assertTrue(back.contains(1, 1));
		assertTrue(back.contains(20.5, 0.5));
		// (100*5 - 9*3.5 + 1*20.5) / 92
		assertEquals(489.0 / 92, MapUtil.getCentroids(new Shape[] { back })[0][0], 1e-9);
	}

	@Test
	void dbfRoundTripKeepsNamesNumbersAndText() throws Exception {
		String base = dir.resolve("attributes").toString();
		String[] names = { "regionID", "Sum_pop", "name" };
		Object[][] records = { { 0, 1500.25, "north" }, { 1, 20.5, "south east" } };
		ShapefileDataReader.writeDbfData(names, records, base);

		assertArrayEquals(names, ShapefileDataReader.getFieldNames(base));
		Object[][] back = ShapefileDataReader.getDbfRecords(base);
		assertEquals(2, back.length);
		assertEquals("south east", back[1][2]);
		// Numeric fields become doubles, so regionID 1 reads as 1.0, and the text field "north"
		// becomes NaN.
		DataSetByInstances data = ShapefileDataReader.getDataSetByInstances(back, names);
		assertEquals(2, data.getInstSize());
		assertEquals(1.0, data.getInstance(1).getOriginalElementValue(0));
		assertEquals(1500.25, data.getInstance(0).getOriginalElementValue(1), 1e-9);
		assertTrue(Double.isNaN(data.getInstance(0).getOriginalElementValue(2)));
	}
}
