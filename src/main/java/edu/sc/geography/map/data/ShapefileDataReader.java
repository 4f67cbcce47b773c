package edu.sc.geography.map.data;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.geotools.data.shapefile.shp.ShapeType;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.CoordinateArrays;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import edu.sc.geography.data.DataElement;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.InstanceData;

/**
 * Reads and writes ESRI shapefiles: the geometries of the .shp (point, polyline and polygon
 * records) and the attribute table of the .dbf. Every method takes the path without extension
 * ("a" for a.shp, a.shx, a.dbf); a trailing ".shp" is also accepted.
 *
 * The .shp starts with a 100-byte header (file code 9994 and file length in 16-bit words big
 * endian; version, shape type and bounding box little endian), then one record per feature: record
 * number and content length big endian, then the content little endian. The .shx holds the same
 * header and, per record, its offset and content length in words.
 */
public class ShapefileDataReader {

	private static final GeometryFactory factory = new GeometryFactory();

	/**
	 * The geometries of the .shp in feature order: a Point, a LineString or MultiLineString, or a
	 * Polygon or MultiPolygon per record. A polygon record's rings are grouped by nesting: a ring
	 * inside an even number of other rings is a shell, the others are holes of the smallest ring
	 * around them.
	 * @throws UncheckedIOException when the file cannot be read
	 */
	public static Geometry[] getGeoms(String path) {
		ByteBuffer buf = readShp(path);
		ArrayList<Geometry> geoms = new ArrayList<Geometry>();
		int fileEnd = buf.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2;
		int offset = 100;
		while (offset < fileEnd) {
			int contentLength = buf.order(ByteOrder.BIG_ENDIAN).getInt(offset + 4) * 2;
			buf.order(ByteOrder.LITTLE_ENDIAN).position(offset + 8);
			geoms.add(readRecord(buf, path));
			offset += 8 + contentLength;
		}
		return geoms.toArray(new Geometry[geoms.size()]);
	}

	private static Geometry readRecord(ByteBuffer buf, String path) {
		int type = buf.getInt();
		if (type == 1)
			return factory.createPoint(new com.vividsolutions.jts.geom.Coordinate(buf.getDouble(), buf.getDouble()));
		if (type != 3 && type != 5)
			throw new UncheckedIOException(new IOException("Unsupported shape type " + type + " in " + path));
		buf.position(buf.position() + 32); // bounding box
		int numParts = buf.getInt();
		int numPoints = buf.getInt();
		int[] starts = new int[numParts + 1];
		for (int i = 0; i < numParts; i++)
			starts[i] = buf.getInt();
		starts[numParts] = numPoints;
		ArrayList<com.vividsolutions.jts.geom.Coordinate[]> parts = new ArrayList<com.vividsolutions.jts.geom.Coordinate[]>();
		for (int i = 0; i < numParts; i++) {
			com.vividsolutions.jts.geom.Coordinate[] part = new com.vividsolutions.jts.geom.Coordinate[starts[i + 1] - starts[i]];
			for (int k = 0; k < part.length; k++)
				part[k] = new com.vividsolutions.jts.geom.Coordinate(buf.getDouble(), buf.getDouble());
			parts.add(part);
		}
		if (type == 5)
			return buildPolygons(parts);
		LineString[] lines = new LineString[numParts];
		for (int i = 0; i < numParts; i++)
			lines[i] = factory.createLineString(parts.get(i));
		return lines.length == 1 ? lines[0] : factory.createMultiLineString(lines);
	}

	/**
	 * Groups closed rings into polygons by nesting, whatever their orientation: ring i lies in
	 * ring j when j is larger and holds an interior point of i. A ring inside an even number of
	 * rings is a shell; the others are holes of their smallest enclosing ring.
	 */
	private static Geometry buildPolygons(ArrayList<com.vividsolutions.jts.geom.Coordinate[]> rings) {
		int n = rings.size();
		Polygon[] filled = new Polygon[n];
		for (int i = 0; i < n; i++)
			filled[i] = factory.createPolygon(factory.createLinearRing(rings.get(i)), null);
		int[] depth = new int[n];
		int[] parent = new int[n];
		for (int i = 0; i < n; i++) {
			parent[i] = -1;
			Point inside = filled[i].getInteriorPoint();
			for (int j = 0; j < n; j++) {
				if (j != i && filled[j].getArea() > filled[i].getArea() && filled[j].contains(inside)) {
					depth[i]++;
					if (parent[i] < 0 || filled[j].getArea() < filled[parent[i]].getArea())
						parent[i] = j;
				}
			}
		}
		ArrayList<Polygon> polygons = new ArrayList<Polygon>();
		for (int i = 0; i < n; i++) {
			if (depth[i] % 2 != 0)
				continue;
			ArrayList<LinearRing> holes = new ArrayList<LinearRing>();
			for (int k = 0; k < n; k++)
				if (parent[k] == i && depth[k] % 2 != 0)
					holes.add((LinearRing) filled[k].getExteriorRing());
			polygons.add(factory.createPolygon((LinearRing) filled[i].getExteriorRing(),
					holes.toArray(new LinearRing[holes.size()])));
		}
		if (polygons.size() == 1)
			return polygons.get(0);
		return factory.createMultiPolygon(polygons.toArray(new Polygon[polygons.size()]));
	}

	/**
	 * The shape type of the .shp, read from its header.
	 * @throws UncheckedIOException when the file cannot be read
	 */
	public static ShapeType getShapeType(String base) {
		return ShapeType.forID(readShp(base).order(ByteOrder.LITTLE_ENDIAN).getInt(32));
	}

	private static ByteBuffer readShp(String path) {
		try (FileChannel in = new RandomAccessFile(base(path) + ".shp", "r").getChannel()) {
			ByteBuffer buf = ByteBuffer.allocate((int) in.size());
			while (buf.hasRemaining() && in.read(buf) >= 0)
				;
			if (buf.capacity() < 100 || buf.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994)
				throw new IOException("Not a shapefile: " + path);
			return buf;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String base(String path) {
		return path.toLowerCase().endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
	}

	/**
	 * Writes shapes as base.shp and base.shx, shape i as record i. POLYGON turns each shape into
	 * polygons by ring nesting (as getGeoms) and writes shells clockwise and holes counter-clockwise;
	 * ARC writes each subpath as a part; POINT writes the centre of each shape's bounds.
	 */
	public static void writeShapes(Shape[] shapes, String base, ShapeType type) throws IOException {
		ArrayList<byte[]> records = new ArrayList<byte[]>();
		Envelope box = new Envelope();
		for (int i = 0; i < shapes.length; i++) {
			ArrayList<com.vividsolutions.jts.geom.Coordinate[]> parts;
			if (type == ShapeType.POINT) {
				parts = new ArrayList<com.vividsolutions.jts.geom.Coordinate[]>();
				parts.add(new com.vividsolutions.jts.geom.Coordinate[] { new com.vividsolutions.jts.geom.Coordinate(
						shapes[i].getBounds2D().getCenterX(), shapes[i].getBounds2D().getCenterY()) });
			}
			else {
				parts = getSubpaths(shapes[i], type == ShapeType.POLYGON);
				if (type == ShapeType.POLYGON)
					parts = orientRings(buildPolygons(parts));
			}
			records.add(encodeRecord(type.id, parts, box));
		}
		int shpLength = 100;
		for (byte[] r : records)
			shpLength += 8 + r.length;
		ByteBuffer shp = header(shpLength, type.id, box);
		ByteBuffer shx = header(100 + 8 * records.size(), type.id, box);
		for (int i = 0; i < records.size(); i++) {
			byte[] r = records.get(i);
			shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(r.length / 2);
			shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(r.length / 2);
			shp.put(r);
		}
		try (FileOutputStream out = new FileOutputStream(base(base) + ".shp")) {
			out.write(shp.array());
		}
		try (FileOutputStream out = new FileOutputStream(base(base) + ".shx")) {
			out.write(shx.array());
		}
	}

	/** The subpaths of a shape as coordinate lists; rings are closed with their first point. */
	private static ArrayList<com.vividsolutions.jts.geom.Coordinate[]> getSubpaths(Shape shape, boolean rings) {
		ArrayList<com.vividsolutions.jts.geom.Coordinate[]> parts = new ArrayList<com.vividsolutions.jts.geom.Coordinate[]>();
		ArrayList<com.vividsolutions.jts.geom.Coordinate> part = new ArrayList<com.vividsolutions.jts.geom.Coordinate>();
		double[] c = new double[6];
		for (PathIterator pi = shape.getPathIterator(null, 1e-9); ; pi.next()) {
			int seg = pi.isDone() ? PathIterator.SEG_MOVETO : pi.currentSegment(c);
			if (seg == PathIterator.SEG_MOVETO && part.size() > 1) {
				if (rings && !part.get(0).equals2D(part.get(part.size() - 1)))
					part.add(new com.vividsolutions.jts.geom.Coordinate(part.get(0)));
				// a ring needs three distinct points
				if (!rings || part.size() > 3)
					parts.add(part.toArray(new com.vividsolutions.jts.geom.Coordinate[part.size()]));
			}
			if (pi.isDone())
				return parts;
			if (seg == PathIterator.SEG_MOVETO)
				part.clear();
			if (seg != PathIterator.SEG_CLOSE)
				part.add(new com.vividsolutions.jts.geom.Coordinate(c[0], c[1]));
		}
	}

	/** The rings of polygons, shells clockwise and holes counter-clockwise. */
	private static ArrayList<com.vividsolutions.jts.geom.Coordinate[]> orientRings(Geometry polygons) {
		ArrayList<com.vividsolutions.jts.geom.Coordinate[]> rings = new ArrayList<com.vividsolutions.jts.geom.Coordinate[]>();
		for (int i = 0; i < polygons.getNumGeometries(); i++) {
			Polygon p = (Polygon) polygons.getGeometryN(i);
			for (int r = 0; r <= p.getNumInteriorRing(); r++) {
				com.vividsolutions.jts.geom.Coordinate[] ring = (r == 0 ? p.getExteriorRing() : p.getInteriorRingN(r - 1)).getCoordinates();
				if (CGAlgorithms.isCCW(ring) == (r == 0)) {
					ring = ring.clone();
					CoordinateArrays.reverse(ring);
				}
				rings.add(ring);
			}
		}
		return rings;
	}

	/** The content of one record (without its 8-byte record header); box grows to hold it. */
	private static byte[] encodeRecord(int type, ArrayList<com.vividsolutions.jts.geom.Coordinate[]> parts, Envelope box) {
		int numPoints = 0;
		Envelope own = new Envelope();
		for (com.vividsolutions.jts.geom.Coordinate[] part : parts) {
			numPoints += part.length;
			for (com.vividsolutions.jts.geom.Coordinate p : part)
				own.expandToInclude(p);
		}
		box.expandToInclude(own);
		if (type == 1) {
			com.vividsolutions.jts.geom.Coordinate p = parts.get(0)[0];
			return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putDouble(p.x).putDouble(p.y).array();
		}
		ByteBuffer b = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * numPoints).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type).putDouble(own.getMinX()).putDouble(own.getMinY()).putDouble(own.getMaxX()).putDouble(own.getMaxY());
		b.putInt(parts.size()).putInt(numPoints);
		int start = 0;
		for (com.vividsolutions.jts.geom.Coordinate[] part : parts) {
			b.putInt(start);
			start += part.length;
		}
		for (com.vividsolutions.jts.geom.Coordinate[] part : parts)
			for (com.vividsolutions.jts.geom.Coordinate p : part)
				b.putDouble(p.x).putDouble(p.y);
		return b.array();
	}

	/** A buffer of the given file length holding the 100-byte header, positioned after it. */
	private static ByteBuffer header(int fileLength, int type, Envelope box) {
		ByteBuffer b = ByteBuffer.allocate(fileLength);
		b.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(fileLength / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
		b.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
		b.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
		return b;
	}

	/**
	 * The records of base.dbf, one Object[] per row (String, Number, Boolean or Date cells, null
	 * for empty ones).
	 * @throws IOException when the file cannot be opened
	 */
	public static Object[][] getDbfRecords(String base) throws IOException {
		try (InputStream in = new FileInputStream(base(base) + ".dbf")) {
			DBFReader reader = new DBFReader(in);
			Object[][] records = new Object[reader.getRecordCount()][];
			for (int i = 0; i < records.length; i++)
				records[i] = reader.nextRecord();
			return records;
		}
	}

	/** The field names of base.dbf in column order. */
	public static String[] getFieldNames(String base) throws IOException {
		try (InputStream in = new FileInputStream(base(base) + ".dbf")) {
			DBFReader reader = new DBFReader(in);
			String[] names = new String[reader.getFieldCount()];
			for (int i = 0; i < names.length; i++)
				names[i] = reader.getField(i).getName();
			return names;
		}
	}

	/**
	 * A data set with one instance per record and one attribute per field, instance i being
	 * record i. Numbers are taken as they are, text is parsed as a number; anything else (empty
	 * cells, words, dates) becomes NaN.
	 */
	public static DataSetByInstances getDataSetByInstances(Object[][] records, String[] names) {
		InstanceData[] instances = new InstanceData[records.length];
		for (int i = 0; i < records.length; i++) {
			DataElement[] elements = new DataElement[names.length];
			for (int j = 0; j < names.length; j++)
				elements[j] = new DataElement(toDouble(records[i][j]));
			instances[i] = new InstanceData(elements, 0, 0, i);
		}
		return new DataSetByInstances(instances, names);
	}

	private static double toDouble(Object cell) {
		if (cell instanceof Number)
			return ((Number) cell).doubleValue();
		if (cell == null)
			return Double.NaN;
		try {
			return Double.parseDouble(cell.toString().trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Writes records as base.dbf. The type of each field follows its value in the first record:
	 * whole numbers (Integer, Long) as numeric without decimals, other numbers as numeric with 6
	 * decimals, anything else as text as wide as its longest value. NaN is written as an empty
	 * cell.
	 */
	public static void writeDbfData(String[] names, Object[][] records, String base) throws IOException {
		DBFField[] fields = new DBFField[names.length];
		for (int j = 0; j < names.length; j++) {
			Object first = records.length > 0 ? records[0][j] : null;
			if (first instanceof Integer || first instanceof Long)
				fields[j] = new DBFField(names[j], DBFDataType.NUMERIC, 18, 0);
			else if (first instanceof Number)
				fields[j] = new DBFField(names[j], DBFDataType.NUMERIC, 19, 6);
			else {
				int width = 1;
				for (Object[] r : records)
					if (r[j] != null)
						width = Math.max(width, r[j].toString().length());
				fields[j] = new DBFField(names[j], DBFDataType.CHARACTER, Math.min(width, 254));
			}
		}
		try (FileOutputStream out = new FileOutputStream(base(base) + ".dbf")) {
			DBFWriter writer = new DBFWriter(out);
			writer.setFields(fields);
			for (Object[] r : records) {
				Object[] row = r.clone();
				for (int j = 0; j < row.length; j++)
					if (row[j] != null && fields[j].getType() == DBFDataType.CHARACTER)
						row[j] = row[j].toString();
					else if (row[j] instanceof Double && ((Double) row[j]).isNaN())
						row[j] = null; // dBase has no NaN: an empty cell is a missing value
				writer.addRecord(row);
			}
			writer.close();
		}
	}
}
