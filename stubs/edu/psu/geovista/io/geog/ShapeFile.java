/*
 * Stand-in for edu.psu.geovista.io.geog.ShapeFile of the GeoVISTA Studio library, which no
 * registry serves. It opens a .shp through edu.sc.geography.map.data.ShapefileDataReader; its data
 * are the features as JTS geometries, in file order.
 */
package edu.psu.geovista.io.geog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Vector;

import edu.sc.geography.map.data.ShapefileDataReader;

public class ShapeFile {

	private Vector data;
	private ShapeFileHeader header;

	/**
	 * Opens the shapefile at path (with or without ".shp").
	 * @throws IOException when the file is missing or is not a readable shapefile
	 */
	public ShapeFile(String path) throws IOException {
		try {
			data = new Vector(Arrays.asList(ShapefileDataReader.getGeoms(path)));
			header = new ShapeFileHeader(ShapefileDataReader.getShapeType(path).id);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	/** One JTS Geometry per feature, so size() is the feature count. */
	public Vector getData() {
		return data;
	}

	public ShapeFileHeader getFileHeader() {
		return header;
	}
}
