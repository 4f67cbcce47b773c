package edu.sc.geography.ordering;

import edu.sc.geography.regionalization.MSTStaticRegionalization;

import java.util.Hashtable;

/**
 * Linear ordering from the minimum spanning tree of a distance matrix.
 * <p>
 * Every pair of items is an edge weighted by the matrix, so the tree is the one that
 * MSTStaticRegionalization builds on a complete contiguity graph: edges taken shortest first
 * (Kruskal), each join a GenericChain merge, and the leaf order and encodings from
 * GenericChain.deriveOrderingAndEncoding.
 */
public class LinearOrderingMST {

	private float[][] distMatrix;

	private MSTStaticRegionalization mst;

	public LinearOrderingMST() {
	}

	/**
	 * @param m
	 *            n x n distances; for a pair i < k the edge length is m[i][k]
	 */
	public void setDistanceMatrix(float[][] m) {
		distMatrix = m;
	}

	/**
	 * Build the minimum spanning tree and derive the linear ordering and the
	 * encodings.
	 * 
	 * @return the tree edges, in the order they joined the tree
	 */
	public GenericEdge[] getOrderredEdges() {
		int n = distMatrix.length;
		Hashtable<Integer, Double>[] complete = new Hashtable[n];
		for (int i = 0; i < n; i++) {
			complete[i] = new Hashtable<Integer, Double>();
			for (int k = 0; k < n; k++) {
				if (k != i)
					complete[i].put(k, 1.0);
			}
		}
		mst = new MSTStaticRegionalization();
		mst.setDataByMatrix(complete, distMatrix, null, null, null);
		return mst.getTreeEdges();
	}

	/**
	 * @return the item ids in linear order
	 */
	public int[] getOrderingResult() {
		return mst.getOrderingResult();
	}

	/**
	 * @return the encoding of each position of the ordering: 0 for the first,
	 *         then growing by the length of the tree edge that joined the
	 *         chains on either side of the gap
	 */
	public double[] getEncodingResult() {
		return mst.getEncodingResult();
	}

	/**
	 * @return the n-1 edges of the minimum spanning tree
	 */
	public GenericEdge[] getTreeEdges() {
		return mst.getTreeEdges();
	}
}
