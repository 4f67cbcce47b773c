package edu.sc.geography.ordering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinearOrderingMSTTest {

	@Test
	void treeOfKruskalMergesGivesOrderingAndEncoding() {
		// (0,2)=2.5 comes before (2,3)=3 but would close the cycle 0-1-2
		float[][] m = {
				{ 0, 1, 2.5f, 5 },
				{ 1, 0, 2, 6 },
				{ 2.5f, 2, 0, 3 },
				{ 5, 6, 3, 0 } };
		LinearOrderingMST mst = new LinearOrderingMST();
		mst.setDistanceMatrix(m);

		GenericEdge[] edges = mst.getOrderredEdges();

		int[][] expected = { { 0, 1 }, { 1, 2 }, { 2, 3 } };
		assertEquals(3, edges.length);
		for (int i = 0; i < edges.length; i++) {
			assertArrayEquals(expected[i], new int[] { edges[i].getOrg().getId(), edges[i].getDest().getId() });
		}
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, mst.getOrderingResult());
		// each gap is the length of the tree edge joining the two sides
		assertArrayEquals(new double[] { 0, 1, 3, 6 }, mst.getEncodingResult(), 1e-9);
	}
}
