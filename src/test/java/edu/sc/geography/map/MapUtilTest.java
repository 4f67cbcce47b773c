/*
 * Runs MapUtil on test shapefiles from the classpath and on a hand-built matrix. It covers queen
 * and rook contiguity and centroids on a 3 by 3 grid, and the Delaunay neighbour pairs of six
 * points. It also checks the report processIslands prints, captured by swapping System.out.
 */
package edu.sc.geography.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Shape;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MapUtilTest {

	/** Path without extension of a test shapefile under src/test/resources/grid. */
	static String resource(String name) throws Exception {
		// Turns the .shp resource into a file path without extension; callers add ".shp" back
		// where needed.
		return Paths.get(MapUtilTest.class.getResource("/grid/" + name + ".shp").toURI()).toString().replaceAll("\\.shp$", "");
	}

	/**
	 * Concatenates the ascending indices k where cc[i][k] is true; single digits suffice for nine
	 * units.
	 */
	static String neighbours(boolean[][] cc, int i) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < cc.length; k++)
			if (cc[i][k])
				sb.append(k);
		return sb.toString();
	}

	@Test
	void queenSharesCornersAndRookSharesEdgesOnTheGrid() throws Exception {
		// 3x3 unit squares, unit r*3+c at column c, row r
		Shape[] grid = MapUtil.createPolygons(resource("grid") + ".shp");
		boolean[][] queen = MapUtil.createContiguityMatrixQueen(grid);
		boolean[][] rook = MapUtil.createContiguityMatrixRook(grid);
		// Centre unit 4: queen adds the corner-touching 0, 2, 6, 8, rook keeps only the
		// edge-sharing 1, 3, 5, 7, and the unit is never its own neighbour.
		assertEquals("01235678", neighbours(queen, 4));
		assertEquals("1357", neighbours(rook, 4));
		assertEquals("134", neighbours(queen, 0));
		assertEquals("13", neighbours(rook, 0));
		assertEquals("457", neighbours(queen, 8));
		// Unit 2 spans x 2 to 3 and y 0 to 1, so its centroid is (2.5, 0.5).
		assertArrayEquals(new double[] { 2.5, 0.5 }, MapUtil.getCentroids(grid)[2], 1e-12);
	}

	@Test
	void delaunayNeighboursOfPoints() throws Exception {
		// (0,0) (4,.5) (1.5,2) (.2,3.7) (3.6,3.2) (5.5,2.1): triangles 012 023 234 124 145
		String[][] list = MapUtil.createContiguityMatrixDelauaryPts(MapUtil.createPoints(resource("pts")));
		StringBuilder sb = new StringBuilder();
		for (String[] row : list)
			sb.append(row[0]).append(row[1]).append(' ');
		// Each of the 10 undirected Delaunay edges appears in both directions, sorted by first
		// then second index, giving 20 pairs.
		assertEquals("01 02 03 10 12 14 15 20 21 23 24 30 32 34 41 42 43 45 51 54 ", sb.toString());
		assertArrayEquals(new double[] { 3.6, 3.2 }, MapUtil.getPointShapefileXY(resource("pts"))[4]);
	}

	@Test
	void islandsAndComponentsApartFromTheLargestAreReported() {
		// 0-1-2 connected, 3-4 apart, 5 alone (its self pair is no neighbour)
		boolean[][] ctg = new boolean[6][6];
		int[][] pairs = { { 0, 1 }, { 1, 2 }, { 3, 4 }, { 5, 5 } };
		for (int[] p : pairs) {
			ctg[p[0]][p[1]] = true;
			ctg[p[1]][p[0]] = true;
		}
		// System.out is restored in finally so a failure inside processIslands cannot leave the
		// capture stream in place.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			MapUtil.processIslands(ctg, null, true);
		} finally {
			System.setOut(old);
		}
		// Components are {0,1,2}, {3,4} and {5}. Unit 5 counts as an island because its self pair
		// is ignored, and only the largest component goes unlisted.
		assertEquals("The contiguity matrix has 3 connected component(s) and 1 island(s) without a neighbour.\n"
				+ "Island: 5\n"
				+ "Component of 2 units apart from the largest: 3 4\n", bytes.toString().replace("\r", ""));
	}
}
