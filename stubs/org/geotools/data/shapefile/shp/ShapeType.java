/*
 * Stand-in for org.geotools.data.shapefile.shp.ShapeType of the GeoTools shapefile module
 * (gt-shapefile), which is not on the classpath. It keeps the ESRI shape type codes this program
 * reads and writes: point (1), arc or polyline (3) and polygon (5); any other code is UNDEFINED.
 */
package org.geotools.data.shapefile.shp;

public final class ShapeType {

	public static final ShapeType POINT = new ShapeType(1, "Point");
	public static final ShapeType ARC = new ShapeType(3, "Arc");
	public static final ShapeType POLYGON = new ShapeType(5, "Polygon");
	public static final ShapeType UNDEFINED = new ShapeType(-1, "Undefined");

	/** The ESRI shape type code written in the shapefile headers. */
	public final int id;
	public final String name;

	private ShapeType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The type with the given ESRI code, UNDEFINED for a code not listed above. */
	public static ShapeType forID(int id) {
		switch (id) {
		case 1:
			return POINT;
		case 3:
			return ARC;
		case 5:
			return POLYGON;
		default:
			return UNDEFINED;
		}
	}

	public String toString() {
		return name;
	}
}
