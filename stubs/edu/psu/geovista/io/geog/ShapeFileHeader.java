/*
 * Stand-in for the header object that edu.psu.geovista.io.geog.ShapeFile.getFileHeader() returns
 * in the GeoVISTA Studio library, which no registry serves. Only the shape type is kept.
 */
package edu.psu.geovista.io.geog;

public class ShapeFileHeader {

	private int shapeType;

	ShapeFileHeader(int shapeType) {
		this.shapeType = shapeType;
	}

	/** The ESRI shape type code of the file: 1 point, 3 polyline, 5 polygon. */
	public int getShapeType() {
		return shapeType;
	}
}
